/*
 * Handles taps on the record button. When every check passes, it picks 0x3052 or 0x3152 from
 * player.recordingStatus. It stores that in player.currentCommand, puts the low 12 bits in
 * player.commandParam and sends both through player.dispatcher. A failed check only shows a toast
 * and sends nothing.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class CaptureClickListener implements View.OnClickListener {
	
	final Socket_Player player;
	
	CaptureClickListener(Socket_Player player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		// Requires rootGranted to be true and the player to be idle (0xc0), then checks the SD card
		// flags in order.
		if (!player.rootGranted) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_rootfail), Toast.LENGTH_LONG).show();
		} else if (player.currentCommand == 0xc0) {	
			if (player.sdCardUnavailable) {	
				Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
			} else if (player.sdCardFull) {	
				Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_sdfull), Toast.LENGTH_LONG).show();
			} else if (player.snapping) {	
				Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_snapping), Toast.LENGTH_LONG).show();
			} else {	
				if (player.recordingStatus) {
					player.currentCommand = 0x3052;
				} else {
					player.currentCommand = 0x3152;
				}
					
				// Masking keeps the low 12 bits: 0x3052 gives 0x052 (82) and 0x3152 gives 0x152
				// (338).
				player.commandParam = player.currentCommand & 0xfff;
	    		player.dispatcher.send();
			}
		} else {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_btnbusy), Toast.LENGTH_SHORT).show();
		}
		
	}
}
