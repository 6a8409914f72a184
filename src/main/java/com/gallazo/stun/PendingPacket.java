package com.gallazo.stun;

public class PendingPacket {
	final StunClient owner;
	byte data[];
	/**
	 * Holds the third constructor argument, and enqueuePacket passes its type here.
	 */
	int length;
	
	public PendingPacket(StunClient owner,byte[] data, int length) {
		this.owner=owner;
		this.data = data;
		this.length = length;
	}
}
