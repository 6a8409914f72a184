/*
 * Caches a search result row's two text views so that getView can skip repeated findViewById
 * lookups.
 */
package com.gallazo.w_dvp2p_hd;

import android.widget.TextView;

public final class DeviceViewHolder {
	final DeviceListAdapter adapter;

	public DeviceViewHolder(DeviceListAdapter devicelistadapter) {
		adapter = devicelistadapter;
	}

	public TextView uidView;
	public TextView ipView;
}
