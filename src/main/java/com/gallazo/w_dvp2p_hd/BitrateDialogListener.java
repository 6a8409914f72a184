/*
 * Converts the chosen row through picSizeToCode into settingValue, then issues command 12386 and
 * closes the dialog. The value is assigned before setCurrentCommand is called.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class BitrateDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    BitrateDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.player.settingValue = this.player.picSizeToCode(which);
        this.player.setCurrentCommand(12386);
        this.player.dismissAlert();
    }
}
