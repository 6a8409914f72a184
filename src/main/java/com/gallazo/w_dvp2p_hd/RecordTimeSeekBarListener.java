package com.gallazo.w_dvp2p_hd;

import android.widget.SeekBar;

class RecordTimeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SettingPage page;

    RecordTimeSeekBarListener(SettingPage p) {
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
     * The bar holds recordTime minus 5, so progress 0 sends 5 and progress 25 sends 30. The value
     * is sent when the user lets go of the bar; nothing is sent when it equals the last read or
     * while another command is outstanding.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        touching = false;
        if ((page.settings.recordTime == page.recordTimeBar.getProgress() + 5) || (page.currentCmd != 0))
            return;
        page.currentCmd = 5632;
        page.cameraCommand.setIntParam(page.recordTimeBar.getProgress() + 5);
        page.cameraCommand.sendCommand(page.currentCmd);
        page.setControlsEnabled(false);
    }
}
