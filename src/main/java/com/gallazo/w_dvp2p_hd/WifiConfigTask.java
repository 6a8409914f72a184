/*
 * Runs in the AsyncTask order onPreExecute, doInBackground, onPostExecute. The UI thread shows a
 * progress dialog kept on list.progressDialog, and a worker thread blocks in WaitConnection. The
 * UI thread then toasts the outcome and closes both dialogs.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Shows a non-cancelable progress dialog, waits in the background until the camera has been
 * configured (WaitConnection()), then reports based on connectState.
 */
class WifiConfigTask extends AsyncTask<Object, Integer, Boolean> {
    /**
     * Gives access to the List1 whose state and dialogs the task reads and changes.
     */
    private final WifiConfigClickListener listener;
    /**
     * The setup dialog that is dismissed once waiting ends.
     */
    private final AlertDialog dialog;

    WifiConfigTask(WifiConfigClickListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    /**
     * Returns true whenever WaitConnection returns, so showResult then cancels the progress dialog
     * and dismisses the setup dialog.
     */
    protected Boolean configureWifi(Object... params) {
        listener.list.WaitConnection();
        return true;
    }

	protected void showResult(Boolean result) {
        // connectState 1 was set when the phone was not on the hotspot. The error toast names the
        // hotspot and the system Wi-Fi settings screen opens.
        if (listener.list.connectState == 1) {
            Toast.makeText(listener.list.getApplicationContext(), listener.list.hotspotName + listener.list.getResources().getString(R.string.wificonfig_tip_error1), Toast.LENGTH_SHORT).show();
            listener.list.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } else {
            Toast.makeText(listener.list.getApplicationContext(), listener.list.hotspotName + listener.list.getResources().getString(R.string.wificonfig_tip_step3), Toast.LENGTH_SHORT).show();
        }
        if (result) {
            listener.list.progressDialog.cancel();
            this.dialog.dismiss();
        }
    }

    protected Boolean doInBackground(Object... params) {
        return configureWifi(params);
    }

    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    protected void onPreExecute() {
        // Stored on list so showResult can cancel it after the background step.
        // setCancelable(false) keeps the back key from closing it.
        listener.list.progressDialog = new ProgressDialog(listener.list);
        listener.list.progressDialog.setCancelable(false);
        listener.list.progressDialog.setMessage(listener.list.getString(R.string.wificonfig_tip_step1));
        listener.list.progressDialog.show();
    }
}
