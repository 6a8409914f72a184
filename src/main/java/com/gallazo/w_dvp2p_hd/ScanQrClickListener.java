/*
 * Opens MipcaActivityCapture with CLEAR_TOP and request code 1, so the scanned result comes back
 * to EditUrlActivity's onActivityResult under that code.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Intent;
import android.view.View;

class ScanQrClickListener implements android.view.View.OnClickListener {
	final EditUrlActivity activity;
	
	ScanQrClickListener(EditUrlActivity editurlactivity) {
		activity = editurlactivity;
	}

	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity, MipcaActivityCapture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 1);
	}
}
