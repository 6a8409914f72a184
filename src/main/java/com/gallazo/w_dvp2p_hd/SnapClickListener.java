/*
 * Handles the snapshot button, acting only while curStep is 192 or 194. It refuses with a toast
 * when there is no SD card, the card is full, a snapshot is in progress or recording is on,
 * checked in that order. Otherwise it sets curStep to 195 and runs transferRunnable on a new
 * thread.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

class SnapClickListener implements View.OnClickListener{

	final RTSP_AV_Playback playback;
	
	SnapClickListener(RTSP_AV_Playback playback){
		this.playback = playback;
	}
	
	public void onClick(View v) {
		Log.d(playback.tag,"Snap has to be clicked");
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
			} else if (playback.recording) {
				Toast.makeText(playback.getApplicationContext(),
						"TF Card busy now", Toast.LENGTH_LONG).show();
			} else {
				playback.curStep = 195;
				new Thread(playback.transferRunnable).start();
			}
		}
	}
}
