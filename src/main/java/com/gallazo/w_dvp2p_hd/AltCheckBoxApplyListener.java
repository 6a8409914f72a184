/*
 * Turns the checkbox state into a setting of 1 or 0 on the player. It then sets command 12376,
 * uses that command's low twelve bits as the parameter, sends through the dispatcher and closes
 * the dialog.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.CheckBox;

class AltCheckBoxApplyListener
implements View.OnClickListener {
    private final CheckBox checkbox;
    final Socket_Player player;

    AltCheckBoxApplyListener(Socket_Player socket_Player, CheckBox checkBox) {
        this.player = socket_Player;
        this.checkbox = checkBox;
    }

    @Override
    public void onClick(View view) {
        if (this.checkbox.isChecked()) {
            this.player.settingValue = 1;
        } else {
            this.player.settingValue = 0;
        }
        this.player.currentCommand = 12376;
        // The mask 12376 & 4095 keeps the low twelve bits, which gives 88.
        this.player.commandParam = this.player.currentCommand & 4095;
        this.player.dispatcher.send();
        this.player.alertDialog.dismiss();
    }
}
