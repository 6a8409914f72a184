/*
 * Writes the chosen row both into settingValue and into byte 162 of the shared responseBuffer. It
 * then sends command 65300 with its full value as the parameter and closes the dialog.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ParamDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ParamDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.player.settingValue = which;
        // The byte cast keeps only the low eight bits, which holds any row index below 128
        // unchanged.
        Socket_Player.responseBuffer[162] = (byte)this.player.settingValue;
        this.player.currentCommand = 65300;
        this.player.commandParam = this.player.currentCommand;
        this.player.dispatcher.send();
        this.player.dismissAlert();
    }
}
