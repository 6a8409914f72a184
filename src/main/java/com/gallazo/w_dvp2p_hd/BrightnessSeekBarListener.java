package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SettingPage page;

    BrightnessSeekBarListener(SettingPage p) {
        page = p;
    }

    /**
     * Sends 4096 only when the bar differs from the last brightness read, so the handler's own
     * setProgress sends nothing. A successful reply triggers a full re-read.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (page.settings.brightness == page.brightnessBar.getProgress())
            return;
        page.currentCmd = 4096;
        page.cameraCommand.setIntParam(page.brightnessBar.getProgress());
        page.cameraCommand.sendCommand(page.currentCmd);
        page.setBusy(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
