/*
 * Maps the chosen dialog row to an entry of recordTimeOptions, applies it to the player as command
 * 12373, then closes the dialog.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ArrayOptionDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ArrayOptionDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // A row index outside the array falls back to the first option instead of throwing.
        if (which >= 0 && which < Socket_Player.recordTimeOptions.length) {
            this.player.settingValue = Socket_Player.recordTimeOptions[which];
        } else {
            this.player.settingValue = Socket_Player.recordTimeOptions[0];
        }
        this.player.setCurrentCommand(12373);
        this.player.dismissAlert();
    }
}
