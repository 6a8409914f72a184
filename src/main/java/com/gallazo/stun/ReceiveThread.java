/*
 * Runs the receive side of a peer-to-peer media session: a loop reads UDP datagrams from the
 * session socket, moves a connection handshake forward, and rebuilds media frames from fragments.
 * run() takes the current step from the low 12 bits of session.state. It accepts only replies of
 * the expected size and attributes, writes endpoints and the next state back into the shared
 * StunClient, and posts a handler message at most transitions. In step 7 or 23, fragments are
 * collected into per-frame buffers. Each finished frame goes to decodeRtp, which splits it with
 * splitRtpPackets, sorts it with parseNalType, and queues it on the player after shouldDrop trims
 * the queues.
 */
package com.gallazo.stun;

import android.os.Message;
import android.util.Log;

import com.gallazo.w_dvp2p_hd.MyTextureView;
import com.gallazo.w_dvp2p_hd.Socket_Player;
import com.gallazo.w_dvp2p_hd.FrameQueue;
import com.gallazo.w_dvp2p_hd.Frame;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Owns no protocol state of its own except the running flag and two rate counters local to run().
 * Everything else lives in the StunClient it is built with, which other code also reads and
 * writes.
 */
class ReceiveThread extends Thread
{
	/**
	 * Endpoints, the handshake state, the reassembly slots and the player are all read and written
	 * through this object. This class takes no lock on them except session.videoLock around queue
	 * updates.
	 */
	final StunClient session;
	public ReceiveThread(StunClient session) {
		this.session = session;
	}
	/**
	 * Volatile so that a stopReceiving call from another thread is seen by the loop in run().
	 */
	private volatile boolean running = false;
	public void stopReceiving()
	{
		// The loop checks this flag only after the current receive returns or throws. Also, run()
		// sets the flag back to true when it starts, so a call made before start has no effect.
		running = false;
	}

	/**
	 * Sorts one reassembled packet by its payload, which starts at offset 12 after the packet
	 * header. It records the result in session.frameType and session.nalHeader, which decodeRtp
	 * reads right afterwards. In HW decode mode it also stores SPS and PPS bytes on the video
	 * view. If no branch matches, both session fields keep the values left by the previous packet.
	 */
	public void parseNalType(byte[] data,int length,int frameType)
	{
		// Payload size without the 12-byte header. For example, a 40-byte packet carries a 28-byte
		// SPS copy, and the copy includes the four start-code bytes.
		int nalLength = length - 12;
		// Type 3 is the head type that run() passes for 0x700A fragments. Such packets are marked
		// as audio without looking at their payload.
		if(frameType==3)
			session.frameType=3;
		else if ((data[12]&0xFF)==0xFF&& (data[13]&0xFF)==0xd8) {
			if (Socket_Player.decodeType.equals("HW"))session.player.videoView.hwState = 4;
			session.frameType = 1;
		}
		else  if(data[12]==0x0&&data[13]==0x0&&data[14]==0x0&&data[15]==0x1)// 视频帧
		{
			session.frameType=2;
			// The low five bits of the byte after the start code pick the NAL type. Type 5 maps to
			// 37, type 1 to 33, and types 7 and 8 map to 39 and 40 only when the payload is under
			// 100 bytes. Any other type leaves nalHeader as it was.
			if((data[12+4]&0x1F)==0x5)//关键帧
			{
				session.nalHeader = 37;
			}
			else if((data[12+4]&0x1F)==0x1)
			{
				session.nalHeader = 33;

			}
			else if((data[12+4]&0x1F)==0x7&&nalLength<100)//SPS
			{
				session.nalHeader = 39;
				if(Socket_Player.decodeType.equals("HW")) {
					// hwState bit 1 means an SPS is stored and bit 2 means a PPS is stored. Until
					// both are set, each new SPS just replaces the stored one and sets its bit.
					if ((session.player.videoView.hwState & 3) != 3) {
						session.player.videoView.hwState = 1 | session.player.videoView.hwState;
						session.player.videoView.spsBuffer = new byte[nalLength];
						System.arraycopy(data, 12, session.player.videoView.spsBuffer, 0, nalLength);
					} else {
						//SPS有变化则更新并通知播放器
						boolean changed = false;
						// With both parameter sets held, a new SPS is compared byte for byte with
						// the stored one. A change in length alone counts as a change.
						if (session.player.videoView.spsBuffer.length != nalLength) changed = true;
						else if (session.player.videoView.spsBuffer.length == nalLength) {
							byte[] bl = new byte[nalLength];
							System.arraycopy(data, 12, bl, 0, nalLength);
							if (!Arrays.equals(session.player.videoView.spsBuffer, bl)) changed = true;
						}
						if (changed) {
							// Resetting hwState to 1 keeps only the SPS bit, so the next PPS is
							// stored again before both bits are set. Message 1538 tells the
							// handler that the SPS changed.
							session.player.videoView.hwState = 1;
							session.player.videoView.spsBuffer = new byte[nalLength];
							System.arraycopy(data, 12, session.player.videoView.spsBuffer, 0, nalLength);
							Message message = new Message();
							message.what = 1538;
							session.handler.sendMessage(message);
						}
					}
				}
			}
			else if((data[12+4]&0x1F)==0x8&&nalLength<100)//PPS
			{
				session.nalHeader = 40;
				if(Socket_Player.decodeType.equals("HW")) {
					// A PPS is stored only while the SPS and PPS bits are not both set. After
					// that, new PPS payloads are ignored until an SPS change clears bit 2.
					if ((session.player.videoView.hwState & 3) != 3) {
						session.player.videoView.hwState = 2 | session.player.videoView.hwState;
						session.player.videoView.ppsBuffer = new byte[nalLength];
						System.arraycopy(data, 12, session.player.videoView.ppsBuffer, 0, nalLength);
					}
				}
			}
		}
	}

	/**
	 * Decodes one fully reassembled frame buffer: it splits the buffer into packets, sorts each
	 * one, and queues its payload with the timestamp read from the packet header. id is the
	 * transport frame number, used for the sequence check on type-1 NAL units. headType is 3 for
	 * audio and 1 for video, as passed by run().
	 */
	public  void decodeRtp(byte[] data,int totalLen,int id,boolean sumerror,int headType)
	{
		// A fresh queue for each call, so packets from different frames never mix here. The loop
		// count is taken once, before any packet is removed.
		FrameQueue Q = new FrameQueue();
		splitRtpPackets(data, totalLen, Q, headType);
		int frames=Q.size(),j=0;
		while (j<frames) {
			Frame frame=Q.peekFrame();
			Q.removeFirst();
			// In this case parseNalType, the sequence check and queue trimming are all skipped.
			// Only type-1 packets are forwarded.
			if (session.player == null) {
				// no player: AboutActivity's P2P view, whose DisplayThread shows the frames put in source
				if (frame.type == 1) session.source.addFrame(frame.data, 12, frame.length - 12, frame.timestamp, 1);
				j++;
				continue;
			}
			parseNalType(frame.data, frame.length,frame.type);

			// When recording is enabled, P-frames are chained to the last key frame. A key frame
			// in frame 100 sets currentIndex to 100, and frame 101 is then accepted and moves it
			// to 101. If 102 is lost, 103 fails the check, and so does every later P-frame,
			// because currentIndex stays at 101 until the next key frame resets it.
			boolean canAdd =true;
			if(session.frameType==2)
			{
				if(session.nalHeader==37)
					session.currentIndex=id;
				else if(session.nalHeader==39||session.nalHeader==40)
				{}
				else if(session.nalHeader==33&&session.player.recordEnabled)
				{
					if (session.currentIndex+1!=id) canAdd = false;
					else session.currentIndex++;
				}
			}

			if(canAdd)
			synchronized (session.videoLock) {
				if ( ! shouldDrop(session.frameType,0,0)) {
					int Pos = 4;
					// Reads the header bytes 4..7, most significant byte first. splitRtpPackets
					// reads the timestamp from this same header field.
					int timestamp =((frame.data[ Pos + 0] & 0xFF) << 24) |
							((frame.data[ Pos + 1] & 0xFF) << 16) |
							((frame.data[ Pos + 2] & 0xFF) << 8) |
							((frame.data[ Pos + 3] & 0xFF) << 0);
					// Audio goes to audioQueue. Video first publishes its frame type to the view
					// and then goes to videoQueue. Both queues receive only the payload after the
					// 12-byte header.
					if(session.frameType==3)session.player.videoView.audioQueue.addFrame(frame.data,12,frame.length-12,timestamp,session.frameType);
					else
					{
						session.player.videoView.frameType = session.frameType;
						session.player.videoView.videoQueue.addFrame(frame.data,12,frame.length-12,timestamp,session.frameType);
					}
				}
			}
			j++;
		}
	}

	/**
	 * Cuts a reassembled buffer into back-to-back packets. Each has a 12-byte header: a short at
	 * +2 that must equal 8, an int timestamp at +4 and an int payload size at +8. Each packet is
	 * copied whole into its own array and added to Q.
	 */
	public void splitRtpPackets(byte[] data,int Length,FrameQueue Q,int head)
	{
		int starti=0;
        int PayloadSize=0;
		int Timestamp=-1;

		while (starti < Length) {
			int remainBuffer=Length-starti;
			if(remainBuffer>12) {
				// A header needs more than 12 remaining bytes. Any trailing bytes shorter than
				// that are ignored.
				int marker = ByteUtil.readShort(data, starti + 2);

                PayloadSize = ByteUtil.readInt(data, starti + 8);
                Timestamp = ByteUtil.readInt(data, starti + 4);

                // The first header that fails the checks stops the whole scan, so packets after it
                // are lost. For example, with Length 1000 and a first payload of 488, the code
                // copies 500 bytes and reads the next header at 500.
                if(marker==8&&PayloadSize>0&&PayloadSize<Length) {
					byte[] RTPPacket = new byte[PayloadSize + 12];
					System.arraycopy(data, starti, RTPPacket, 0, RTPPacket.length);
					Q.addFrame(RTPPacket,RTPPacket.length, Timestamp,head);
					starti += RTPPacket.length;
				}
				else break;
			}
			else break;
		}
	}

    /**
     * Trims the queue that a new packet is headed for. Audio is handled by trimQueue. Type-1 video
     * is held to a limit of one queued frame, or to the buffer-level limit in buffered playback.
     * Type-2 video is never trimmed here. Every path returns false, so decodeRtp always goes on to
     * enqueue.
     */
    public boolean shouldDrop(int frameType,int size,int index)
    {
		boolean bd=false;
        if(frameType==3) {
			 bd= trimQueue();
        }
        else if(frameType==1)
        {
			int dropsize=1;
			int limit=dropsize;
			// bufferLevel indexes bufferFrames directly, so it must stay within that array
			// whenever bufferedPlayback is on.
			if(MyTextureView.bufferedPlayback)limit=MyTextureView.bufferFrames[MyTextureView.bufferLevel];
			if(session.player.videoView.videoQueue.size()>limit)
            {

                // When over the limit, the head of the queue is removed three times and
                // startTimeMs is reset to 0.
                for (int k=0;k<3;k++)
                    session.player.videoView.videoQueue.removeFirst();
                session.player.videoView.startTimeMs = 0;
				bd = false;
            }
        }
		return bd;
    }

    /**
     * Bounds the audio queue by bytes rather than by frame count. When the limit is passed, it
     * removes only one frame per call.
     */
    public boolean trimQueue()
    {
        int limit=Socket_Player.sampleRate;
		if(MyTextureView.bufferedPlayback)
			limit=MyTextureView.bufferFrames[MyTextureView.bufferLevel]* Socket_Player.sampleRate /25;
		boolean bt=false;
		// For example, with sampleRate 8000 the cap is 24000 bytes. In buffered playback with
		// bufferFrames 50, the limit becomes 50*8000/25 = 16000, so the cap is 48000 bytes.
		int bytesizes= limit*3;
		if(session.player.videoView.audioQueue.totalLength()>bytesizes)
			session.player.videoView.audioQueue.removeFirst();
		return bt;
    }

	/**
	 * Checks a fragment attribute before any copy. The layout is fragment length at +4, frame
	 * number at +8, offset at +12 and total frame length at +16, with the data starting at +20.
	 */
	private static boolean fragmentFits(byte[] buffer, int attrPos, int packetLength)
	{
		int len = ByteUtil.readInt(buffer, attrPos + 4);
		int offset = ByteUtil.readInt(buffer, attrPos + 12);
		int pLength = ByteUtil.readInt(buffer, attrPos + 16);
		// The first checks keep pLength+20, the size of the buffers allocated later, from
		// overflowing, and keep the fragment inside the received datagram. The offset test is
		// written as a subtraction so it cannot overflow. For example, with packet length 1400,
		// attrPos 20 and len 1360, the fragment fits exactly (1360 <= 1360). An offset of 2720
		// into a 5000-byte frame passes because 2720 <= 3660.
		return len >= 0 && offset >= 0 && pLength >= 0 && pLength <= Integer.MAX_VALUE - 20
				&& len <= packetLength - (attrPos + 20)
				&& offset <= pLength + 20 - len;
	}

	@Override
	public void run() {
        // One 1500-byte array is reused for every receive, so anything kept beyond one iteration
        // is copied out first.
        byte[] buffer = new byte[1500];

        long videoRateStart = System.currentTimeMillis(),videoNow,
				audioRateStart=videoRateStart,audioNow;
        long videoBytes = 0,audioBytes = 0;
        running = true;
        while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				session.socket.receive(packet);
				// Only the low 12 bits of state select the handler branch below.
				int cmdId = session.state & 0x0fff;
				// A 29-byte datagram is checked for attribute 0x7001 in every step. When that
				// attribute is present, the packet is fully handled here and the step branches are
				// skipped.
				if(packet.getLength()==29)
				{
					int attrPos=20;
					boolean bt=false;
					while(attrPos < packet.getLength()){
						int attrType = ByteUtil.readShort(buffer, attrPos);
						int attrLen = ByteUtil.readShort(buffer, attrPos+2);

						if(attrType==0x7001&&attrLen==5)
						{
							bt=true;
							// Below step 19 the sender's address becomes the peer endpoint. From
							// step 19 upward the endpoint is left as it is.
							if(19>cmdId) {
								Log.e("STUNClient","HOLE 7001 new port:" + packet.getAddress()+", new port:"+packet.getPort());
								session.peerEndpoint.address = session.addressToInt(packet.getAddress());
								session.peerEndpoint.port = (short) packet.getPort();
							}
							session.curuser = buffer[attrPos+4]&0xFF;
							Log.e("STUNClient","Online:"+session.curuser);
							// Values above 10 are replaced by 1.
							if(session.curuser>10)session.curuser=1;
						}
						attrPos += 2 + 2 + attrLen;
					}
					if(bt)continue;
				}

				if (cmdId == 1) {
					if (packet.getLength() == 88) {
						// The reply must echo the session's transaction id at byte 4. A mismatched
						// 88-byte reply is still consumed and ignored.
						if (session.compareIds(session.transactionId, 0, buffer, 4) == 0) {
							int attrPos = 20;
							while(attrPos < packet.getLength()){
								int attrType = ByteUtil.readShort(buffer, attrPos);
								int attrLen = ByteUtil.readShort(buffer, attrPos+2);
								// The mapped endpoint is read with the port at +6 and the address
								// at +8. Finding it moves the session to step 2.
								if (attrType == 0x0001 && attrLen == 0x08) {
									session.mappedEndpoint.port = ByteUtil.readShort(buffer, attrPos + 4 + 2);
									session.mappedEndpoint.address = ByteUtil.readInt(buffer, attrPos + 4 + 2 + 2);
									Log.e("STUNClient", "map");
									session.state = 2;
								}
								attrPos += 2 + 2 + attrLen;
							}
						}
						continue;
					}
				} else
				if (cmdId == 2) {//接收服务器的应答,包含移动端的公网ip
					if (packet.getLength() == 50) {
						if (session.compareIds(session.transactionId, 0, buffer, 4) == 0) {
							int attrPos = 20;
							while(attrPos < packet.getLength()){
								int attrType = ByteUtil.readShort(buffer, attrPos);
								int attrLen = ByteUtil.readShort(buffer, attrPos+2);
								// In the 26-byte 0x6102 attribute, the flag at +22 decides the
								// outcome. With 1, the peer port (+24) and address (+26) are taken
								// and the session moves to step 3. Any other value sends message
								// 0x6002 and drops back to step 0.
								if (attrType == 0x6102 && attrLen==26) {
									int online=ByteUtil.readShort(buffer, attrPos+4+16+2);
									if(online==1) {

										session.peerEndpoint.port = ByteUtil.readShort(buffer, attrPos + 4 + 16 + 2 + 2);
										session.peerEndpoint.address = ByteUtil.readInt(buffer, attrPos + 4 + 16 + 2 + 2 + 2);
										Log.e("STUNClient","addr from sever:" + InetAddress.getByAddress(ByteUtil.intToBytes(session.peerEndpoint.address)) + ",port:" + session.peerEndpoint.port);

										Message message = new Message();
										message.what = 0x6102;
										session.handler.sendMessage(message);

										session.state = 3;
									}
									else
									{
										Message message = new Message();
										message.what = 0x6002;
										session.handler.sendMessage(message);
										session.state = 0;
									}
								}
								attrPos += 2 + 2 + attrLen;
							}
						}
						continue;
					}
				} else
				//循环响应打洞
				if (cmdId == 3 || cmdId ==19) {//接收服务器的应答

					if(packet.getLength()==28) {
						if (session.compareIds(session.transactionId, 0, buffer, 4) == 0) {
							int attrPos = 20;
							while (attrPos < packet.getLength()) {
								int attrType = ByteUtil.readShort(buffer, attrPos);
								int attrLen = ByteUtil.readShort(buffer, attrPos + 2);
								// One 28-byte reply can carry both attributes. 0x6103 moves to
								// step 4 and 0x6105 to step 21, so the one that appears later in
								// the packet sets the final state.
								if (attrType == 0x6103 && attrLen == 4) {
									int uid = ByteUtil.readInt(buffer, attrPos + 4);
									session.log(2, "Cli hole response from server = "+uid);

									session.state = 4;
								}
								if (attrType == 0x6105 && attrLen == 4) {//relay
									int rPort = ByteUtil.readInt(buffer, attrPos + 4);
									// Only the port is taken from the reply. The relay address
									// logged here is the existing stunEndpoint address.
									session.relayEndpoint.port = (short) rPort;

									session.log(2, "Cli Relay response from server, relay port = "+rPort+",relay addr:"+session.stunEndpoint.address);

									session.state = 21;

								}
								attrPos += 2 + 2 + attrLen;
							}
						}

						continue;
					}
					else
					if (packet.getLength() == 56) {
						session.dumpHex(buffer, 56);
						continue;
					}


				} else
				//循环响应打洞
				if (cmdId == 6 || cmdId == 22) {
						// No transaction id is checked here. Any datagram of 52 bytes or more that
						// holds a 0x7009 attribute completes the step.
						if (packet.getLength()>=52) {
							int attrPos = 20;
							while (attrPos < packet.getLength()) {
								int attrType = ByteUtil.readShort(buffer, attrPos);
								int attrLen = ByteUtil.readShort(buffer, attrPos + 2);
								if (attrType == 0x7009) {

									// Step 6 also takes the peer endpoint from the sender and
									// resets seq to 1. Step 22 only signals the handler and moves
									// to 23.
									if(cmdId == 6)
									{//socket收到第一个包
										session.peerEndpoint.address = session.addressToInt(packet.getAddress());
										session.peerEndpoint.port = (short) packet.getPort();

										Message message = new Message();
										message.what = 0x81;
										session.handler.sendMessage(message);

										session.state = 7;
										session.resendCount = 0;
										session.seq=1;

									}else if(cmdId == 22)
									{
										Message mes = new Message();
										mes.what = 0x81;
										session.handler.sendMessage(mes);
										session.resendCount = 0;
										session.state=23;
									}
								}
								attrPos += 2 + 2 + attrLen;
							}
						}
						continue;
					}
				else if (cmdId == 21||cmdId == 5) {//建链传输密码
					// The byte at attribute offset +8 decides the result. 0x30 advances step 5 to
					// 6 or step 21 to 22, and any other value resets the state to 0. Either way,
					// the handler gets message 0x206 with that byte in arg1.
					if(packet.getLength()>=29) {

						int attrPos = 20;
						while (attrPos < packet.getLength()) {
							int attrType = ByteUtil.readShort(buffer, attrPos);
							int attrLen = ByteUtil.readShort(buffer, attrPos + 2);
							if (attrType == 0x7008) {
								if(cmdId==5)
								{
									session.peerEndpoint.address = session.addressToInt(packet.getAddress());
									session.peerEndpoint.port = (short) packet.getPort();
								}
								if(buffer[attrPos+4+4]==0x30) {
									Log.e("STUNClient", "mima 30 ok");
									if(cmdId==5)session.state = 6;
									else if(cmdId==21)session.state = 22;
								}
								else session.state = 0;
								{
									Message message = new Message();
									message.what = 0x206;
									message.arg1=buffer[attrPos + 4 + 4];
									session.handler.sendMessage(message);
								}
							}
							attrPos += 2 + 2 + attrLen;
						}
					}
					continue;
				}
				else if (cmdId == 7 || cmdId == 23) {
                    // Datagrams under 52 bytes in the streaming steps are control replies. Their
                    // body after a 24-byte header goes to the player.
                    if(packet.getLength()<52) {

						{

							if (packet.getLength()>=24) {
								//接收到数据包
								if(19>cmdId) {
									session.peerEndpoint.address = session.addressToInt(packet.getAddress());
									session.peerEndpoint.port = (short) packet.getPort();
								}
								int nLength=packet.getLength()-24;
								byte[] tempData =  new byte[nLength];
								System.arraycopy(buffer,24,tempData,0,nLength);
								session.player.handleResponse(tempData);
								// The head of packetQueue is removed only when the reply is at
								// least its replyLength and repeats its first two bytes. A reply
								// that matches a later entry leaves the queue unchanged.
								if(session.packetQueue.size()>0&&nLength>=session.packetQueue.get(0).replyLength&&tempData[0]==session.packetQueue.get(0).data[0]&&tempData[1]==session.packetQueue.get(0).data[1])
								{//收到与待发送队列首包相符的数据则移除该包
									session.packetQueue.remove(0);
								}
							}
							else {
								session.log(3,"error recv when curstep:"+cmdId);
								session.dumpHex(buffer,packet.getLength());
							}
						}
					}
                    else if (packet.getLength()>=52)
                    {
						// Media datagrams must carry the session transaction id. The attribute
						// walk then handles audio (0x700A) and video (0x7009) fragments that
						// passed fragmentFits.
						if (session.compareIds(session.transactionId, 0, buffer, 4) == 0) {
							int attrPos = 20;
							while (attrPos < packet.getLength()) {
								int attrType = ByteUtil.readShort(buffer, attrPos);
								int attrLen = ByteUtil.readShort(buffer, attrPos + 2);

                                if (attrType == 0x700A && fragmentFits(buffer, attrPos, packet.getLength())) {
                                    int len = ByteUtil.readInt(buffer, attrPos + 4);
                                    int frameNo = ByteUtil.readInt(buffer, attrPos + 8);
                                    int offset = ByteUtil.readInt(buffer, attrPos + 12);
                                    int pLength = ByteUtil.readInt(buffer, attrPos + 16);//总长度

                                    audioBytes += len;
                                    audioNow = System.currentTimeMillis();
                                    // Every 5 seconds audioRate is set to the bytes received
                                    // divided by 5, in bytes per second, and logged. The counter
                                    // then restarts.
                                    if (audioNow - audioRateStart > 5000) {
                                        session.audioRate = audioBytes / (float) 5;
                                        session.log(2, "Auto rate = " + session.audioRate);
                                        audioRateStart = audioNow;
                                        audioBytes = 0;
                                    }

                                    // Audio uses two reassembly slots, data and buffer. A frame
                                    // number of 0 marks a slot as free. When a slot's byte count
                                    // reaches the frame's total length, the slot is freed and the
                                    // frame is decoded with head type 3.
                                    if (frameNo == session.dataFrameNo) {
                                        System.arraycopy(buffer, attrPos + 20, session.data, offset, len);
                                        session.dataReceived += len;
                                        if (session.dataReceived >= pLength) {
                                            session.dataReceived = 0;
                                            session.dataFrameNo = 0;
                                            decodeRtp(session.data, pLength, frameNo, false, 3);
                                        }
                                    }else if (frameNo == session.bufferFrameNo) {
                                        System.arraycopy(buffer, attrPos + 20, session.buffer, offset, len);
                                        session.bufferReceived += len;
                                        if (session.bufferReceived >= pLength) {
                                            session.bufferReceived = 0;
                                            session.bufferFrameNo = 0;
                                            decodeRtp(session.buffer, pLength, frameNo, false, 3);
                                        }
									}
									else {
                                        // A new frame number takes a free slot, trying data first.
                                        // If both slots are busy, it takes the slot holding the
                                        // smaller frame number, and that slot's partial frame is
                                        // discarded.
                                        if (session.dataFrameNo == 0) {
                                            session.dataFrameNo = frameNo;//epoch
                                            session.data = new byte[20 + pLength];
                                            System.arraycopy(buffer, attrPos + 20, session.data, offset, len);
                                            session.dataReceived = len;
                                            if (session.dataReceived >= pLength) {
                                                session.dataReceived = 0;
                                                session.dataFrameNo = 0;
                                                decodeRtp(session.data, pLength, frameNo, false, 3);
                                            }
                                        } else if (session.bufferFrameNo == 0) {
                                            session.bufferFrameNo = frameNo;//epoch
                                            session.buffer = new byte[20 + pLength];
                                            System.arraycopy(buffer, attrPos + 20, session.buffer, offset, len);
                                            session.bufferReceived = len;
                                            if (session.bufferReceived >= pLength) {
                                                session.bufferReceived = 0;
                                                session.bufferFrameNo = 0;
                                                decodeRtp(session.buffer, pLength, frameNo, false, 3);
                                            }
                                        } else if (session.dataFrameNo<session.bufferFrameNo) {
                                            session.dataFrameNo = frameNo;//epoch
                                            session.data = new byte[20 + pLength];
                                            System.arraycopy(buffer, attrPos + 20, session.data, offset,
                                                    len);
                                            session.dataReceived = len;
                                            if (session.dataReceived >= pLength) {
                                                session.dataReceived = 0;
                                                session.dataFrameNo = 0;
                                                decodeRtp(session.data, pLength, frameNo, false, 3);
                                            }

                                        } else {
                                            session.bufferFrameNo = frameNo;//epoch
                                            session.buffer = new byte[20 + pLength];
                                            System.arraycopy(buffer, attrPos + 20, session.buffer, offset, len);
                                            session.bufferReceived = len;
                                            if (session.bufferReceived >= pLength) {
                                                session.bufferReceived = 0;
                                                session.bufferFrameNo = 0;
                                                decodeRtp(session.buffer, pLength, frameNo, false, 3);
                                            }
                                        }
                                    }

                                } else if (attrType == 0x7009 && fragmentFits(buffer, attrPos, packet.getLength())) {
                                    int len = ByteUtil.readInt(buffer, attrPos + 4);
                                    int frameNo = ByteUtil.readInt(buffer, attrPos + 8);
                                    int offset = ByteUtil.readInt(buffer, attrPos + 12);
                                    int pLength = ByteUtil.readInt(buffer, attrPos + 16);//总长度

                                    videoBytes += len;
                                    videoNow = System.currentTimeMillis();
                                    // videoRate is in KiB per second over the same 5-second
                                    // window. Unlike audio, it is not logged.
                                    if (videoNow - videoRateStart > 5000) {
                                        session.videoRate = videoBytes / (float) 1024 / (float) 5;
                                        videoBytes = 0;
                                        videoRateStart = videoNow;
                                    }

                                    //查找正在接收该帧的缓冲
                                    boolean bFound = false;
                                    // session.index is a shared field used as the loop variable,
                                    // so its value afterwards is the slot last touched. Each of
                                    // the four slots is tracked through lastSeen, buffers,
                                    // bufferSizes, receivedBytes and frameLengths.
                                    for (session.index = 0; session.index < 4; session.index++) {
                                        if (frameNo != session.lastSeen[session.index])
                                            continue;

                                        System.arraycopy(buffer, attrPos + 20, session.buffers[session.index], offset, len);
                                        session.receivedBytes[session.index] += len;
                                        //全部收集完毕，解码送出
                                        if (session.receivedBytes[session.index] >= pLength) {
                                            session.receivedBytes[session.index] = 0;
                                            session.lastSeen[session.index] = 0;
                                            decodeRtp(session.buffers[session.index], pLength, frameNo, false, 1);
                                        }
                                        bFound = true;
                                        break;
                                    }

                                    //分配空闲缓冲
                                    boolean bPlaced = false;
                                    if (!bFound) {
                                        // A free slot is one whose lastSeen is 0. Its buffer is
                                        // reallocated only when the frame needs more than its
                                        // current capacity, so buffers grow but are never shrunk.
                                        for (session.index = 0; session.index < 4; session.index++) {
                                            if (session.lastSeen[session.index] == 0) {
                                                session.lastSeen[session.index] = frameNo;

                                                if (pLength + 20 > session.bufferSizes[session.index]) {
                                                    session.buffers[session.index] = new byte[pLength + 20];
                                                    session.bufferSizes[session.index] = pLength + 20;
                                                }
                                                System.arraycopy(buffer, attrPos + 20, session.buffers[session.index], offset, len);
                                                session.receivedBytes[session.index] = len;

                                                if (session.receivedBytes[session.index] >= pLength) {
                                                    session.receivedBytes[session.index] = 0;
                                                    session.lastSeen[session.index] = 0;
                                                    decodeRtp(session.buffers[session.index], pLength, frameNo, false, 1);
                                                } else {
                                                    session.frameLengths[session.index] = pLength;//总长度
                                                }
                                                bPlaced = true;
                                                break;
                                            }
                                        }
                                    }

                                    //无空闲缓冲时替换最早的帧
                                    if (!bFound && !bPlaced) {
                                        // When all four slots are busy, the slot with the smallest
                                        // frame number is evicted.
                                        int firstIndex = 0;
                                        int oldestFrameNo = session.lastSeen[0];

                                        for (session.index = 1; session.index < 4; session.index++) {
                                            if (oldestFrameNo > session.lastSeen[session.index]) {
                                                oldestFrameNo = session.lastSeen[session.index];
                                                firstIndex = session.index;
                                            }
                                        }

                                        // The evicted frame is decoded anyway if enough of it
                                        // arrived, with sumerror set. For example, with
                                        // frameLengths 10000 and maxLevel 80 the threshold is
                                        // 8000: 8500 received bytes are decoded, while 6000 are
                                        // dropped.
                                        if (session.receivedBytes[firstIndex] >= (session.frameLengths[firstIndex]*Socket_Player.maxLevel/100)) {
                                            Log.e("STUNClient","we  save:"+firstIndex+",Sum:"+session.receivedBytes[firstIndex]+",FLength:"+session.frameLengths[firstIndex]);
                                            decodeRtp(session.buffers[firstIndex], session.frameLengths[firstIndex], session.lastSeen[firstIndex], true, 1);
                                        }

                                        // The evicted slot is then reused for the new frame, with
                                        // its byte count and total length reset to this fragment's
                                        // values.
                                        session.lastSeen[firstIndex] = frameNo;
                                        if (pLength + 20 > session.bufferSizes[firstIndex]) {
                                            session.buffers[firstIndex] = new byte[pLength + 20];
                                            session.bufferSizes[firstIndex] = pLength + 20;
                                        }
                                        System.arraycopy(buffer, attrPos + 20, session.buffers[firstIndex], offset,
                                                len);
                                        session.receivedBytes[firstIndex] = len;
                                        session.frameLengths[firstIndex] = pLength;
                                        if (session.receivedBytes[firstIndex] >= pLength) {
                                            session.receivedBytes[firstIndex] = 0;
                                            session.lastSeen[firstIndex] = 0;
                                            decodeRtp(session.buffers[firstIndex], pLength, frameNo, false, 1);
                                        }
                                    }
                                }
                            attrPos += 2 + 2 + attrLen;
                        }
                    }
                }
	            }

			} catch (Exception e) {
				// Any failure, such as a bad array copy or a missing player, is logged. The loop
				// then moves on to the next datagram without changing state.
				e.printStackTrace();
				session.log(3, (e.toString()));
			}

		}
	}
}
