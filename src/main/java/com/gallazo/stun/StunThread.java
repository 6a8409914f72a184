/*
 * Runs a UDP handshake as a state machine over the StunClient's shared fields. Each pass of run
 * reads client.state, builds one datagram for that step, sends it through client.socket and ORs in
 * 0x1000 to mark a reply as awaited. Every message is a 20-byte header (2-byte type, 2-byte body
 * length, 16-byte transaction id) followed by type/length attributes. Steps 1–3 and 19 go to
 * serverAddress at the STUN port, steps 4–8 mostly to the peer endpoint, and 21–24 to
 * serverAddress at the relay port. Apart from 4 moving to 5 and the timeout path moving to 19,
 * this loop never changes the step number; it only sets and clears the pending bit.
 */
package com.gallazo.stun;

import android.os.Message;
import android.util.Log;

import com.gallazo.w_dvp2p_hd.WebcamInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;

class StunThread extends Thread {
	
	/**
	 * Set true only when run starts, so a stopRunning call made before start is overwritten. Being
	 * volatile, a stop from another thread is seen at the next loop check, up to one 500 ms sleep
	 * later.
	 */
	private volatile boolean running = false;
	final StunClient client;
	public StunThread(StunClient stun) {
		client = stun;
	}

	public void stopRunning() {
		running = false;
	}

	@Override
	public void run() {
		running = true;
		Random rand =null;
		// Counts 500 ms sleeps since the last successful send that set the pending bit; each such
		// send resets it to 0.
		int count_time = 0;
		// Counts timeouts seen in steps 4–6; it is reset only when it reaches 5.
		int count_time1 =0;
		while (running) {
			// a pending request is flagged with 0x1000; wait for the answer and poll back after a while
			if(client.state>4096)
			{
				try {
					Thread.sleep(500);
				} catch (Exception ec) {
					ec.printStackTrace();
				}
				count_time++;
				// After the sixth sleep (about 3 s) the step times out. count_time is not cleared
				// here; it stays above 5 until the resend's successful send zeroes it.
				if(count_time>5)
				{
					
					// Dropping the bit makes the next pass rebuild and resend the same step, e.g.
					// 0x1005 becomes 5.
					client.state = client.state&0xFFF;
					client.log (2, "step poll back to:" + client.state);
					if(client.state ==1)
					{
						// With status 1 and a resolved address, later step-1 sends go to that
						// address and status moves to 2. Otherwise, or once status is no longer 1,
						// the handler gets 24577 on each step-1 timeout.
						if(client.status == 1)
						{
							
							client.log (2, "DNS ip:" + client.resolvedAddress);
							if(client.resolvedAddress !=null)
							{
								client.status =2;
								client.serverAddress = client.resolvedAddress;
						    }
							else
							{
								Message msg = new Message();
								msg.what=24577;
								client.handler.sendMessage (msg);
							}
						}else
						{
							client.log(3, "dns not connect");
							Message msg = new Message();
							msg.what=24577;
							client.handler.sendMessage (msg);
						}
					}
					else if(client.state > 3&&client.state<7)
					{
						// Steps 4–6 post 24581 on each timeout and feed count_time1.
						Log.e ("STUNClient", "g_step:" + client.state);
						Message msg = new Message();
						msg.what=24581;
						client.handler.sendMessage (msg);
					    count_time1++;
					
					}
				}
			     
				// Five timeouts in steps 4–6, about 15 s without a reply, switch to step 19 unless
				// the step is already 19 or higher. The counter restarts either way.
				if(count_time1>=5)
				{
					count_time1 =0;
					if (client.state < 19) 
					{
						client.log (2, "we go for relay **********");
								client.state= 19;
					}
				}
				
	
		        // Skips all send branches while a reply is awaited.
		        continue;
			}
			
			
			if (client.state == 1) {
				// Only step 1 makes a fresh transaction id: four random ints, each stored low byte
				// first, fill the 16 bytes. The copy in sessionTransactionId is reused by every
				// later step.
				rand = new SecureRandom();
				for (int i = 0; i < 16; i += 4) {
					int r = rand.nextInt();
					client.transactionId[0 + i] = (byte) ((r >> 0) & 0xFF);
					client.transactionId[1 + i] = (byte) ((r >> 8) & 0xFF);
					client.transactionId[2 + i] = (byte) ((r >> 16) & 0xFF);
					client.transactionId[3 + i] = (byte) ((r >> 24) & 0xFF);
				}

				System.arraycopy(client.transactionId, 0, client.sessionTransactionId, 0, 16);

				// Header layout shared by all steps: type at 0, body length (bytes after the
				// 20-byte header) at 2, transaction id at 4..19.
				byte[] sendData = new byte[1500];

				System.arraycopy(ByteUtil.shortToBytes((short) 1), 0,
						sendData, 0, 2);
				System.arraycopy(ByteUtil.shortToBytes((short) 8), 0,
						sendData, 2, 2);
				System.arraycopy(client.transactionId, 0, sendData, 4, 16);

				int attrType = 3; // change request

				System.arraycopy(ByteUtil.shortToBytes((short) attrType), 0,
						sendData, 20, 2);

				// Attribute 3 carries a 4-byte zero value, so the body is 4 + 4 = 8 and the packet
				// 20 + 8 = 28 bytes.
				System.arraycopy(ByteUtil.shortToBytes((short) 4), 0, sendData,
						22, 2);
				System.arraycopy(ByteUtil.intToBytes(0), 0, sendData, 24, 4);

				DatagramPacket pack = new DatagramPacket(sendData, 28);
				pack.setPort(client.stunEndpoint.port);

				pack.setAddress(client.serverAddress);

				// The pending bit is set only after a successful send. If send throws, the step
				// stays 1 and the next pass sends again at once with a new id.
				try {
					client.socket.send(pack);
					count_time = 0;
					client.state |= 0x1000;
					Log.e("STUNClient", "p2p server:"+client.serverAddress +",port:"+client.stunEndpoint.port);
				} catch (Exception ee) {
					ee.printStackTrace();
					client.log (3, "" + ee.toString ());
				}

			} else if (client.state == 2) {
				// Body length 22 covers the 0x6002 attribute (4 + 16 key bytes) plus the bare type
				// 4 at 40..41, which has no length field: 20 + 22 = 42 bytes.
				System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);

				byte[] sendData = new byte[1500];

				System.arraycopy(ByteUtil.shortToBytes((short) 0x2001), 0,
						sendData, 0, 2);
				System.arraycopy(ByteUtil.shortToBytes((short) 22), 0,
						sendData, 2, 2);

				System.arraycopy(client.transactionId, 0, sendData, 4, 16);

				int attrType = 0x6002; // key +16
				System.arraycopy(ByteUtil.shortToBytes((short) attrType), 0,
						sendData, 20, 2);

				System.arraycopy(ByteUtil.shortToBytes((short) 18), 0,
						sendData, 22, 2);
				// sessionKey must encode to at least 16 bytes, since this copy sits outside the
				// try; only the first 16 are sent.
				System.arraycopy(client.sessionKey.getBytes(), 0, sendData, 24,
						16);

				attrType = 4;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType), 0,
						sendData, 40, 2);
				DatagramPacket pack = new DatagramPacket(sendData, 42);
				pack.setPort(client.stunEndpoint.port);

				pack.setAddress(client.serverAddress);

				try {
					client.socket.send(pack);
					count_time = 0;
					client.state |= 0x1000;

				} catch (Exception ee) {
					ee.printStackTrace();
					client.log (3, "" + ee.toString ());
				}

			} else if (client.state == 3) {
				System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);

				byte[] sendData = new byte[1500];

				System.arraycopy(ByteUtil.shortToBytes((short) 0x2001), 0,
						sendData, 0, 2);
				System.arraycopy(ByteUtil.shortToBytes((short) 30), 0,
						sendData, 2, 2);
				System.arraycopy(client.transactionId, 0, sendData, 4, 16);

				// Like step 2 but with 0x6003, then type 1 followed by the mapped port at 44 and
				// the 4-byte mapped address at 46; the body is 30 and the packet 50.
				int attrType = 0x6003;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType), 0,
						sendData, 20, 2);

				System.arraycopy(ByteUtil.shortToBytes((short) 26), 0,
						sendData, 22, 2);
				System.arraycopy(client.sessionKey.getBytes(), 0, sendData, 24,
						16);

				attrType = 4;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType), 0,
						sendData, 40, 2);

				attrType = 1;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType), 0,
						sendData, 42, 2);

				System.arraycopy(ByteUtil.shortToBytes(client.mappedEndpoint.port),
						0, sendData, 44, 2);

				System.arraycopy(ByteUtil.intToBytes(client.mappedEndpoint.address), 0,
						sendData, 46, 4);

				DatagramPacket pack = new DatagramPacket(sendData, 50);
				pack.setPort(client.stunEndpoint.port);

				pack.setAddress(client.serverAddress);

				try {
					client.socket.send(pack);
					count_time = 0;
					client.state |= 0x1000;

				} catch (Exception ee) {
					ee.printStackTrace();
					client.log (3, "" + ee.toString ());
				}

			} 
			else if (client.state == 19)
	        {
						System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);
	
						byte[] sendData = new byte[1500];
	
						System.arraycopy(ByteUtil.shortToBytes((short)0x2001), 0, sendData, 0, 2);
						System.arraycopy(ByteUtil.shortToBytes((short)36), 0, sendData, 2, 2);
						System.arraycopy(client.transactionId, 0, sendData, 4, 16);
	
						// 0x6005 carries the key, type 4, type 1, then the mapped port and address
						// twice (44..49 and 50..55); the body is 36 and the packet 56.
						int attrType = 0x6005;
						System.arraycopy(ByteUtil.shortToBytes((short)attrType), 0, sendData, 20, 2);
	
						System.arraycopy(ByteUtil.shortToBytes((short)32), 0, sendData, 22, 2);
						System.arraycopy(client.sessionKey.getBytes(), 0, sendData, 24, 16);
	
						attrType = 4;
						System.arraycopy(ByteUtil.shortToBytes((short)attrType), 0, sendData, 40, 2);
	
						attrType = 1;
						System.arraycopy(ByteUtil.shortToBytes((short)attrType), 0, sendData, 42, 2);
	
						System.arraycopy(ByteUtil.shortToBytes(client.mappedEndpoint.port), 0, sendData, 44, 2);
	
						System.arraycopy(ByteUtil.intToBytes(client.mappedEndpoint.address), 0, sendData, 46, 4);
	
						System.arraycopy(ByteUtil.shortToBytes(client.mappedEndpoint.port), 0, sendData, 50, 2);
	
						System.arraycopy(ByteUtil.intToBytes(client.mappedEndpoint.address), 0, sendData, 52, 4);
	
						
						
						DatagramPacket pack = new DatagramPacket(sendData, 56);
						pack.setPort(client.stunEndpoint.port);
	
						pack.setAddress(client.serverAddress);
	
						try {
							
							client.socket.send(pack);
							count_time = 0;
							client.state |= 0x1000;
	
						} catch (Exception ee) {
							ee.printStackTrace();
							client.log (3, "" + ee.toString ());
						}
						
	        }
			
			else if (client.state == 4) {
				System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);

				byte[] sendData = new byte[1500];
				System.arraycopy(ByteUtil.shortToBytes((short) 0x2001),
						0, sendData, 0, 2);
				System.arraycopy(
						ByteUtil.shortToBytes((short) 9), 0,
						sendData, 2, 2);
				System.arraycopy(client.transactionId, 0, sendData, 4,
						16);

				// A 0x7001 attribute with five fixed bytes goes straight to the peer. Masking with
				// 0xFFFF turns a negative short port into 0..65535.
				int attrType = 0x7001;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType),
						0, sendData, 20, 2);
				System.arraycopy(ByteUtil.shortToBytes((short) 5), 0,
						sendData, 22, 2);
				System.arraycopy ("hello".getBytes (), 0, sendData, 24, 5);
				
				DatagramPacket pack = new DatagramPacket(sendData, 29);
				pack.setPort(client.peerEndpoint.port & 0xFFFF);
				
				try {
					pack.setAddress(InetAddress.getByAddress(ByteUtil
							.intToBytes(client.peerEndpoint.address)));
					// reset runs and the step moves to 5 before the send, without the pending bit,
					// so step 5 is sent on the very next pass. A failed send here is not retried,
					// because the step is already 5.
					client.reset ();
					client.state = 5;
					client.socket.send(pack);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			} else if (client.state == 5||client.state == 21) {
	            System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);
	            
				byte[] sendData = new byte[1500];
				// Uses the player's camera password, or WebcamInfo's default secret when no player
				// is set.
				String password = client.player != null ? client.player.cameraPassword : new WebcamInfo().secret;
				// length is 11 fixed bytes of buf plus the password. For a 6-char password: length
				// 17, buf[3] = 13, body length 21 and a 41-byte packet.
				int length = (short) (password.length () + 11);
				System.arraycopy(ByteUtil.shortToBytes((short) 0x2001),
						0, sendData, 0, 2);
				System.arraycopy(
						ByteUtil.shortToBytes((short)(4 + length)), 0,
						sendData, 2, 2);
				System.arraycopy(client.transactionId, 0, sendData, 4,
						16);

				int attrType = 0x7008;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType),
						0, sendData, 20, 2);
				System.arraycopy(ByteUtil.shortToBytes((short) length), 0,
						sendData, 22, 2);
				byte[] buf = new byte[length];
				// buf holds fixed bytes at 0..2 and 4..9, length − 4 at 3, the password length at
				// 10, then each char cut to its low 8 bits. Chars above 0xFF lose their high bits,
				// and lengths over 255 wrap in byte 10.
				buf [0] = (byte)0xff;
				buf [1] = (byte)0x03;
				buf [2] = (byte)0x00;
				buf [3] = (byte)(length - 4);
				buf [4] = (byte)0x05;
				buf [5] = (byte)0x61;
				buf [6] = (byte)0x64;
				buf [7] = (byte)0x6d;
				buf [8] = (byte)0x69;
				buf [9] = (byte)0x6e;
				buf [10] = (byte)password.length ();
				for(int i = 0; i<password.length (); i++)
				{
					buf [11+i] = (byte)password.charAt (i);
				}
				System.arraycopy (buf, 0, sendData, 24, length);
				DatagramPacket pack = new DatagramPacket(sendData, length + 24);

				// Step 5 goes to the peer endpoint, step 21 to serverAddress at the relay port.
				// The peer address is converted in both cases but only used for 5.
				if(client.state == 5)
					pack.setPort(client.peerEndpoint.port & 0xFFFF);
				else if(client.state == 21)
					pack.setPort(client.relayEndpoint.port & 0xFFFF);
				try {
					InetAddress add = InetAddress.getByAddress(ByteUtil
							.intToBytes(client.peerEndpoint.address));
					if(client.state == 5) {
						pack.setAddress(add);
						Log.e("STUNClient", "p2p send:"+add +",port:"+client.peerEndpoint.port);
					}
					else if(client.state == 21) {
						pack.setAddress(client.serverAddress);
						Log.e("STUNClient", "relay send:"+client.serverAddress+",port:"+client.relayEndpoint.port);
					}
					else {
						Log.e("STUNClient", "auth send error");
					}
					client.socket.send(pack);
					count_time = 0;
					client.state |= 0x1000;
                  
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			} else if (client.state == 6||client.state == 22) {
	            // A 0x7008 attribute with five zero bytes (29 bytes in all) follows the same
	            // destination rule as steps 5 and 21, then sets the pending bit.
	            System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);
	            
				byte[] sendData = new byte[1500];
				System.arraycopy(ByteUtil.shortToBytes((short) 0x2001),
						0, sendData, 0, 2);
				System.arraycopy(
						ByteUtil.shortToBytes((short) 9), 0,
						sendData, 2, 2);
				System.arraycopy(client.transactionId, 0, sendData, 4,
						16);

				int attrType = 0x7008;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType),
						0, sendData, 20, 2);
				System.arraycopy(ByteUtil.shortToBytes((short) 5), 0,
						sendData, 22, 2);
				System.arraycopy (new byte [5], 0, sendData, 24, 5);

				DatagramPacket pack = new DatagramPacket(sendData, 29);
				if(client.state == 6)
					pack.setPort(client.peerEndpoint.port & 0xFFFF);
				else if(client.state == 22)
					pack.setPort(client.relayEndpoint.port & 0xFFFF);
				
				try {
					InetAddress add = InetAddress.getByAddress(ByteUtil
							.intToBytes(client.peerEndpoint.address));
					if(client.state == 6)
						pack.setAddress(add);
					else if(client.state == 22)
						pack.setAddress(client.serverAddress);
					client.socket.send(pack);
					count_time = 0;
					client.state |= 0x1000;
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			} else if (client.state == 7||client.state == 23) {
	            // When round is 1, one zero-body 0x7008 goes to the peer endpoint, for 23 as well
	            // as 7, before any queued data.
	            if(client.round == 1)
	            {
	            	client.round = 0;
	            	
	            	System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);
		            
					byte[] sendData = new byte[1500];
					System.arraycopy(ByteUtil.shortToBytes((short) 0x2001),
							0, sendData, 0, 2);
					System.arraycopy(
							ByteUtil.shortToBytes((short) 9), 0,
							sendData, 2, 2);
					System.arraycopy(client.transactionId, 0, sendData, 4,
							16);
	
					int attrType = 0x7008;
					System.arraycopy(ByteUtil.shortToBytes((short) attrType),
							0, sendData, 20, 2);
					System.arraycopy(ByteUtil.shortToBytes((short) 5), 0,
							sendData, 22, 2);
					System.arraycopy (new byte [5], 0, sendData, 24, 5);
	
					DatagramPacket pack = new DatagramPacket(sendData, 29);
					pack.setPort(client.peerEndpoint.port & 0xFFFF);
					
					try {
						InetAddress add = InetAddress.getByAddress(ByteUtil
								.intToBytes(client.peerEndpoint.address));
						pack.setAddress(add);
						client.socket.send(pack);
						count_time = 0;
						client.state |= 0x1000;
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					// the keep-alive is pending like a request; the queue is served once the state is back
					continue;
	            }
	            
	            // passesSinceSend paces the queue. After a send it is 0; the next pass raises it
	            // to 1 and sleeps 500 ms; the pass after reaches 2 and may send. Queued packets
	            // therefore go out at least one sleep apart.
	            client.passesSinceSend++;
	            if(client.passesSinceSend <2)
	            {
	            	try {
						Thread.sleep(500);
					} catch (Exception ecww) {
						ecww.printStackTrace();
					}
	            	continue;
	            }
	            if(client.packetQueue.size () >0)
	            {
	            	client.passesSinceSend = 0;
	            	byte[]msgt = client.packetQueue.get (0).data;
					int lent = msgt.length;
					// The head is removed only when it expects no reply (replyLength 0). Otherwise
					// it stays at the head and is resent on each paced pass until it leaves the
					// queue.
					if (client.packetQueue.get(0).replyLength == 0)
						client.packetQueue.remove(0);
	            	System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);
		            
					byte[] sendData = new byte[1500];
					// The queued bytes become the 0x7008 value, so the body is lent + 4 and the
					// packet lent + 24. No pending bit is set, so no timeout applies to these
					// sends.
					System.arraycopy(ByteUtil.shortToBytes((short) 0x2001),
							0, sendData, 0, 2);
					System.arraycopy(
							ByteUtil.shortToBytes((short)(lent + 4)), 0,
							sendData, 2, 2);
					System.arraycopy(client.transactionId, 0, sendData, 4,
							16);
	
					int attrType = 0x7008;
					System.arraycopy(ByteUtil.shortToBytes((short) attrType),
							0, sendData, 20, 2);
					System.arraycopy(ByteUtil.shortToBytes((short)lent), 0,
							sendData, 22, 2);
					System.arraycopy(msgt, 0, sendData, 24, lent);
	
					DatagramPacket pack = new DatagramPacket(sendData, lent + 24);
					if(client.state == 7)
						pack.setPort(client.peerEndpoint.port & 0xFFFF);
					else  if(client.state == 23)
						pack.setPort(client.relayEndpoint.port & 0xFFFF);	
					try {
						InetAddress add = InetAddress.getByAddress(ByteUtil
								.intToBytes(client.peerEndpoint.address));
						if(client.state == 7)
							pack.setAddress(add);
						else if(client.state == 23)
							pack.setAddress(client.serverAddress);
						client.socket.send(pack);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
	            }	
				else
				{
					// With an empty queue, idle 500 ms and look again.
					try {
						Thread.sleep(500);
					} catch (Exception ecww) {
						ecww.printStackTrace();
					}
				}
				
			} else if (client.state == 8||client.state == 24) {
	            // Sends a zero 0x7008 about every 300 ms, with no pending bit, for as long as the
	            // step stays 8 or 24.
	            System.arraycopy(client.sessionTransactionId, 0, client.transactionId, 0, 16);
	            
				byte[] sendData = new byte[1500];
				System.arraycopy(ByteUtil.shortToBytes((short) 0x2001),
						0, sendData, 0, 2);
				System.arraycopy(
						ByteUtil.shortToBytes((short) 9), 0,
						sendData, 2, 2);
				System.arraycopy(client.transactionId, 0, sendData, 4,
						16);

				int attrType = 0x7008;
				System.arraycopy(ByteUtil.shortToBytes((short) attrType),
						0, sendData, 20, 2);
				System.arraycopy(ByteUtil.shortToBytes((short) 5), 0,
						sendData, 22, 2);
				System.arraycopy (new byte [5], 0, sendData, 24, 5);

				DatagramPacket pack = new DatagramPacket(sendData, 29);
				if(client.state == 8)
					pack.setPort(client.peerEndpoint.port & 0xFFFF);
				else if(client.state == 24)
					pack.setPort(client.relayEndpoint.port & 0xFFFF);
				
				try {
					InetAddress add = InetAddress.getByAddress(ByteUtil
							.intToBytes(client.peerEndpoint.address));
					if(client.state == 8)
						pack.setAddress(add);
					else if(client.state == 24)
						pack.setAddress(client.serverAddress);
					client.socket.send(pack);
					Thread.sleep(300);
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			} else {
				
				// Any step without a branch, 0 included, just idles 500 ms per pass.
				try {
					Thread.sleep(500);
				} catch (Exception ecww) {
					ecww.printStackTrace();
				}
			}

		}

	}
}
