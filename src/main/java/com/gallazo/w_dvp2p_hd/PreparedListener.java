/*
 * Starts player.mediaPlayer as soon as it reports prepared, rather than using the mp argument.
 */
package com.gallazo.w_dvp2p_hd;

import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final Media_Player player;
	PreparedListener(Media_Player player) {
		this.player = player;
	}

	public void onPrepared(MediaPlayer mp) { 
    	player.mediaPlayer.start(); 
	}
}
