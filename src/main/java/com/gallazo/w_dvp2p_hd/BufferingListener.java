/*
 * Starts player.mediaPlayer whenever a buffering update reports 100 percent; lower percentages do
 * nothing.
 */
package com.gallazo.w_dvp2p_hd;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener { 
	final Media_Player player;
	BufferingListener(Media_Player player) {
		this.player = player;
	}
 
public void onBufferingUpdate(MediaPlayer mp, int percent) {

	if (percent == 100){
    	player.mediaPlayer.start(); 
	}
      } 
}
