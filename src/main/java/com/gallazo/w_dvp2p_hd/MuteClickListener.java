package com.gallazo.w_dvp2p_hd;

import android.view.View;

class MuteClickListener implements View.OnClickListener {
	
	final Socket_Player player;
	
	MuteClickListener(Socket_Player player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		// Any audioOn value other than 0 switches back to 0.
		if (player.audioOn == 0) {	// 开启
			player.audioOn = 1;
			player.muteButton.setImageResource(R.drawable.btn_volumn);
		} else {	//关闭
			player.audioOn = 0;
			player.muteButton.setImageResource(R.drawable.btn_mute_on);
		}
		
	}

}
