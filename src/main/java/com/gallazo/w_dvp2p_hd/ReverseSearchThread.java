/*
 * Sends the same UDP probe once for each local address the owner counts, posts each parsed reply
 * as event 21, and posts event 37 when the pass ends. Each round reads networkHelper for the
 * broadcast target, binds local port 5060, sends, and tries up to two receives before closing the
 * socket. owner.searchState is checked between steps, so a nonzero value stops the work early. The
 * thread sets searchState to 1 itself after one pass, so the outer loop runs once per start. Every
 * exception is swallowed without logging.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ReverseSearchThread extends Thread {
	final SearchController owner;
	private DatagramSocket socket;
	private String message;

	public ReverseSearchThread(SearchController parent, String message) {
		owner = parent;
		this.message = message;
	}

	@Override
	public void run() {
		DatagramPacket packet = null;
		String broadcastAddress = null;

		while (owner.searchState == 0) {
			// Only the number of addresses is used. Every round sends to the same broadcast
			// address, so the count only decides how many rounds there are.
			int nAdrCount = owner.collectLocalAddresses();

			Log.e("SearchSocket", "nAdrCount:" + nAdrCount);
			// Decrementing first turns a count of 3 into rounds at 2, 1 and 0, which is three
			// rounds. A count of 0 skips straight to event 37.
			nAdrCount--;
			while (nAdrCount >= 0) {
				if (owner.searchState != 0)
					break;

				try {
					owner.networkHelper.refreshConnectionInfo();
					if (owner.networkHelper.isWifiApEnabled()) {
						broadcastAddress = System.getProperty("camera.broadcast", "192.168.43.255");
					} else if ((owner.networkHelper.getConnectedSsid() != null)
							&& (owner.networkHelper.getIpAddress() != 0)) {
						int broadcastIp = owner.networkHelper.getIpAddress()
								| (0xFFFFFFFF ^ owner.networkHelper
										.getNetmask());

						broadcastAddress = System.getProperty("camera.broadcast", (broadcastIp & 0xFF) + "."
								+ (0xFF & broadcastIp >> 8) + "." + (0xFF & broadcastIp >> 16) + "."
								+ (0xFF & broadcastIp >> 24));
					} else {
						// Unlike the broadcast search, the limited broadcast address is used here
						// only when there is neither a hotspot nor a connected network.
						broadcastAddress = System.getProperty("camera.broadcast", "255.255.255.255");
					}
					socket = new DatagramSocket(5060);
					socket.setSoTimeout(1000);

					packet = new DatagramPacket(
							SearchController.searchBuffer, 40);
					byte[] bytes = message.getBytes();
					packet.setData(bytes);
					packet.setLength(bytes.length);
					packet.setPort(Integer.parseInt(System.getProperty("camera.discovery.port", "5060")));
					InetAddress address = InetAddress
							.getByName(broadcastAddress);
					Log.i("SearchSocket", "back:" + broadcastAddress);
					packet.setAddress(address);
				} catch (Exception e) {

				}
				try {
					socket.send(packet);
					sleep(100L);
				} catch (Exception e) {

				}

				int replies = 2;
				while ((replies > 0) && (owner.searchState == 0)) {
					replies--;
					owner.responseReceived = false;
					try {
						byte[] buf = new byte[1024];
						DatagramPacket response = new DatagramPacket(
								buf, 1024);
						socket.receive(response);

						// Dumps the raw reply in hex; the dump is written only when the owner's
						// debugEnabled is set.
						owner.logHexDump(buf, response.getLength());

						WebcamInfo info = new WebcamInfo();

						if (response.getLength() >= 74) {
							info.setPort(owner.readUint16(buf, 4));
							info
									.setMediaPort(owner.readUint16(buf, 6));
							byte[] ip = new byte[64];
							System.arraycopy(buf, 8, ip, 0, 64);
							int nIpLength = 0;
							for (nIpLength = 0; nIpLength < 64; nIpLength++) {
								if (ip[nIpLength] == 0) {
									break;
								}
							}
							// no terminator found: the address is left empty
							if (nIpLength >= 64) {
								nIpLength = 0;
							}
							info.setIp(new String(ip, 0, nIpLength));
							info.setStreamType(buf[72]);
							info.setMode(buf[74]);
							owner.responseReceived = true;
						}

						if (response.getLength() >= 88) {
							byte[] uid = new byte[10];
							System.arraycopy(buf, 76, uid, 0, 10);
							info.setUid(new String(uid));
							owner.responseReceived = true;
						}

						if (response.getLength() >= 108) {
							byte[] remark = new byte[20];
							System.arraycopy(buf, 87, remark, 0, 20);
							info.setRemark(new String(remark));
							owner.responseReceived = true;
						}

						// Replies under 74 bytes are skipped at once, with no log and no pause.
						if (!owner.responseReceived)
							continue;
						owner.log(3,
								"back search:" + info.remark);

						info.ip = owner.skipToDigits(response
								.getAddress().toString());
						owner.postEventWithData(21, info);
					} catch (Exception e) {
					}
				}

				try {
					socket.close();
				} catch (Exception e) {
				}
				nAdrCount--;
			}

			try {
				sleep(50L);
			} catch (Exception e) {
			}
			owner.postEvent(37);
			// Setting searchState to 1 ends the outer while, and startReverseSearch sets it back
			// to 0 before the next run.
			owner.searchState = 1;
		}
	}

}
