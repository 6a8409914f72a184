package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class HdStreamClickListener implements View.OnClickListener {
    final SettingPage page;
    HdStreamClickListener(SettingPage page){
        this.page=page;
    }
    @Override
    public void onClick(View v) {

        // Ignored while another command is pending or there is no camera control.
        if (page.cameraCommand != null && page.currentCmd == 0) {

            page.currentCmd = 0x00000500;
            // On refusal currentCmd is cleared so another command can be sent; on success
            // controls stay disabled while it is pending.
            if (page.cameraCommand.sendCommand(page.currentCmd) != 0) {
                Toast.makeText(page.getApplicationContext(), "Camera is busy!", Toast.LENGTH_LONG).show();
                page.currentCmd = 0;
            } else {

                page.setControlsEnabled(false);
            }
        }
    }
}
