/*
 * Adapter for the camera list view that reads list.myWebcamList directly on every call. Any change
 * to that list therefore shows only after the adapter is told its data changed.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per camera of list.myWebcamList: the thumbnail the live view saved for it (fnull until
 * there is one) beside its name over its P2P UID. Cameras the status search has not found (states
 * 0 and 3) are dimmed.
 */
class CameraListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	final List1 list;

	CameraListAdapter(Context context, List1 list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public int getCount() {
		return list.myWebcamList.size();
	}

	public Object getItem(int i) {
		return list.myWebcamList.get(i);
	}

	public long getItemId(int i) {
		// The row position doubles as the id, so ids shift when a camera is removed.
		return i;
	}

	public View getView(int i, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused, and every field is set below, so nothing stale from another
		// camera stays visible.
		if (view == null) {
			view = inflater.inflate(R.layout.camlist_item, parent, false);
		}
		WebcamInfo webcam = list.myWebcamList.get(i);
		((TextView) view.findViewById(android.R.id.text1)).setText(webcam.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(webcam.remark);
		ImageView image = view.findViewById(R.id.ItemImage);
		if (webcam.snapshot != null) {
			image.setImageBitmap(webcam.snapshot);
		} else {
			image.setImageResource(R.drawable.fnull);
		}
		// Every state other than 1 or 2 is dimmed, not just 0 and 3.
		view.setAlpha(webcam.onlineState == 1 || webcam.onlineState == 2 ? 1f : 0.5f);
		return view;
	}
}
