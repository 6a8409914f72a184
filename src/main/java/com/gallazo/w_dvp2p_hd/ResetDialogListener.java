/*
 * Confirming sends command 65305 with the full command value as its parameter. Apart from the
 * command fields, no local state changes.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ResetDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ResetDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        this.player.currentCommand = 65305;
        this.player.commandParam = this.player.currentCommand;
        this.player.dispatcher.send();
    }
}
