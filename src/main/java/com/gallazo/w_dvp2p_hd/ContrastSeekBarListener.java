package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class ContrastSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SettingPage page;

    ContrastSeekBarListener(SettingPage p) {
        page = p;
    }

    /**
     * Sends 4608 only when the bar differs from the last contrast read, so the handler's own
     * setProgress sends nothing. A successful reply triggers a full re-read.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (page.settings.contrast == page.contrastBar.getProgress())
            return;
        page.currentCmd = 4608;
        page.cameraCommand.setIntParam(page.contrastBar.getProgress());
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
