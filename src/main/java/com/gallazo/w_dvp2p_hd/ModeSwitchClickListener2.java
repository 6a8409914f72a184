package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class ModeSwitchClickListener2 implements View.OnClickListener {

    final Socket_Player player;

    ModeSwitchClickListener2(final Socket_Player player) {
        this.player = player;
    }

    @Override
    public void onClick(final View v) {
        // The recording check comes first, so its message shows even when the camera is also
        // snapping. The option dialog opens only when neither flag is set.
        if (this.player.recordingStatus) {
            Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_modeswitchfail1), Toast.LENGTH_SHORT).show();
        } else {
            if (this.player.snapping) {
                Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_modeswitchfail2), Toast.LENGTH_SHORT).show();
            } else {
                this.player.showOptionDialog(11, 0);
            }
        }
    }
}
