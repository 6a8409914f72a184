/*
 * Dialog click handler with an empty body, so choosing it changes no player state.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class CancelDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    CancelDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
    }
}
