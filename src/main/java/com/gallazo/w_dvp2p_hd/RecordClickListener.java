package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

/**
 * Handles the record button. The click only changes the status and starts a worker thread; the
 * reply from the device is handled elsewhere.
 * Built by Socket_Player, it is the album button instead (onAlbumClick).
 */
class RecordClickListener implements View.OnClickListener{

	final RTSP_AV_Playback playback;
	final Socket_Player player;
	
	RecordClickListener(RTSP_AV_Playback playback){
		this.playback = playback;
		this.player = null;
	}
	
	RecordClickListener(Socket_Player player) {
		this.player = player;
		this.playback = null;
	}

	public void onClick(View v) {
		if (player != null) {
			onAlbumClick();
			return;
		}
		// Only statuses 192 and 194 accept a click; in any other status the click does nothing.
		if (playback.curStep == 192 
				|| playback.curStep == 194) {
			if (playback.noSdCard) {
				Toast.makeText(playback.getApplicationContext(),
						"NO TF Card", Toast.LENGTH_LONG).show();
			} else if (playback.noSpace) {
				Toast.makeText(playback.getApplicationContext(),
						"TF Card Full", Toast.LENGTH_LONG).show();
			} else if (playback.snapping) {
				Toast.makeText(playback.getApplicationContext(),
						"Snapping,TF card busy now", Toast.LENGTH_LONG)
						.show();
			} else {
				// The flag picks the request: 197 while recording, 196 otherwise. It must be set
				// before the thread below starts.
				if (playback.recording) {
					playback.curStep = 197;
				} else {
					playback.curStep = 196;
				}
				new Thread(playback.transferRunnable).start();
				// The menus are hidden only when a request was actually sent, not when a toast was
				// shown.
				playback.menuLayout.setVisibility(View.INVISIBLE);
				playback.menuView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void onAlbumClick() {
		// Checks run in order: rootGranted, then recording, then snapping, then a missing SD card.
		// currentCommand is not checked. Only when all pass does albumRequested become 1 and the
		// close thread start.
		if (!player.rootGranted) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_rootfail), Toast.LENGTH_LONG).show();
		} else if (player.recordingStatus) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_recbusy), Toast.LENGTH_LONG).show();
		} else if (player.snapping) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_snapping), Toast.LENGTH_LONG).show();
		} else if (player.sdCardUnavailable) {	
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
		} else {	
			player.albumRequested = 1;
			new Thread(player.closeRunnable).start();
		}
		
	}
}
