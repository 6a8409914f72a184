/*
 * Sends the bar position, inverted against its maximum, as the setting for command 12375. The
 * touching flag makes a drag send once, on release.
 */
package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class InvertedSeekListener
implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar seekBar;
    final Socket_Player player;

    InvertedSeekListener(Socket_Player socket_Player, SeekBar seekBar) {
        this.player = socket_Player;
        this.seekBar = seekBar;
    }

    /**
     * True from the start of a touch until release. While it is set, progress changes send
     * nothing.
     */
    private boolean touching;

    // a key or an accessibility action moves the bar without a touch, and is sent at once
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && !touching)
            onStopTrackingTouch(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touching = true;
    }

    // the position where the user lets go of the bar is sent, and the dialog closes
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        touching = false;
        // With a maximum of 10 and progress 3, the value sent is 7. The bar given to the
        // constructor is read here, not the callback's argument.
        this.player.settingValue = this.seekBar.getMax() - this.seekBar.getProgress();
        this.player.currentCommand = 12375;
        // The mask 12375 & 4095 leaves 87.
        this.player.commandParam = this.player.currentCommand & 4095;
        this.player.dispatcher.send();
        this.player.alertDialog.dismiss();
    }
}
