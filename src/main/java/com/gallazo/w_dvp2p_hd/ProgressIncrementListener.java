package com.gallazo.w_dvp2p_hd;

import android.view.View;

class ProgressIncrementListener implements View.OnClickListener {

    final Socket_Player player;

    ProgressIncrementListener(final Socket_Player player) {
        this.player = player;
    }

    @Override
    public void onClick(final View v) {
        // Steps the bar up by one, never past its maximum, and applies the resulting value as
        // screen brightness.
        if (this.player.zoomSeekBar.getProgress() < this.player.zoomSeekBar.getMax()) {
            this.player.zoomSeekBar.setProgress(this.player.zoomSeekBar.getProgress() + 1);
            this.player.setScreenBrightness(this.player.zoomSeekBar.getProgress());
        }
    }
}
