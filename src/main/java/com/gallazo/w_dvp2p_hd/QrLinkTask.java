/*
 * Joins the network named by qrSsid. onPreExecute shows a progress dialog that cannot be
 * cancelled, and doInBackground runs connectQrWifi off the UI thread. onPostExecute then closes
 * the dialog and reads qrStatus: 2 gives a success toast and restartApp, and any other value gives
 * a failure toast and finishes.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

class QrLinkTask
extends AsyncTask {
    final Socket_Player player;

    QrLinkTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    protected Boolean runInBackground(Object ... objectArray) {
        this.player.connectQrWifi();
        // Always returns true, so qrStatus, not this result, carries the real outcome.
        return true;
    }

    protected void handleResult(Boolean result) {
        if (result) {
            if (this.player.loadingProgressDialog != null) {
                this.player.loadingProgressDialog.cancel();
            }
            this.player.loadingProgressDialog = null;
            if (this.player.qrStatus == 2) {
                Toast.makeText(this.player.getApplicationContext(), this.player.qrSsid + this.player.getResources().getString(R.string.tip_qraplinkok), Toast.LENGTH_LONG).show();
                this.player.restartApp();
                return;
            }
            Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_qraplinkfail) + this.player.qrSsid, Toast.LENGTH_SHORT).show();
            this.player.finish();
            this.player.finishActivity();
            return;
        }
    }

    @Override
    protected Object doInBackground(Object ... objectArray) {
        return this.runInBackground(objectArray);
    }

    @Override
    protected void onPostExecute(Object object) {
        this.handleResult((Boolean)object);
    }

    @Override
    protected void onPreExecute() {
        this.player.loadingProgressDialog = new ProgressDialog(this.player);
        this.player.loadingProgressDialog.setCancelable(false);
        this.player.loadingProgressDialog.setMessage(this.player.getString(R.string.tip_qrlink) + this.player.qrSsid);
        this.player.loadingProgressDialog.show();
    }
}
