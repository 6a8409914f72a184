/*
 * Outside debug mode, each tap sends 0x30A0 with parameter 0xa0, which is the low 12 bits of
 * 0x30A0. When message 509 arrives with currentCommand still 0x30A0, MessageHandler2 shows an
 * AboutDialog and sets currentCommand to 0xc0. In debug mode, a tap only toggles the view's
 * bufferLevel.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class ScaleClickListener implements View.OnClickListener {
	
	final Socket_Player player;
	
	ScaleClickListener(Socket_Player player) {
		this.player =player;
	}
	
	@Override
	public void onClick(View v) {
		// In debugMode, bufferLevel toggles between 0 and 1 only at displayHeight 360. Other
		// heights or scale values do nothing.
		if (player.debugMode) {
			if (player.videoView.defaultHeight == 360) {
				if (player.videoView.bufferLevel == 0) {
					player.videoView.bufferLevel = 1;
					Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_scaleon), Toast.LENGTH_SHORT).show();
				} else if (player.videoView.bufferLevel == 1) {
					player.videoView.bufferLevel = 0;
					Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_scaleoff), Toast.LENGTH_SHORT).show();
				}
			}
				
		} else {
			player.currentCommand = 0x30A0;
			player.commandParam = 0xa0;
    		player.dispatcher.send();
		}
	}

}
