/*
 * Runs a receive loop on parent.socket that splits each datagram into records and reassembles
 * fragmented payloads by frame number, using two buffers or four slots depending on the record's
 * magic value. Each complete payload goes to processPayload, which cuts it into units that each
 * have a 12-byte header. Each unit is classified with parseFrameType, dropped if it is out of
 * sequence while recording, and otherwise queued on the player's audio or video queue under
 * parent.videoLock after checkBufferLevel. All reassembly and classification state lives in fields
 * of parent, which this thread updates from one packet to the next.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;
import android.util.Log;

import com.gallazo.stun.ByteUtil;

import java.net.DatagramPacket;
import java.util.Arrays;

class UdpReceiver extends Thread {
	final UdpClient parent;
	/**
	 * Volatile so that a stopReceiving call from another thread is seen by the loop in run. run
	 * sets it to true when it starts, so calling stopReceiving before the thread starts has no
	 * effect.
	 */
	private volatile boolean mRun = false;

	public UdpReceiver(UdpClient parent) {
		this.parent = parent;
	}

	/**
	 * The flag is checked only between packets, so the loop ends only after the current receive
	 * returns or throws.
	 */
	public void stopReceiving() {
		mRun = false;
	}
	
	/**
	 * Writes parent.frameType: 3 for type 3 input, 1 for a payload opening with FF D8, and 2 for
	 * one opening with a 00 00 00 01 start code. For type 2 it also sets parent.nalHeader from the
	 * low five bits of the byte after the start code. Input matching none of these leaves both
	 * fields as the previous unit set them.
	 */
	public void parseFrameType(byte[] data, int clen, int type)
	{
		// Payload length without the 12-byte header; for a unit built by splitNalUnits this equals
		// its length field.
		int plen = clen - 12;
		if (type == 3)
		{
			parent.frameType = type;
		}
		else if ((data[12] & 0xFF) == 0xFF && (data[13] & 0xFF) == 0xD8)
		{
			if (Socket_Player.decodeType.equals("HW"))
			{
				parent.player.videoView.hwState = 4;
			}
			parent.frameType = 1;
		}
		else if (data[12] == 0 && data[13] == 0 && data[14] == 0 && data[15] == 1)
		{
			parent.frameType = 2;
			// The low five bits are the H.264 NAL unit type; types 7 and 8 are the parameter sets
			// that the hardware path keeps in spsBuffer and ppsBuffer.
			if ((data[16] & 0x1F) == 5)
			{
				parent.nalHeader = 37;
			}
			else if ((data[16] & 0x1F) == 1)
			{
				parent.nalHeader = 33;
			}
			else if ((data[16] & 0x1F) == 7 && plen < 100)
			{
				parent.nalHeader = 39;
				if (Socket_Player.decodeType.equals("HW"))
				{
					int newFound = 0;
					// Bits 1 and 2 of hwState record that an SPS and a PPS are stored; until both
					// are set, every SPS under 100 bytes is simply stored.
					if ((parent.player.videoView.hwState & 3) != 3)
					{
						Log.e("UDPClient", "UPDSPS new:" + plen);
						parent.player.videoView.hwState |= 1;
						parent.player.videoView.spsBuffer = new byte[plen];
						System.arraycopy(data, 12, parent.player.videoView.spsBuffer, 0, plen);
					}
					else
					{
						// Once both are held, an SPS that differs in length or in bytes replaces
						// the stored one. hwState is reset to 1 so that a fresh PPS will be taken,
						// and message 1538 is posted to the player's handler.
						if (parent.player.videoView.spsBuffer.length != plen)
						{
							newFound = 1;
						}
						else if (parent.player.videoView.spsBuffer.length == plen)
						{
							boolean spsChg = false;
							byte[] chgChk = new byte[plen];
							System.arraycopy(data, 12, chgChk, 0, plen);
							if (!Arrays.equals(parent.player.videoView.spsBuffer, chgChk))
							{
								spsChg = true;
							}
							if (spsChg)
							{
								newFound = 1;
							}							
						}
						
						if (newFound == 1)
						{
							Log.e("UDPClient", "FoundChg SPS:" + plen);
							parent.player.videoView.hwState = 1;
							parent.player.videoView.spsBuffer = new byte[plen];
							System.arraycopy(data, 12, parent.player.videoView.spsBuffer, 0, plen);
							Message msg = new Message();
							msg.what = 1538;
							parent.player.messageHandler.sendMessage(msg);						
						}
					}
				}
			}
			else if ((data[16] & 0x1F) == 8 && plen < 100)
			{
				parent.nalHeader = 40;
				// A PPS is stored only while the pair is incomplete, so later PPS units are
				// ignored unless an SPS change has cleared bit 2.
				if (Socket_Player.decodeType.equals("HW") && ((parent.player.videoView.hwState & 3) != 3))
				{
					Log.e("UDPClient", "PPS new:" + plen);
					parent.player.videoView.hwState |= 2;
					parent.player.videoView.ppsBuffer = new byte[plen];
					System.arraycopy(data, 12, parent.player.videoView.ppsBuffer, 0, plen);
				}
			}
		}
	}

	public void processPayload(byte[] data, int dlen, int frameNo, boolean isCheck, int type) {
		FrameQueue nalus = new FrameQueue();
		splitNalUnits(data, dlen, nalus, type);
		int count = nalus.size();
		for (int i = 0; i < count; i++) {
			// Pops units in arrival order; count is taken before the loop because the loop empties
			// the queue.
			Frame frame = nalus.peekFrame();
			nalus.removeFirst();
			parseFrameType(frame.data, frame.length, frame.type);
			// while recording, P-frames are only accepted in sequence
			boolean valid = true;
			if (parent.frameType == 2) {
				if (parent.nalHeader == 37) {
					parent.lastSeq = frameNo;
				} else if (parent.nalHeader == 39 || parent.nalHeader == 40) {
				} else if (parent.nalHeader == 33 && parent.player.recordEnabled) {
					if (parent.lastSeq + 1 != frameNo) {
						valid = false;
					} else {
						parent.lastSeq++;
					}
				}
			}
			if (!valid) continue;
			// Checks and inserts run under parent.videoLock, so other code holding the same lock
			// sees the queues change one unit at a time.
			synchronized (parent.videoLock) {
				if (checkBufferLevel(parent.frameType, 0, 0))
					continue;
				// Timestamp from header bytes 4 to 7, read big-endian; the payload handed to the
				// queues starts after the 12-byte header.
				int ts = (frame.data[4] & 0xFF) << 24
						| (frame.data[5] & 0xFF) << 16
						| (frame.data[6] & 0xFF) << 8
						| (frame.data[7] & 0xFF) << 0;
						
				if (parent.frameType == 3) {
					parent.player.videoView.audioQueue.addFrame(frame.data, 12,
						frame.length - 12, ts, parent.frameType);					
				}
				else 
				{
					parent.player.videoView.frameType = parent.frameType;
					parent.player.videoView.videoQueue.addFrame(frame.data, 12,
							frame.length - 12, ts,
							parent.frameType);
				}
				if (parent.frameType == 2 && parent.nalHeader == 37
						&& parent.state == 0) {
					Log.e("UDPClient", "1 IFrame: " + frame.timestamp);
					parent.state = 1;
				}
			}
		}
	}

	/**
	 * Walks back-to-back units, each a 12-byte header followed by length bytes, and copies each
	 * whole unit, header included, into nalus. It stops at the first unit whose marker is not 8,
	 * whose length is not positive, or which runs past the data, so the rest is dropped. Example:
	 * with datalen 40 and a unit of length 20, bytes 0 to 31 are taken, then the walk stops
	 * because only 8 bytes remain.
	 */
	public void splitNalUnits(byte[] data, int datalen, FrameQueue nalus, int type) {
		int offset = 0;
		// Clamping to the array keeps a datalen larger than the buffer from reading past it.
		int limit = Math.min(datalen, data.length);
		// each unit has a 12-byte header: marker at +2, timestamp at +4, length at +8
		while (offset < limit && (limit - offset) > 12) {
			int marker = ByteUtil.readShort(data, offset + 2);
			int length = ByteUtil.readInt(data, offset + 8);
			int timestamp = ByteUtil.readInt(data, offset + 4);
			if (marker != 8 || length <= 0 || length > limit - offset - 12)
				break;
			byte[] nalu = new byte[length + 12];
			System.arraycopy(data, offset, nalu, 0, length + 12);
			nalus.addFrame(nalu, nalu.length, timestamp, type);
			offset += 12 + length;
		}
	}

	/**
	 * Requires every field to be non-negative and size to be small enough that size + 20 cannot
	 * overflow. The dlen bytes must lie inside the packet after this 20-byte header, and mark +
	 * dlen must stay within size + 20, written as a subtraction so it cannot overflow. Example: at
	 * offset 0 of a 1000-byte packet, dlen may be at most 980.
	 */
	private static boolean isValidFragment(int offset, int dlen, int mark, int size, int packetLength) {
		return dlen >= 0 && mark >= 0 && size >= 0 && size <= Integer.MAX_VALUE - 20
				&& dlen <= packetLength - offset - 20 && mark <= size + 20 - dlen;
	}

	/**
	 * Rejects a null buffer and any copy whose end, mark + dlen, passes the buffer's length.
	 */
	private static boolean fitsIn(byte[] dest, int mark, int dlen) {
		return dest != null && mark <= dest.length - dlen;
	}

	/**
	 * Runs before each unit is queued: audio units trim the audio queue, type 1 units trim the
	 * video queue, and type 2 units trim nothing. When this returns true, the caller skips the
	 * unit.
	 */
	public boolean checkBufferLevel(int frameType, int seqnum, int timestamp) {
		boolean drop = false;
		if (frameType == 3) {
			drop = trimBuffer();
		} else if (frameType == 1) {
			// Allows one queued frame, or bufferFrames[bufferLevel] frames in buffered playback;
			// beyond that the three oldest are removed and startTimeMs is cleared to 0.
			int limit = 1;
			if (MyTextureView.bufferedPlayback) {
				limit = MyTextureView.bufferFrames[MyTextureView.bufferLevel];
			}
			if (parent.videoQueue.size() > limit) {
				for (int i = 0; i < 3; ++i)
					parent.videoQueue.removeFirst();
				parent.player.videoView.startTimeMs = 0;
				drop = false;

			}
		}
		return drop;
	}

	/**
	 * Removes one oldest audio entry per call once the total queued audio exceeds three times the
	 * limit. Example: sampleRate 8000 with 50 buffer frames gives a limit of 16000, so trimming
	 * starts above 48000.
	 */
	public boolean trimBuffer() {
		int limit = Socket_Player.sampleRate;
		if (MyTextureView.bufferedPlayback) {
			limit = MyTextureView.bufferFrames[MyTextureView.bufferLevel]
					* Socket_Player.sampleRate / 25;
		}
		if ((parent.player.videoView.audioQueue.totalLength()) > limit * 3) {
			parent.player.videoView.audioQueue.removeFirst();
		}
		return false;
	}

	/**
	 * Receives into one reused 1500-byte buffer. Longer datagrams are truncated by the socket, and
	 * every fragment is copied out before the next receive overwrites the buffer.
	 */
	@Override
	public void run() {
		final int MAX_LEN = 1500;
		byte[] buffer = new byte[MAX_LEN];
		long startTime = System.currentTimeMillis();
		long totalCount = 0;
		mRun = true;
		while (mRun) {
			try {
				DatagramPacket receivePacket = new DatagramPacket(buffer,
						buffer.length);
				parent.socket.receive(receivePacket);
				totalCount += receivePacket.getLength();
				// update the receiving rate (KB/s) every 5 seconds
				long curTime = System.currentTimeMillis();
				// Rate is window bytes / 1024 / 5, so 2,560,000 bytes gives 500 KB/s; a window
				// slightly over 5 seconds is still divided by 5.
				if ((curTime - startTime) > 5 * 1000) {
					startTime = curTime;
					parent.player.videoView.receiveRate = totalCount / 1024.0f / 5.0f;
					totalCount = 0;
				}
				// Datagrams under 20 bytes are ignored. Each record starts with a magic short and
				// a length short, and the loop advances by 4 + curlen, so records with other magic
				// values are skipped. A break abandons the rest of the datagram.
				if (receivePacket.getLength() >= 20) {
					int offset = 0;
					while (offset < receivePacket.getLength()) {
						int magic = ByteUtil.readShort(buffer, offset + 0);
						int curlen = ByteUtil.readShort(buffer, offset + 2);
						if (magic == 0x700A) {
							// fragments reassembled in two buffers, delivered as type 3
							int dlen = ByteUtil.readInt(buffer, offset + 4);
							int mark = ByteUtil.readInt(buffer, offset + 8);
							int frameNo = ByteUtil.readInt(buffer, offset + 12);
							int size = ByteUtil.readInt(buffer, offset + 16);
							if (!isValidFragment(offset, dlen, mark, size, receivePacket.getLength())) {
								break;
							}
							// A fragment that continues a frame already held is copied in at mark.
							// The frame counts as complete once the summed dlen reaches size; its
							// number is then reset to 0, which marks the buffer free, before the
							// payload is processed.
							if (frameNo == parent.dataFrameNo) {
								if (!fitsIn(parent.data, mark, dlen)) {
									break;
								}
								System.arraycopy(buffer, offset + 20,
										parent.data, mark, dlen);
								parent.dataReceived += dlen;
								if (parent.dataReceived >= size) {
									parent.dataReceived = 0;
									parent.dataFrameNo = 0;
									processPayload(parent.data, size, frameNo, false, 3);
								}
							} else if (frameNo == parent.bufferFrameNo) {
								if (!fitsIn(parent.buffer, mark, dlen)) {
									break;
								}
								System.arraycopy(buffer, offset + 20,
										parent.buffer, mark, dlen);
								parent.bufferReceived += dlen;
								if (parent.bufferReceived >= size) {
									parent.bufferReceived = 0;
									parent.bufferFrameNo = 0;
									processPayload(parent.buffer, size,
											frameNo, false, 3);
								}
							} else if (parent.dataFrameNo == 0) {
								parent.dataFrameNo = frameNo;
								parent.data = new byte[size + 20];
								System.arraycopy(buffer, offset + 20,
										parent.data, mark, dlen);
								parent.dataReceived = dlen;
								if (parent.dataReceived >= size) {
									parent.dataReceived = 0;
									parent.dataFrameNo = 0;
									processPayload(parent.data, size, frameNo, false, 3);
								}
							} else if (parent.bufferFrameNo == 0) {
								parent.bufferFrameNo = frameNo;
								parent.buffer = new byte[size + 20];
								System.arraycopy(buffer, offset + 20,
										parent.buffer, mark, dlen);
								parent.bufferReceived = dlen;
								if (parent.bufferReceived >= size) {
									parent.bufferReceived = 0;
									parent.bufferFrameNo = 0;
									processPayload(parent.buffer, size,
											frameNo, false, 3);
								}
							} else if (parent.bufferReceived > parent.dataReceived) {
								parent.dataFrameNo = frameNo;
								parent.data = new byte[size + 20];
								System.arraycopy(buffer, offset + 20,
										parent.data, mark, dlen);
								parent.dataReceived = dlen;
								if (parent.dataReceived >= size) {
									parent.dataReceived = 0;
									parent.dataFrameNo = 0;
									processPayload(parent.data, size, frameNo, false, 3);
								}
							} else {
								parent.bufferFrameNo = frameNo;
								parent.buffer = new byte[size + 20];
								System.arraycopy(buffer, offset + 20,
										parent.buffer, mark, dlen);
								parent.bufferReceived = dlen;
								if (parent.bufferReceived >= size) {
									parent.bufferReceived = 0;
									parent.bufferFrameNo = 0;
									processPayload(parent.buffer, size,
											frameNo, false, 3);
								}
							}
						} else if (magic == 0x7009) {
							// fragments reassembled in four slots, delivered as type 1
							int dlen = ByteUtil.readInt(buffer, offset + 4);
							int mark = ByteUtil.readInt(buffer, offset + 8);
							int frameNo = ByteUtil.readInt(buffer, offset + 12);
							int size = ByteUtil.readInt(buffer, offset + 16);
							if (!isValidFragment(offset, dlen, mark, size, receivePacket.getLength())) {
								break;
							}
							// Slots are matched by lastSeen frame number, where 0 means free. A
							// failed fitsIn ends only this search, and since found is already true
							// the fragment is not placed anywhere.
							parent.slotIndex = 0;
							boolean found = false;
							while (parent.slotIndex < 4) {
								if (frameNo != parent.lastSeen[parent.slotIndex]) {
									parent.slotIndex++;
									continue;
								}
								found = true;
								if (!fitsIn(parent.slotData[parent.slotIndex], mark, dlen)) {
									break;
								}
								System.arraycopy(buffer, offset + 20,
										parent.slotData[parent.slotIndex], mark,
										dlen);
								parent.receivedBytes[parent.slotIndex] += dlen;
								if (parent.receivedBytes[parent.slotIndex] >= size) {
									parent.receivedBytes[parent.slotIndex] = 0;
									parent.lastSeen[parent.slotIndex] = 0;
									processPayload(
											parent.slotData[parent.slotIndex],
											size, frameNo, false, 1);
								}
								break;
							}
							boolean placed = false;
							// An unmatched frame takes the first free slot, which is reallocated
							// only when size + 20 exceeds bufferSizes, so bufferSizes must match
							// each slotData length. frameLengths is recorded so that an evicted
							// partial frame knows its size.
							if (!found) {
								parent.slotIndex = 0;
								while (parent.slotIndex < 4) {
									if (parent.lastSeen[parent.slotIndex] == 0) {
										placed = true;
										parent.lastSeen[parent.slotIndex] = frameNo;
										if (size + 20 > parent.bufferSizes[parent.slotIndex]) {
											parent.slotData[parent.slotIndex] = new byte[size + 20];
											parent.bufferSizes[parent.slotIndex] = size + 20;
										}
										System.arraycopy(buffer, offset + 20,
												parent.slotData[parent.slotIndex],
												mark, dlen);
										parent.receivedBytes[parent.slotIndex] = dlen;
										if (parent.receivedBytes[parent.slotIndex] >= size) {
											parent.receivedBytes[parent.slotIndex] = 0;
											parent.lastSeen[parent.slotIndex] = 0;
											processPayload(
													parent.slotData[parent.slotIndex],
													size, frameNo, false, 1);
										} else {
											parent.frameLengths[parent.slotIndex] = size;
										}
										break;
									}
									parent.slotIndex++;
								}

							}
							// With all four slots busy, the slot with the lowest lastSeen is
							// evicted. Its partial frame is still delivered, with isCheck true, if
							// at least maxLevel percent of it arrived: frameLengths 10000 with
							// maxLevel 80 needs 8000 bytes.
							if (!found && !placed) {
								int oldestFrameNo = parent.lastSeen[0];
								int oldestSlot = 0;
								parent.slotIndex = 1;
								while (parent.slotIndex < 4) {
									if (oldestFrameNo > parent.lastSeen[parent.slotIndex]) {
										oldestFrameNo = parent.lastSeen[parent.slotIndex];
										oldestSlot = parent.slotIndex;
									}
									parent.slotIndex++;
								}								
								if (parent.receivedBytes[oldestSlot] >= parent.frameLengths[oldestSlot]*Socket_Player.maxLevel/100) {
									processPayload(parent.slotData[oldestSlot],
											parent.frameLengths[oldestSlot],
											parent.lastSeen[oldestSlot], true, 1);									
								}
								parent.lastSeen[oldestSlot] = frameNo;
								if (size + 20 > parent.bufferSizes[oldestSlot]) {
									parent.slotData[oldestSlot] = new byte[size + 20];
									parent.bufferSizes[oldestSlot] = size + 20;
								}
								System.arraycopy(buffer, offset + 20,
										parent.slotData[oldestSlot], mark, dlen);
								parent.receivedBytes[oldestSlot] = dlen;
								parent.frameLengths[oldestSlot] = size;
								if (parent.receivedBytes[oldestSlot] >= size) {
									parent.receivedBytes[oldestSlot] = 0;
									parent.lastSeen[oldestSlot] = 0;
									processPayload(parent.slotData[oldestSlot],
											size, frameNo, false, 1);
								}
								parent.sendIndex++;
								parent.recvIndex += 1;
							}
						}
						offset += 4 + curlen;
					}
				}
			} catch (Exception e) {
				// Exceptions from receiving or parsing are logged and the loop continues, so an
				// Exception does not end the thread.
				e.printStackTrace();
				Log.e("UDPClient", e.toString());
			}
		}
	}
}
