/*
 * Handles a click by closing the EditHotspots activity with a cancelled result, passing back that
 * activity's intent field.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final EditHotspots activity;

	CloseClickListener(EditHotspots hotspots) {
		activity = hotspots;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(Activity.RESULT_CANCELED, activity.intent);
		activity.finish();
	}
}
