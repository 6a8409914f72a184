/*
 * Applies a resolution choice. It sets decodeState to 2, sets videoHeight to 720 for row 0 and 480
 * otherwise, and sends resolutionType minus the row as command 12372. The chosen height is also
 * saved under "resolution" in prefs.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ResolutionDialogListener
implements DialogInterface.OnClickListener {
    final Socket_Player player;

    ResolutionDialogListener(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.player.videoView.decodeState = 2;
        if (which == 0) {
            this.player.videoView.videoHeight = 720;
        } else {
            this.player.videoView.videoHeight = 480;
        }
        // With resolutionType 1, row 0 sends 1 and row 1 sends 0.
        this.player.settingValue = Socket_Player.resolutionType - which;
        this.player.setCurrentCommand(12372);
        this.player.dismissAlert();
        String resolution = which == 1 ? "480" : "720";
        SharedPreferences.Editor editor = this.player.prefs.edit();
        editor.putString("resolution", resolution);
        // commit() writes synchronously on the calling thread, and its success flag is not
        // checked.
        editor.commit();
    }
}
