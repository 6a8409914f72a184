package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class RecordTimeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SettingPage page;

    RecordTimeSeekBarListener(SettingPage p) {
        page = p;
    }

    /**
     * The bar holds recordTime minus 5, so progress 0 sends 5 and progress 25 sends 30. Nothing is
     * sent when the value equals the last read.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (page.settings.recordTime == page.intervalBar.getProgress() + 5)
            return;
        page.currentCmd = 5632;
        page.cameraCommand.setIntParam(page.intervalBar.getProgress() + 5);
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
