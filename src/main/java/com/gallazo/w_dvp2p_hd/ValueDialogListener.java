/*
 * Row 1 sends 120, and every other row, including 0, sends 100, as command 12379. The dialog then
 * closes.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ValueDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ValueDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == 0) {
            this.player.settingValue = 100;
        } else if (which == 1) {
            this.player.settingValue = 120;
        } else {
            this.player.settingValue = 100;
        }
        this.player.setCurrentCommand(12379);
        this.player.dismissAlert();
    }
}
