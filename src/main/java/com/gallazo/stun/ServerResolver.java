/*
 * Resolves the host named by the stun.host system property into the owner's resolvedAddress; on
 * failure the field stays as it was.
 */
package com.gallazo.stun;

import java.net.InetAddress;

class ServerResolver implements Runnable {
	final StunClient owner;
	
	ServerResolver(StunClient stunClient) {
		owner=stunClient;
	}

	public void run() {
		try {
			owner.resolvedAddress = InetAddress.getByName(System.getProperty("stun.host", "relay-server.example"));
			owner.log(2,"" + owner.resolvedAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
