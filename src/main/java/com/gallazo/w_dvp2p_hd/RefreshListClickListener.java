/*
 * Refreshes the search results list. DeviceListAdapter reads searchResults live, so this
 * notifyDataSetChanged is what makes results added by the handler appear.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class RefreshListClickListener implements android.view.View.OnClickListener {
	final EditUrlActivity activity;
	private final DeviceListAdapter adapter;

	
	RefreshListClickListener(EditUrlActivity editurlactivity,
			DeviceListAdapter devicelistadapter) {
		activity = editurlactivity;
		adapter = devicelistadapter;
	}

	public void onClick(View view) {
		adapter.notifyDataSetChanged();
	}
}
