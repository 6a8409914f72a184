/*
 * Applies the bar position to screen brightness only when the user releases the bar, so a drag
 * calls setScreenBrightness once instead of at every step.
 */
package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class ProgressSeekStopListener
implements SeekBar.OnSeekBarChangeListener {
    final Socket_Player player;

    ProgressSeekStopListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.player.setScreenBrightness(seekBar.getProgress());
    }
}
