/*
 * Click handler that lowers the player's brightness seek bar by one step, stopping at zero, and
 * applies the new progress as the screen brightness.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class ProgressDecrementListener implements View.OnClickListener {

    final Socket_Player player;

    ProgressDecrementListener(final Socket_Player player) {
        this.player = player;
    }

    @Override
    public void onClick(final View v) {
        if (this.player.brightnessSeekBar.getProgress() > 0) {
            this.player.brightnessSeekBar.setProgress(this.player.brightnessSeekBar.getProgress() - 1);
            this.player.setScreenBrightness(this.player.brightnessSeekBar.getProgress());
        }
    }
}
