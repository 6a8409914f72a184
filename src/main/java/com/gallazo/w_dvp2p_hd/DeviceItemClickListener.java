/*
 * Fills the edit form from a tapped search result. The row position indexes the activity's
 * searchResults, and that device's remark goes into both the serial number and TUTK fields before
 * the results dialog is dismissed.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
	final EditUrlActivity activity;
	private final AlertDialog dialog;
	
	DeviceItemClickListener(EditUrlActivity editurlactivity, AlertDialog alertdialog) {
		activity = editurlactivity;
		dialog = alertdialog;
	}

	public void onItemClick(AdapterView adapterview, View view, int i, long l) {
		WebcamInfo info = (WebcamInfo) activity.searchResults.get(i);
		((EditText) activity.findViewById(R.id.txtSerialNo)).setText(info.remark);
		((EditText) activity.findViewById(R.id.txtTUTK)).setText(info.remark);
		dialog.dismiss();
	}

}
