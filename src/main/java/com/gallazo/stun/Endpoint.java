/*
 * Pairs an int-packed IPv4 address with a port for one client.
 */
package com.gallazo.stun;

public class Endpoint {
	final StunClient owner;
	int address;
	short port;
	
	public Endpoint(StunClient owner) {
		this.owner=owner;
	}
}
