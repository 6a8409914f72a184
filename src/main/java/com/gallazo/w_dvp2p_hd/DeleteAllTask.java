/*
 * The background step only blocks in listFile.waitForIdle and always returns true, so
 * onPostExecute always passes true to onDeleted. The dialog that onDeleted closes is the one
 * onPreExecute creates and stores in listFile.progressDialog, so the two steps must share that
 * field.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Runs on a worker thread while a non-cancellable progress dialog is shown. On success it closes
 * the dialog and starts a FileListThread.
 */
class DeleteAllTask extends AsyncTask {
	final DeleteAllOkListener owner;
	
	DeleteAllTask(DeleteAllOkListener listener) {
		owner = listener;
	}

	protected Boolean waitForDeletion(Object... objects) {
		owner.listFile.waitForIdle();
		return true;
	}
	
	protected void onDeleted(Boolean result) {
		if (result) {
	        owner.listFile.progressDialog.cancel();
	        new FileListThread(owner.listFile).start();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return waitForDeletion(params);
	}

	@Override
	protected void onCancelled() {
		// A cancelled AsyncTask skips onPostExecute. Setting the shared destroyed flag to 1 stops
		// loops that test it, such as the one in DeleteSelectedThread.
		ListFile.destroyed = 1;
	}

	@Override
	protected void onPostExecute(Object result) {
		onDeleted((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
        owner.listFile.progressDialog = new ProgressDialog(owner.listFile);
        owner.listFile.progressDialog.setCancelable(false);
        owner.listFile.progressDialog.setMessage(owner.listFile.getString(R.string.tip_deleting));
        owner.listFile.progressDialog.show();		
	}
	
}
