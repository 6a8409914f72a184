/*
 * Click handler that sets the player's currentCommand back to 192, the value the command thread
 * sets after a failure, and closes the given dialog.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Dialog;
import android.view.View;

class ResetAndDismissListener implements View.OnClickListener {

    final Socket_Player player;

    private final Dialog dialog;

    ResetAndDismissListener(final Socket_Player player, final Dialog dialog) {
        this.player = player;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        this.player.currentCommand = 192;
        this.dialog.dismiss();
    }
}
