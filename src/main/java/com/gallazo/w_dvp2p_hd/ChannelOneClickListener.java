/*
 * Opens option dialog 1 from a click unless the player is recording or snapping. In either of
 * those cases a short toast gives the reason and no dialog is shown.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class ChannelOneClickListener
implements View.OnClickListener {
    final Socket_Player player;

    ChannelOneClickListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(View view) {
        if (this.player.recordingStatus) {
            Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_modeswitchfail1), Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.player.snapping) {
            Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_modeswitchfail2), Toast.LENGTH_SHORT).show();
            return;
        }
        // The preselected row is resolutionType minus videoMode. For example, resolutionType 1 and
        // videoMode 0 preselect row 1.
        this.player.showOptionDialog(1, Socket_Player.resolutionType - this.player.videoMode);
    }
}
