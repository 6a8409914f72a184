/*
 * Re-enables the snapshot and Wi-Fi settings buttons of the SettingPage when it gets message 1.
 * Every message then goes on to the base Handler.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Handler;
import android.os.Message;

class ButtonEnableHandler extends Handler {
    final SettingPage page;

    ButtonEnableHandler(SettingPage p) {
        page = p;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            page.snapshotButton.setEnabled(true);
            page.wifiSettingsButton.setEnabled(true);
            break;
        }
        super.handleMessage(msg);
    }

}
