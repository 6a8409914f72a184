/*
 * Runs one device search in an AsyncTask. onPreExecute shows a scanning dialog that cannot be
 * cancelled. doInBackground delegates to doScan, and onPostExecute passes the result to
 * onScanFinished.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Blocks off the UI thread until the activity's wait for the search returns, then swaps the progress
 * dialog for the search results dialog.
 */
class ScanDevicesTask extends AsyncTask {
	final SearchDeviceClickListener clickListener;
	
	 ScanDevicesTask(SearchDeviceClickListener searchdeviceclicklistener) {
		clickListener = searchdeviceclicklistener;
	}

	protected Boolean doScan(Object[] params) {
		clickListener.activity.waitForSearch();
		return true;
	}

	protected void onScanFinished(Boolean result) {
		// doScan only ever returns true, so this branch always runs once waitForSearch returns.
		// Exceptions from closing the dialog or opening the results are printed, not rethrown.
		if (result == true) {
			try {
				if (clickListener.activity.progressDialog != null) {
					clickListener.activity.progressDialog.cancel();
					// Clearing the field stops a later cancel from touching the dismissed dialog.
					clickListener.activity.progressDialog = null;
				}

				clickListener.activity.showSearchDialog();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected Object doInBackground(Object[] params) {
		return doScan(params);

	}

	 protected void onPostExecute(Object obj) {
		onScanFinished((Boolean) obj);
		
	}
	 

	 protected void onPreExecute() {
		try {
			clickListener.activity.progressDialog = new ProgressDialog(clickListener.activity);
			clickListener.activity.progressDialog.setCancelable(false);
			clickListener.activity.progressDialog.setMessage(clickListener.activity.getString(R.string.scanning));
			clickListener.activity.progressDialog.show();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

}
