package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class RecordClickListener implements View.OnClickListener {
	final Socket_Player player;
	
	RecordClickListener(Socket_Player player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		// Checks run in order: muted, then recording, then the flag set after a burst shot, then a
		// missing SD card. currentCommand is not checked. Only when all pass does cmdSequence
		// become 1 and the snap thread start.
		if (!player.muted) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_rootfail), Toast.LENGTH_LONG).show();
		} else if (player.recordingStatus) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_recbusy), Toast.LENGTH_LONG).show();
		} else if (player.sdCardError) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_snapping), Toast.LENGTH_LONG).show();
		} else if (player.sdCardUnavailable) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
		} else {	
			player.cmdSequence = 1;
			new Thread(player.snapRunnable).start();
		}
		
	}
}
