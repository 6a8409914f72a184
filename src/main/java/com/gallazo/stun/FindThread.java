/*
 * Asks the server whether each queued id is online, one UDP exchange per id. run resolves
 * serverHost in mode 1 or reuses resolvedAddress otherwise, replaces the owner's socket with one
 * bound to findPort, then sends each id with a fresh random transaction id and reads one reply. A
 * 50-byte reply with a matching transaction id is scanned for attribute type 24834 of length 26,
 * and its status posts message 24834 for online or 24578 otherwise. When the ids run out, or on an
 * error other than a mode-1 timeout, the handler gets 24579; a mode-1 timeout sends 24580 instead.
 */
package com.gallazo.stun;

import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Random;

class FindThread extends Thread {
	final StunClient owner;
	private boolean running = false;
	private int mode = 1;// 1: resolve serverHost, otherwise use the resolved address

	
	public FindThread(StunClient owner,int mode) {
		this.owner = owner;
		this.mode = mode;
	}

	public void requestStop() {
		running = false;
	}

	public void run() {
		try {
			byte[] dataReceived = new byte[1500];
			// Narrowed to a short here; the & 0xFFFF when the socket is made turns it back into an
			// unsigned port, so 8989 stays 8989.
			owner.localEndpoint.port = (short) owner.findPort;

			if (this.mode == 1) {
				owner.serverAddress = InetAddress.getByName(owner.serverHost);
			} else {
				owner.serverAddress = owner.resolvedAddress;
			}
			
			owner.stunEndpoint.address = owner.addressToInt(owner.serverAddress);
			owner.relayEndpoint.address = owner.addressToInt(owner.serverAddress);
			owner.stunEndpoint.port = 3478;

			// Any socket already on the owner, such as one from openSocket or an earlier search,
			// is closed and replaced.
			if (owner.socket != null) {
				owner.socket.close();

				owner.socket = null;
			}
			owner.socket = new DatagramSocket(owner.localEndpoint.port & 0xFFFF);
			owner.socket.setSoTimeout(3000);

			owner.state = 1;
			
			running = true;
			while (running&&owner.idList.size()>0) {
				final String k = (String)owner.idList.remove(0);
				final String key;
				// A 20-character id keeps only its 16 middle characters, as the StunClient
				// constructor does with a session key, so "XX0123456789ABCDEFYY" becomes
				// "0123456789ABCDEF".
				if (k.length() == 20) {
					key = k.substring(2, 18);
				} else {
					key = k;
				}
				Random random = new SecureRandom();
				// Four random ints fill the 16-byte transaction id, each written low byte first.
				for (int i = 0; i < 16;) {
					int r = random.nextInt();
					owner.transactionId[i + 0] = (byte) ((r >> 0) & 0xff);
					owner.transactionId[i + 1] = (byte) ((r >> 8) & 0xff);
					owner.transactionId[i + 2] = (byte) ((r >> 16) & 0xff);
					owner.transactionId[i + 3] = (byte) ((r >> 24) & 0xff);
					i += 4;
				}
				byte[] dataTosend = new byte[1500];//maxMsgLength
				//stun head
				System.arraycopy(ByteUtil.shortToBytes((short) 8193), 0, dataTosend, 0, 2);
				// The length 22 counts the bytes after this 20-byte header: a 4-byte attribute
				// head, 16 key bytes and a 2-byte value, 42 bytes in all.
				System.arraycopy(ByteUtil.shortToBytes((short) 22), 0, dataTosend, 2, 2);
				System.arraycopy(owner.transactionId, 0, dataTosend, 4, 16);
				//rad request
				System.arraycopy(ByteUtil.shortToBytes((short) 24578), 0, dataTosend, 20, 2);
				System.arraycopy(ByteUtil.shortToBytes((short)18), 0, dataTosend, 22, 2);
				// key.getBytes() must give at least 16 bytes, or arraycopy throws and the search
				// ends in the general catch.
				System.arraycopy(key.getBytes(), 0, dataTosend, 24, 16);
				System.arraycopy(ByteUtil.shortToBytes((short) 4), 0, dataTosend, 40, 2);
				
				DatagramPacket datagram = new DatagramPacket(dataTosend, 42);
				datagram.setPort(owner.stunEndpoint.port);
				datagram.setAddress(owner.serverAddress);

				owner.socket.send(datagram);
							
				
				Thread.sleep(100);
				
				DatagramPacket recvDatagram = new DatagramPacket(
						dataReceived, dataReceived.length);
				// receive waits at most 3 seconds; a timeout leaves the loop through the
				// SocketTimeoutException handler, so the remaining ids are not asked about.
				owner.socket.receive(recvDatagram);
				// A reply of any length other than 50 is skipped and the next id is tried.
				if (recvDatagram.getLength()!=50) {
	        		continue;
				}
        		// A reply carrying another transaction id ends the thread at once, with no 24579
        		// message.
        		if(owner.compareIds(owner.transactionId,0,dataReceived,4)!=0){
            		return;
        		}           		
        		//attributes
        		short aLen = 0;
        		short aType = 0;
        		int index = 20;
        		// Attributes are read from byte 20 as type, length and value, each step advancing
        		// by 4 plus the length.
        		while(index<recvDatagram.getLength()){
        			aType = ByteUtil.readShort(dataReceived, index);
    				aLen = ByteUtil.readShort(dataReceived, index+2);
    				if(aType == 24834&&aLen==26){
    					// The status short follows the 4-byte attribute head, 16 key bytes and 2
    					// more bytes, so it sits at index+22.
    					short online = ByteUtil.readShort(dataReceived, index+4+16+2);
    					if(online==1){
    						owner.log(2,key+" online");
    						Message msg=new Message();  
        					msg.obj=key; 
        					msg.what = 24834;
        					owner.handler.sendMessage(msg);
    					}else{
    						owner.log(2,key+" offffffline");
    						Message msg=new Message();  
        					msg.obj=key; 
        					msg.what = 24578;
        					owner.handler.sendMessage(msg);
    					}				
        			}		
        			index += (4 + aLen);
        		}
			}
		} catch (SocketTimeoutException e) {
			owner.log(2,"stunfind timeout");
			// Only mode 1 treats a timeout as final and skips the 24579 message; other modes fall
			// through to it.
			if(this.mode==1){
				Message msg=new Message();  
				msg.what = 24580;
				owner.handler.sendMessage(msg);
				return;//如果是服务器给定IP，失败则退出
			}
		} catch (Exception e) {
			e.printStackTrace();
			owner.log(2,"stun find error:");
		}
		running = false;
		
		//sendMessage
		Message msg=new Message();  
		msg.what = 24579;
		owner.handler.sendMessage(msg); 		
	}
}
