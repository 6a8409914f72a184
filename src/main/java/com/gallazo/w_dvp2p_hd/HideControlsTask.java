/*
 * Hides the playback controls and record button and reposts itself on the playback handler every
 * 5000 ms; once hideTaskStopped is set, a run does nothing and the chain ends.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class HideControlsTask implements Runnable {
    final RTSP_AV_Playback playback;

    HideControlsTask(RTSP_AV_Playback playback) {
        this.playback = playback;
    }

    @Override
    public void run() {
        if (!this.playback.hideTaskStopped) {
            this.playback.handler.postDelayed(this, 5000L);
            this.playback.controlsView.setVisibility(View.INVISIBLE);
            this.playback.recordButton.setVisibility(View.INVISIBLE);
        }
    }
}
