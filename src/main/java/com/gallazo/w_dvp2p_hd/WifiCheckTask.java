/*
 * Waits for the network link off the UI thread. onPreExecute shows a wait dialog, doInBackground
 * blocks in waitForConnect, and onPostExecute closes the dialog and checks connectDone. If the
 * connection is not done it shows a long toast and finishes the activity; otherwise it enables the
 * brightness seek bar.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.AsyncTask;
import android.widget.Toast;

class WifiCheckTask
extends AsyncTask {
    final Socket_Player player;

    WifiCheckTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    protected Boolean runInBackground(Object ... objectArray) {
        this.player.waitForConnect();
        // Always returns true, so connectDone, not this result, decides success.
        return true;
    }

    protected void handleResult(Boolean result) {
        if (result) {
            // Dismissal sits in its own try block so that a failure there still lets the
            // connectDone check below run.
            try {
                if (this.player.waitDialog != null) {
                    this.player.waitDialog.cancel();
                    this.player.waitDialog = null;
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            if (!this.player.connectDone) {
                Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_wifierror), Toast.LENGTH_LONG).show();
                this.player.finishActivity();
                return;
            }
            this.player.brightnessSeekBar.setEnabled(true);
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
        try {
            this.player.waitDialog = this.player.showWaitDialog(this.player.waitDialog, this.player.getString(R.string.tip_wifiinit), false);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
