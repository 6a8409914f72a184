/*
 * Does nothing on click, so a dialog button given this listener just closes its dialog.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class NoOpDialogClickListener implements android.content.DialogInterface.OnClickListener {
	final EditUrlActivity activity;
	
	NoOpDialogClickListener(EditUrlActivity editurlactivity) {
		activity = editurlactivity;
	}

	public void onClick(DialogInterface dialoginterface, int i) {
	}
}
