/*
 * On each timer tick, asks the playback for a status update by calling requestStatus(0).
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

import java.util.TimerTask;

class StatusTimerTask extends TimerTask {

	final RTSP_AV_Playback playback;
	
	StatusTimerTask(RTSP_AV_Playback playback){
		this.playback = playback;
	}
	
	public void run() 
	{
		Log.i("Timer in", "Timer in");
		playback.requestStatus(0);
	}
		
}
