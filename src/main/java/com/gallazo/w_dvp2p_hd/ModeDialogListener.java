/*
 * Sets burstCount from the chosen row: row 0 gives 1, row 1 gives 3, and any later row gives 10.
 * Only the 3 and 10 cases also send command 12388 with the count as settingValue. Row 0 changes
 * burstCount locally and sends nothing.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ModeDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ModeDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == 0) {
            this.player.burstCount = 1;
        } else if (which == 1) {
            this.player.burstCount = 3;
            this.player.settingValue = 3;
            this.player.setCurrentCommand(12388);
        } else {
            this.player.burstCount = 10;
            this.player.settingValue = 10;
            this.player.setCurrentCommand(12388);
        }
        this.player.dismissAlert();
    }
}
