/*
 * Handles the frequency radio buttons. When the checked button differs from the stored setting, it
 * sends command 0x00000f00 with 100 for the 50 Hz button or 120 for the 60 Hz button, then
 * disables the page's controls. page.settings.frequency itself is not changed here.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;
import android.widget.RadioGroup;

class FrequencyListener implements RadioGroup.OnCheckedChangeListener {
    final SettingPage page;

    FrequencyListener(SettingPage page){
        this.page=page;
    }

    @Override
    public void onCheckedChanged(RadioGroup v, int id) {
        int frq=100;
        boolean send=false;
        Log.d("DIALOGddsdad", "group!!!!!!!!");
        // Choosing the button that already matches the stored frequency, or any other id, leaves
        // send false, so nothing is sent.
        if(id == R.id.radioButton_50Hz && page.settings.frequency!= 100) {
            frq=100;
            send=true;
            Log.d("DIALOGlyh", "group!!!!!!!!");
        } else if(id == R.id.radioButton_60Hz && page.settings.frequency!= 120) {
            frq=120;
            send=true;
            Log.d("DIALOGlyh", "group!!!!!!!!");
        }

        if(send) {

            // A nonzero currentCmd means a command is outstanding, so further changes are
            // ignored and controls stay disabled until it is cleared.
            if (page.cameraCommand != null && page.currentCmd == 0) {
                page.currentCmd = 0x00000f00;
                page.cameraCommand.setIntParam(frq);
                page.cameraCommand.sendCommand(page.currentCmd);
                page.setControlsEnabled(false);
            }
        }

    }
}
