/*
 * Asks the device over the shared static socket streams whether this connection has root rights,
 * and reports the answer to the playback's handler. Message 248 means the reply matched, and 249
 * means it did not.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;
import android.util.Log;

class RootRightChecker implements Runnable {

	final RTSP_AV_Playback playback;
	
	RootRightChecker(RTSP_AV_Playback playback){
		this.playback = playback;
	}
	
	public void run() {
		// Ask the device whether this connection has root rights
		Log.d(playback.tag,"GetRootRight");
		try {
			byte[] bufSend = new byte[4];
			// The reply is read as exactly five bytes. readFully blocks until all five arrive and
			// throws if the stream ends first; the catch only prints that, so no message is sent.
			byte[] bufRecv = new byte[5];
			bufSend[0] = -1; 
			bufSend[1] = 7; 
			bufSend[2] = 0; 
			bufSend[3] = 0; 
			RTSP_AV_Playback.outputStream.write(bufSend);
			RTSP_AV_Playback.outputStream.flush();
			RTSP_AV_Playback.inputStream.readFully(bufRecv);
			// Both bytes must match. Any other reply counts as no root right.
			if ((bufRecv[1] == 7) && (bufRecv[4] == 48)) {
				Log.i(playback.tag, "0x7, 0x30, hasRootRight");
				Message message = new Message();
				message.what = 248;
				playback.handler.sendMessage(message);
			} else {
				Log.i(playback.tag, "0x7, 0x31, noRootRight");
				Message message = new Message();
				message.what = 249;
				playback.handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
