/*
 * On release, turns the bar position into a value for dialogCommand and sends dialogCommand plus
 * 64. A dialogCommand of 192 shows a toast instead, sends nothing and leaves the dialog open.
 */
package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;
import android.widget.Toast;

class ParamSeekListener
implements SeekBar.OnSeekBarChangeListener {
    final Socket_Player player;

    ParamSeekListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    /**
     * Set during a drag so that intermediate progress changes do not each send a command.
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
        int progress = seekBar.getProgress();
        if (this.player.dialogCommand == 192) {
            Toast.makeText(this.player.getApplicationContext(), "\u53c2\u6570\u4e0d\u652f\u6301", Toast.LENGTH_SHORT).show();
            return;
        }
        this.player.logMessage(2, "SeekBar value:" + progress);
        if (this.player.dialogCommand == 12304) {
            // For 12304 the position is scaled by five: position 3 sends 15 and position 6 sends
            // 30. Position 0, or anything above 6, falls back to 15.
            if (progress >= 1 && progress <= 6) {
                this.player.settingValue = progress * 5;
            } else {
                this.player.settingValue = 15;
            }
        } else {
            this.player.settingValue = progress;
        }
        // Example: dialogCommand 12304 becomes 12368, whose low twelve bits give a parameter of
        // 80.
        this.player.currentCommand = this.player.dialogCommand + 64;
        this.player.commandParam = this.player.currentCommand & 4095;
        this.player.dispatcher.send();
        this.player.alertDialog.dismiss();
    }
}
