/*
 * When the user picks a different mode in the spinner, sends command 3328 with that mode and
 * disables the page's controls until the reply comes.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.AdapterView;

class ModeSelectListener implements AdapterView.OnItemSelectedListener {
    final SettingPage page;

    ModeSelectListener(SettingPage p) {
        page = p;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 means mode 1 and position 1 means mode 2, the same mapping the settings
        // handler uses when it sets the selection.
        int modeValue = position + 1;
        // Nothing is sent before settings or a command channel exist, when the mode is unchanged,
        // or while another command is outstanding.
        if ((page.settings == null) || (modeValue == page.settings.modeValue) || 
                (page.cameraCommand == null) || (page.currentCmd != 0)) {
            return;
        }
        page.currentCmd = 3328;
        page.cameraCommand.setIntParam(modeValue);
        page.cameraCommand.sendCommand(page.currentCmd);
        page.setControlsEnabled(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        return;
    }
}
