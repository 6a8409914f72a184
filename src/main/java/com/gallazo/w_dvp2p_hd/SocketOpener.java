/*
 * Opens a new connection to the playback's host and port on a worker thread. It first closes and
 * clears any existing streams and socket, then fills the static socket and its data stream
 * wrappers. Success posts 240 to the handler and any failure posts 239, so the UI thread hears the
 * outcome either way.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketOpener implements Runnable {

	final RTSP_AV_Playback playback;
	
	SocketOpener(RTSP_AV_Playback playback){
		this.playback = playback;
	}
	
	public void run() {
		Log.d(playback.tag,"openSocket");
		try {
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
			// The connect waits at most 5000 ms. A timeout or a refused connection lands in the
			// catch and posts 239.
			RTSP_AV_Playback.socket.connect(new InetSocketAddress(playback.host, playback.port), 5000);
			// open output stream
			Log.d(playback.tag,"socket output stream");
			// The streams are assigned only after connect returns. On failure they stay null while
			// the socket field holds the unconnected socket.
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
			Message message = new Message();
			message.what = 239;
			playback.handler.sendMessage(message);
			e.printStackTrace();
		}
	}
	
}
