/*
 * Tears down the shared static connection on a worker thread. It sets curStep to 192, then closes
 * and nulls the output stream, input stream and socket in that order, so later code can test each
 * for null.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

class SocketCloser implements Runnable {

	final RTSP_AV_Playback playback;

	SocketCloser(RTSP_AV_Playback playback) {
		this.playback = playback;
	}

	public void run() {
		Log.d(playback.tag,"closeSocket");
		try {
			playback.curStep = 192;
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
