/*
 * Backs the search results list with the activity's shared searchResults list, which it reads live
 * on every call. Rows therefore show devices added later only after notifyDataSetChanged. Each row
 * shows a device's remark and ip through a view holder stored as the view's tag.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

class DeviceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	final EditUrlActivity activity;
	
	public DeviceListAdapter(EditUrlActivity editurlactivity,
			LayoutInflater layoutinflater) {
		activity = editurlactivity;
		inflater = layoutinflater;
	}

	public int getCount() {
		return activity.searchResults.size();
	}

	public Object getItem(int i) {
		return activity.searchResults.get(i);
	}

	public long getItemId(int i) {
		// The id is just the position.
		return i;
	}

	public View getView(int i, View convertView, ViewGroup viewgroup) {
		WebcamInfo webcam = (WebcamInfo) getItem(i);
		View view;
		DeviceViewHolder holder;
		// A recycled row already carries its holder in its tag, so inflation and view lookups
		// happen only for new rows.
		if (convertView == null) {
			view = inflater.inflate(R.layout.search_device_result, null);
			holder = new DeviceViewHolder(this);
			holder.uidView = view
					.findViewById(R.id.uid);
			holder.ipView = view
					.findViewById(R.id.ip);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (DeviceViewHolder) convertView.getTag();
		}
		holder.uidView.setText(webcam.remark);
		holder.ipView.setText(webcam.ip);

		return view;
	}

}
