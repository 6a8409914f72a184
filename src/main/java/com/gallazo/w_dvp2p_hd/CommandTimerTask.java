package com.gallazo.w_dvp2p_hd;

import android.util.Log;

import java.util.TimerTask;

class CommandTimerTask extends TimerTask {
    final SettingPage page;

    CommandTimerTask(SettingPage p) {
        this.page = p;
    }

    /**
     * Runs on the Timer thread and polls with 512 only while no command is outstanding (currentCmd
     * 0). The check and the send run on the UI thread, where the controls and the handler set
     * currentCmd too.
     */
    @Override
    public void run() {
        page.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("Timer in", "CurCmd = " + page.currentCmd);
                if (page.currentCmd == 0) {
                    page.currentCmd = 512;
                    page.cameraCommand.sendCommand(page.currentCmd);
                }
            }
        });
    }
}
