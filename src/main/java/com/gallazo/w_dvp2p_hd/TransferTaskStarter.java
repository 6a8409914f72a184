/*
 * Each runStep call starts a new SendRecvCommandThread, which reaches the playback through this
 * object. synchronized covers only the thread start, not the exchange that follows.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

public class TransferTaskStarter {

	final RTSP_AV_Playback playback;
	
	public TransferTaskStarter(RTSP_AV_Playback playback){
		this.playback = playback;
	}
	
	public synchronized void runStep() {
		Log.d(playback.tag,"transferTask");
		new SendRecvCommandThread(this).start();
	}
	
}
