/*
 * Does the same close-then-reconnect as SocketOpener, but first sets curStep to 192. On failure it
 * only prints the stack trace and posts nothing, so the handler hears only of success (240).
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketResetter implements Runnable {

	final RTSP_AV_Playback playback;
	
	SocketResetter(RTSP_AV_Playback playback){
		this.playback = playback;
	}
	
	public void run() {
		Log.d(playback.tag,"resetSocket");
		try {
			// Setting curStep to 192 before reconnecting puts both click listeners back in a state
			// where they accept clicks.
			playback.curStep = 192;

			// close old socket
			if (RTSP_AV_Playback.outputStream != null) {
				RTSP_AV_Playback.outputStream.close();
				RTSP_AV_Playback.outputStream = null;
			}

			if (RTSP_AV_Playback.inputStream != null) {
				RTSP_AV_Playback.inputStream.close();
				RTSP_AV_Playback.inputStream = null;
			}

			if (RTSP_AV_Playback.socket != null) {
				RTSP_AV_Playback.socket.close();
				RTSP_AV_Playback.socket = null;
			}
			// connect to server
			Log.d(playback.tag,"o1");
			RTSP_AV_Playback.socket = new Socket();
			Log.d(playback.tag,"o2");
			// Blocks for at most 5000 ms. If the connect fails, the socket field keeps the
			// unconnected socket, both stream fields stay null, and no message is posted.
			RTSP_AV_Playback.socket.connect(new InetSocketAddress(playback.host, playback.port),
					5000);
			// open output stream
			Log.d(playback.tag,"socket output stream");
			RTSP_AV_Playback.outputStream = new DataOutputStream(
					RTSP_AV_Playback.socket.getOutputStream());

			// open input stream
			Log.d(playback.tag,"socket input steam");
			RTSP_AV_Playback.inputStream = new DataInputStream(RTSP_AV_Playback.socket.getInputStream());

			Log.d(playback.tag,"socket connection is done!");
			Message message = new Message();
			message.what = 240;
			playback.handler.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
