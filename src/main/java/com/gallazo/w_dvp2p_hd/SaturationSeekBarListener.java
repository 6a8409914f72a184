package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class SaturationSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SettingPage page;

    SaturationSeekBarListener(SettingPage p) {
        page = p;
    }

    /**
     * Sends 5120 only when the bar differs from the last saturation read, so the handler's own
     * setProgress sends nothing. A successful reply triggers a full re-read.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (page.settings.saturation == page.saturationBar.getProgress())
            return;
        page.currentCmd = 5120;
        page.cameraCommand.setIntParam(page.saturationBar.getProgress());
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
