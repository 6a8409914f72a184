package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

/**
 * Handles the record button. The click only changes the status and starts a worker thread; the
 * reply from the device is handled elsewhere.
 */
class RecordClickListener implements View.OnClickListener{

	final RTSP_AV_Playback playback;
	
	RecordClickListener(RTSP_AV_Playback playback){
		this.playback = playback;
	}
	
	public void onClick(View v) {
		// Only statuses 192 and 194 accept a click; in any other status the click does nothing.
		if (playback.webcamStatus == 192 
				|| playback.webcamStatus == 194) {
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
					playback.webcamStatus = 197;
				} else {
					playback.webcamStatus = 196;
				}
				new Thread(playback.transferRunnable).start();
				// The menus are hidden only when a request was actually sent, not when a toast was
				// shown.
				playback.menuLayout.setVisibility(View.INVISIBLE);
				playback.menuView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
