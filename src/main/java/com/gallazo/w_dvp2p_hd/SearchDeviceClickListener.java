/*
 * Starts a device search. It resets searchStatus to 0, which the activity's handler sets to 1 when
 * the search ends, then starts SearchController with the UI handler and runs ScanDevicesTask.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class SearchDeviceClickListener implements android.view.View.OnClickListener {
	final EditUrlActivity activity;

	
	SearchDeviceClickListener(EditUrlActivity editurlactivity) {
		activity = editurlactivity;
	}

	public void onClick(View view) {
		activity.searchStatus = 0;
		new SearchController(activity, activity.uiHandler).startSearch();
		new ScanDevicesTask(this).execute();
	}
}
