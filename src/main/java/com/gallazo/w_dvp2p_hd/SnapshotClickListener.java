/*
 * Handles taps on the snapshot button while player.currentCommand is idle. After the SD card and
 * snapping checks, it sends the chosen command through player.dispatcher with its low 12 bits as
 * player.commandParam; otherwise it shows a toast. Unlike the record button, it does not check
 * rootGranted. MessageHandler2 shows the snapshot toast for 0x3051 in message 247.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class SnapshotClickListener implements View.OnClickListener {
	
	final Socket_Player player;
	
	SnapshotClickListener(Socket_Player player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		if (player.currentCommand == 0xc0) {	//当前无命令执行
			if (player.sdCardUnavailable) {	
				Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
			} else if (player.sdCardFull) {	
				Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_sdfull), Toast.LENGTH_LONG).show();
			} else if (player.snapping) {	
				Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_snapping), Toast.LENGTH_LONG).show();
			} else {
				// Only burstCount 1 selects 0x3051. Otherwise the idle value 0xc0 itself is sent.
				if (player.burstCount == 1)
					player.currentCommand = 0x3051;
				
				// For 0x3051 this gives 0x051 (81).
				player.commandParam = player.currentCommand & 0xfff;
	    		player.dispatcher.send();
			}
		} else {	//当前有命令执行
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_btnbusy), Toast.LENGTH_SHORT).show();
		}
		
	}
}
