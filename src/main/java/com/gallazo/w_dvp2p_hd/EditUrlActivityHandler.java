package com.gallazo.w_dvp2p_hd;

import android.os.Handler;
import android.os.Message;

/**
 * Receives search results (16) and the end of the search (32) for EditUrlActivity, running on the
 * thread whose looper it was created on.
 */
class EditUrlActivityHandler extends Handler {
	final EditUrlActivity activity;
	
	EditUrlActivityHandler(EditUrlActivity editurlactivity) {
		activity = editurlactivity;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {

		case 16: // wcInfo
			WebcamInfo wcInfo = (WebcamInfo) msg.obj;

			boolean found = false;

			// Search results are de-duplicated by remark; if it is already listed, the later
			// report is dropped and the first entry is kept.
			if (activity.searchResults.size() > 0) {

				for (int i = 0; i < activity.searchResults.size(); i++) {
					if (((WebcamInfo) activity.searchResults.get(i)).remark
							.equals(wcInfo.remark)) {
						found = true;
					}
				}
			}

			if (!found) {
				activity.searchResults.add(wcInfo);

			}
			break;

		case 32:
			// SearchDeviceClickListener clears this to 0 before each search.
			activity.searchStatus = 1;
			break;

		}

		super.handleMessage(msg);
	}
}
