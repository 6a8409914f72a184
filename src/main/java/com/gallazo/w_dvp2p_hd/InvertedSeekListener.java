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

    @Override
    public void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
        this.player.recordTime = this.seekBar.getMax() - n;
        this.player.currentCommand = 12375;
        this.player.commandParam = this.player.currentCommand & 4095;
        this.player.dispatcher.send();
        this.player.alertDialog.dismiss();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
