/*
 * Forwards the chosen row to onCommandClick and then closes the dialog, so the player decides what
 * each row means.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ItemDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ItemDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.player.onCommandClick(which);
        this.player.dismissAlert();
    }
}
