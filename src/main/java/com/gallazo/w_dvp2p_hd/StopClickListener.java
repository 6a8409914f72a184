/*
 * Click handler that forwards every click to the player's onAdvanceMenuClick with argument 0,
 * whatever view was clicked.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class StopClickListener implements View.OnClickListener {

    final Socket_Player player;

    StopClickListener(final Socket_Player player) {
        this.player = player;
    }

    @Override
    public void onClick(final View v) {
        this.player.onAdvanceMenuClick(0);
    }
}
