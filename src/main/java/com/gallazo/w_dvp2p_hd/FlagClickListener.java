/*
 * Sets player.videoView.recordRequested to true on each tap and never clears it itself.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class FlagClickListener implements View.OnClickListener {
	
	final Socket_Player player;
	
	FlagClickListener(Socket_Player player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		player.videoView.recordRequested = true;
		
	}
}
