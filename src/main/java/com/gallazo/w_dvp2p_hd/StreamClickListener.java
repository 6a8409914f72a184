package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class StreamClickListener implements View.OnClickListener {
    final SettingPage page;

    StreamClickListener(SettingPage page){
        this.page=page;
    }
    @Override
    public void onClick(View v) {

        // Clicks are ignored while another command is pending or there is no camera control.
        if (page.cameraCommand != null && page.currentCmd == 0) {

            page.currentCmd = 0x00000400;
            // The switch being checked sends parameter 2, otherwise 1.
            if(page.qualitySwitch.isChecked())
                page.cameraCommand.setIntParam(2);
            else
                page.cameraCommand.setIntParam(1);

            // A nonzero return means an earlier command still waits for its reply, so currentCmd is
            // cleared to let the next click retry.
            if (page.cameraCommand.sendCommand(page.currentCmd) != 0) {
                Toast.makeText(page.getApplicationContext(), "Camera is busy!", Toast.LENGTH_LONG).show();
                page.currentCmd = 0;
            } else {
                page.setControlsEnabled(false);
                page.streamChanged = 1;
            }
        }
    }
}
