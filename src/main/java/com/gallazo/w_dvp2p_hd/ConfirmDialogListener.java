/*
 * On confirmation, sets searchStatus to 1 and sends command 65298. The parameter is the full
 * command value, not its low twelve bits.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ConfirmDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ConfirmDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        this.player.searchStatus = 1;
        this.player.currentCommand = 65298;
        this.player.commandParam = this.player.currentCommand;
        this.player.dispatcher.send();
    }
}
