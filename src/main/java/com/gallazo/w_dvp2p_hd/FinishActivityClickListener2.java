/*
 * Closes the edit screen with RESULT_OK and the activity's own intent as result data, without
 * saving the form.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.view.View;

class FinishActivityClickListener2 implements View.OnClickListener {
	final EditUrlActivity activity;
	
	FinishActivityClickListener2(EditUrlActivity editurlactivity) {
		activity = editurlactivity;
	}

	public void onClick(View view) {
		activity.setResult(Activity.RESULT_OK, activity.intent);
		activity.finish();
	}
}
