package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SettingPage page;

    BrightnessSeekBarListener(SettingPage p) {
        page = p;
    }

    private boolean touching;

    // a key or an accessibility action moves the bar without a touch, and is sent at once
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && !touching)
            onStopTrackingTouch(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touching = true;
    }

    /**
     * Sends 4096 when the user lets go of the bar at a value other than the last brightness read, and
     * only while no command is outstanding. A successful reply triggers a full re-read.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        touching = false;
        if ((page.settings.brightness == page.brightnessBar.getProgress()) || (page.currentCmd != 0))
            return;
        page.currentCmd = 4096;
        page.cameraCommand.setIntParam(page.brightnessBar.getProgress());
        page.cameraCommand.sendCommand(page.currentCmd);
        page.setControlsEnabled(false);
    }
}
