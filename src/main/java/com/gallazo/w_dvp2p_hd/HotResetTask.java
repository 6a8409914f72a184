/*
 * Runs player.reconnectWifi on a worker thread behind a progress dialog that cannot be cancelled.
 * Afterwards it restarts the app if player.searchStatus is 2 and closes the player otherwise.
 * MessageHandler2 starts it for message 510 after closing the socket streams. AsyncTask runs
 * onPreExecute and onPostExecute on the UI thread and doInBackground on a worker thread, so the
 * dialog is up before the reconnect begins.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

class HotResetTask extends AsyncTask<Object, Integer, Boolean> {
	
	final MessageHandler2 handler;
	
	HotResetTask(
			MessageHandler2 messageHandler) {
		handler = messageHandler;
	}
	
	protected Boolean resetInBackground(Object... params) {
		handler.player.reconnectWifi();
		return true;
	}
	
	protected void showResult(Boolean result) {
		// resetInBackground returns true on every run, so this branch is always taken.
		if (result) {
			if (handler.player.searchProgressDialog != null) {	
				handler.player.searchProgressDialog.cancel();
			}
			
			handler.player.searchProgressDialog = null;
			if (handler.player.searchStatus == 2) {	
				Toast.makeText(handler.player.getApplicationContext(), handler.player.getResources().getString(R.string.tip_hotreset), Toast.LENGTH_LONG).show();
				handler.player.restartApp();
			} else {	
				Toast.makeText(handler.player.getApplicationContext(), handler.player.getResources().getString(R.string.tip_hotfail), Toast.LENGTH_SHORT).show();
				handler.player.finish();
				handler.player.finishActivity();
			}
		
		}
	}
	
	protected Boolean doInBackground(Object... objects) {
		return resetInBackground(objects);
	}
	
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}
	
	protected void onPreExecute() {
		handler.player.searchProgressDialog = new ProgressDialog(handler.player);
		handler.player.searchProgressDialog.setCancelable(false);
		handler.player.searchProgressDialog.setMessage(handler.player.getString(R.string.tip_hotinit));
		handler.player.searchProgressDialog.show();
	}
	
	
}
