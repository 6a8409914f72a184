package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.AdapterView;

class RecordIntervalSelectListener implements AdapterView.OnItemSelectedListener {
    final SettingPage page;

    RecordIntervalSelectListener(SettingPage p) {
        page = p;
    }

    /**
     * Ignores selections made before settings arrive, ones equal to the current interval, and ones
     * made while another command is outstanding. That covers the handler's own setSelection after
     * a read; otherwise it sends 1792 with the interval.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int interval = SettingPage.indexToInterval(position);
        if ((page.settings == null) || (interval == page.settings.recordInterval) || (page.currentCmd != 0)) {
            return;
        }
        page.currentCmd = 1792;
        page.cameraCommand.setIntParam(interval);
        page.cameraCommand.sendCommand(page.currentCmd);
        page.setControlsEnabled(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        return;
    }
}
