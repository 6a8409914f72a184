/*
 * Click handler that finishes the MipcaActivityCapture it was built with, whatever view was
 * clicked.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final MipcaActivityCapture activity;
	FinishClickListener(MipcaActivityCapture mipcaActivityCapture) {
		this.activity = mipcaActivityCapture;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
