/*
 * Toggles player.captureMode between 1 and 2 on each tap, sets the matching button image and calls
 * updateWhiteBalanceIcon. While recording or snapping, a tap only shows a toast. MessageHandler2
 * also resets captureMode to 1 when a 244 reply finds recording on in mode 2.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class ModeSwitchClickListener implements View.OnClickListener {

	final Socket_Player player;
	
	ModeSwitchClickListener(Socket_Player player) {
		this.player = player;
	}
	
	@Override
	public void onClick(View v) {
		if (player.recordingStatus) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_modeswitchfail1), Toast.LENGTH_SHORT).show();
		} else if (player.snapping) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_modeswitchfail2), Toast.LENGTH_SHORT).show();
		} else {	
			if (player.captureMode == 1) {	//目前为video模式
				player.captureMode = 2;
				player.modeButton.setImageResource(R.drawable.mode_camera);
			} else {	//目前为camera模式
				player.captureMode = 1;
				player.modeButton.setImageResource(R.drawable.mode_video);
			}	
			player.updateWhiteBalanceIcon();
		}
	}

}
