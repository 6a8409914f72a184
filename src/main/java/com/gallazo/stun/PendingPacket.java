package com.gallazo.stun;

public class PendingPacket {
	final StunClient owner;
	byte data[];
	/**
	 * The least length of the reply that settles this packet; 0 sends it once without waiting for one.
	 */
	int replyLength;
	
	public PendingPacket(StunClient owner,byte[] data, int replyLength) {
		this.owner=owner;
		this.data = data;
		this.replyLength = replyLength;
	}
}
