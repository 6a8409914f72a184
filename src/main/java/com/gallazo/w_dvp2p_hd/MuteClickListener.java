package com.gallazo.w_dvp2p_hd;

import android.view.View;

class MuteClickListener implements View.OnClickListener {
	
	final Socket_Player player;
	
	MuteClickListener(Socket_Player player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		// Any channel value other than 0 switches back to 0.
		if (player.channel == 0) {	// 开启
			player.channel = 1;
			player.muteButton.setImageResource(R.drawable.btn_volumn);
		} else {	//关闭
			player.channel = 0;
			player.muteButton.setImageResource(R.drawable.btn_mute_on);
		}
		
	}

}
