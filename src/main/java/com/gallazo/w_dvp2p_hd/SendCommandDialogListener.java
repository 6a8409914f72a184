/*
 * On confirmation, sends command 12383 with parameter 95. That parameter equals 12383 & 4095, the
 * low-twelve-bit form the other listeners compute.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class SendCommandDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    SendCommandDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        this.player.currentCommand = 12383;
        this.player.commandParam = 95;
        this.player.dispatcher.send();
    }
}
