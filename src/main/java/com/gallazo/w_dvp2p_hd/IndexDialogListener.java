/*
 * Passes the chosen row index straight through as settingValue for command 12387, then closes the
 * dialog.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class IndexDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    IndexDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.player.settingValue = which;
        this.player.setCurrentCommand(12387);
        this.player.dismissAlert();
    }
}
