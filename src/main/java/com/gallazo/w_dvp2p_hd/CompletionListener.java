/*
 * Rewinds the finished MediaPlayer to position 0 when playback completes; no start call is made
 * here.
 */
package com.gallazo.w_dvp2p_hd;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final MipcaActivityCapture activity;
	CompletionListener(MipcaActivityCapture mipcaActivityCapture) {
		this.activity = mipcaActivityCapture;
	}
 
   public void onCompletion(MediaPlayer mp) { 
    	mp.seekTo(0);
	}
}
