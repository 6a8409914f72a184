/*
 * Runs player.connectToApFromBuffer on a worker thread while a progress dialog that cannot be
 * cancelled covers the screen. Afterwards it restarts the app if player.apStatus is 2 and closes
 * the player otherwise. AsyncTask calls onPreExecute on the UI thread, doInBackground on a worker
 * thread and onPostExecute back on the UI thread. So the dialog exists before the reconnect starts
 * and is dismissed after it ends.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

class ChannelResetTask extends AsyncTask<Object, Integer, Boolean> {
	final MessageHandler2 handler;
	
	ChannelResetTask(MessageHandler2 handler) {
		this.handler = handler;
	}

	protected Boolean resetInBackground(Object... objects) {
		handler.player.connectToApFromBuffer();
		return true;
	}

	protected void showResult(Boolean result) {
		// resetInBackground returns true on every run, so this branch is always taken.
		if (result) {
			if (handler.player.connectProgressDialog != null) {	
				handler.player.connectProgressDialog.cancel();
			}
			
			handler.player.connectProgressDialog = null;
			
			if (handler.player.apStatus == 2) {	
				Toast.makeText(handler.player.getApplicationContext(), handler.player.getResources().getString(R.string.tip_channelreset), Toast.LENGTH_LONG).show();
				handler.player.restartApp();
			} else {	
				Toast.makeText(handler.player.getApplicationContext(), handler.player.getResources().getString(R.string.tip_channelfail), Toast.LENGTH_SHORT).show();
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
		handler.player.connectProgressDialog = new ProgressDialog(handler.player);
		handler.player.connectProgressDialog.setCancelable(false);
		handler.player.connectProgressDialog.setMessage(handler.player.getString(R.string.tip_wifichannel));
		handler.player.connectProgressDialog.show();
	}
	
}
