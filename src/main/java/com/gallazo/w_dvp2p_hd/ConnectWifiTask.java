/*
 * Sends one 80-byte frame with the target network's SSID and password over a new socket to the
 * Wi-Fi gateway, then closes it. Any failure is only printed, and connectState is left unchanged.
 */
package com.gallazo.w_dvp2p_hd;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Runs once the phone is on the camera's hotspot: hands the camera the network chosen in the
 * manage dialog (FF12 on its command port 5566), then sets connectState 3, which ends
 * WaitConnection.
 */
class ConnectWifiTask implements Runnable {
	final List1 list;

	ConnectWifiTask(List1 list) {
		this.list = list;
	}

	public void run() {
		try {
			list.wifiAdmin.refreshConnectionInfo();
			Socket socket = new Socket(list.wifiAdmin.getGatewayAddress(), 5566);
			// 80-byte frame: SSID at 4..35, password at 36..69, then 0xFE and '0'
			byte[] frame = new byte[80];
			// The header is 0xFF, 0x12, then 76 as a big-endian length in bytes 2 and 3, which is
			// the 76 bytes after the 4-byte header.
			frame[0] = -1;
			frame[1] = 18;
			frame[3] = 76;
			byte[] ssid = MainSlide.M_APSSID.getBytes();
			byte[] password = list.wifiAdmin.mPassword.getBytes();
			// At most 32 bytes of each value are copied. Longer values are cut, and shorter ones
			// leave zero padding.
			System.arraycopy(ssid, 0, frame, 4, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, frame, 36, Math.min(password.length, 32));
			frame[70] = -2;
			frame[71] = 48;
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
			socket.close();
			list.connectState = 3;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
