/*
 * Drives the settings page's command exchange on the UI thread. Each camera reply arrives as
 * message 1 with a CameraSettings object, and page.currentCmd says which request it answers. A
 * connect (14) sends 256; its reply leads to 768, and that reply leads to the full read 32768 and
 * starts the 5 s poll. The listeners and the poll timer send only while currentCmd is 0, so each
 * reply branch either sends the next command or sets currentCmd back to 0. Message 65535 and
 * failed checks close the page.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

class SettingPageHandler extends Handler {
    final SettingPage page;

    SettingPageHandler(SettingPage p) {
        this.page = p;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 14:
            // When connectStatus is 1, a CameraCommand is built on the page's host and port and
            // 256 is sent; any other value closes the page.
            if (SettingPage.connectStatus == 1) {
                page.cameraCommand = new CameraCommand(page.uiHandler, page.deviceId, SettingPage.host, SettingPage.port);
                // signs in with the user and password of the camera the page was started with
                page.cameraCommand.webcamInfo = page.device;
                page.currentCmd = 256;
                page.cameraCommand.sendCommand(page.currentCmd);
            } else {
                Toast.makeText(page.getApplicationContext(), "Connect Failed!", Toast.LENGTH_SHORT).show();
                page.finish();
            }
            break;
        case 15: {
            Integer.parseInt("" + msg.obj);
            break;
        }
        case 65535:
            // The toast names the command that was outstanding when the error came.
            Toast.makeText(page.getApplicationContext(), "Error " + page.currentCmd + " occur!", Toast.LENGTH_SHORT).show();
            page.finish();
            break;
        case 1:
            // Every reply replaces page.settings, and the listeners compare user changes against
            // this latest object.
            page.settings = ((CameraSettings) msg.obj);
            if (page.currentCmd == 256) {
                // After 256, lockStatus 0 means another client is operating the camera. Any other
                // value goes on to 768.
                if (page.settings.lockStatus == 0) {
                    Toast.makeText(page.getApplicationContext(), "Other application is operating!", Toast.LENGTH_LONG).show();
                    page.finish();
                } else {
                    page.currentCmd = 768;
                    page.cameraCommand.sendCommand(page.currentCmd);
                }
            } else if (page.currentCmd == 768) {
                // After 768, passwordStatus 0 closes the page. Otherwise all settings are read and
                // polling starts every 5 s.
                if (page.settings.passwordStatus == 0) {
                    Toast.makeText(page.getApplicationContext(), "Error Password!", Toast.LENGTH_LONG).show();
                    page.finish();
                } else {
                    page.currentCmd = 32768;
                    page.cameraCommand.sendCommand(page.currentCmd);
                    // The first poll runs 5 s after this and then every 5 s; each poll sends 512
                    // only while currentCmd is 0.
                    page.timer.schedule(page.timerTask, 5000, 5000);
                }
            } else if ((page.currentCmd == 1024) || (page.currentCmd == 1792) || (page.currentCmd == 3328)
                    || (page.currentCmd == 3840) || (page.currentCmd == 4096) || (page.currentCmd == 4608)
                    || (page.currentCmd == 5120) || (page.currentCmd == 5632)) {
                // after a successful change all settings are read again
                if (page.settings.fileOpResult == 1) {
                    page.currentCmd = 32768;
                    page.cameraCommand.sendCommand(page.currentCmd);
                } else {
                    // Returning to 0 marks the page idle, which lets the poll timer and the mode
                    // listener send again; the controls the change disabled are enabled again.
                    page.setControlsEnabled(true);
                    page.currentCmd = 0;
                }
            } else if (page.currentCmd == 1280) {
                // A snapshot reply shows a toast only when fileOpResult is 1, and the page goes
                // back to idle either way.
                if (page.settings.fileOpResult == 1) {
                    Toast.makeText(page.getApplicationContext(), "SnapShot OK", Toast.LENGTH_LONG).show();
                }
                page.setControlsEnabled(true);
                page.currentCmd = 0;
            } else if (page.currentCmd == 512) {
                // A poll reply only refreshes the status display and leaves the controls as they
                // are.
                page.applyStatus(page.settings.sdStatus);
                page.currentCmd = 0;
            } else if (page.currentCmd == 32768) {
                page.setControlsEnabled(true);

                page.applyStatus(page.settings.sdStatus);
                // An sdStatus outside 0..6 shows the error view and closes the page.
                if ((page.settings.sdStatus < 0) || (page.settings.sdStatus > 6)) {
                    page.errorView.setVisibility(View.VISIBLE);
                    Toast.makeText(page.getApplicationContext(), "Record status Error", Toast.LENGTH_SHORT).show();
                    page.finish();

                } else if (page.recordRequested == 1) {
                    page.currentCmd = 6144;
                    if (page.settings.sdStatus == 6) {
                        page.cameraCommand.setIntParam(2);
                    } else {
                        page.cameraCommand.setIntParam(0);
                    }
                    page.cameraCommand.sendCommand(page.currentCmd);
                    page.recordRequested = 0;
                }

                // Maps seconds to a spinner index: 30→0, 60→1, 120→2, 180→3, 300→4, 600→5, 1800→6.
                // Any other value shows index 0.
                if (page.settings.recordInterval == 30) {
                    page.recordIntervalSpinner.setSelection(0);
                } else if (page.settings.recordInterval == 60) {
                    page.recordIntervalSpinner.setSelection(1);
                } else if (page.settings.recordInterval == 120) {
                    page.recordIntervalSpinner.setSelection(2);
                } else if (page.settings.recordInterval == 180) {
                    page.recordIntervalSpinner.setSelection(3);
                } else if (page.settings.recordInterval == 300) {
                    page.recordIntervalSpinner.setSelection(4);
                } else if (page.settings.recordInterval == 600) {
                    page.recordIntervalSpinner.setSelection(5);
                } else if (page.settings.recordInterval == 1800) {
                    page.recordIntervalSpinner.setSelection(6);
                } else {
                    page.recordIntervalSpinner.setSelection(0);
                }

                if (page.settings.modeValue == 1) {
                    page.modeSpinner.setSelection(0);
                } else if (page.settings.modeValue == 2) {
                    page.modeSpinner.setSelection(1);
                } else {
                    page.modeSpinner.setSelection(0);
                }

                // A frequency of 100 selects 50 Hz and 120 selects 60 Hz; any other value falls
                // back to 50 Hz.
                if (page.settings.frequency == 100) {
                    page.frequencyGroup.check(R.id.radioButton_50Hz);
                }
                else if (page.settings.frequency == 120) {
                    page.frequencyGroup.check(R.id.radioButton_60Hz);
                }
                else {
                    page.frequencyGroup.check(R.id.radioButton_50Hz);
                }

                // Values from 0 to 15 are shown as they are; anything outside that range puts the
                // bar at 8. The same rule applies to contrast and saturation below.
                if ((page.settings.brightness > 15) || (page.settings.brightness < 0)) {
                    page.brightnessBar.setProgress(8);
                } else {
                    page.brightnessBar.setProgress(page.settings.brightness);
                }

                if ((page.settings.contrast > 15) || (page.settings.contrast < 0)) {
                    page.contrastBar.setProgress(8);
                } else {
                    page.contrastBar.setProgress(page.settings.contrast);
                }

                if ((page.settings.saturation > 15) || (page.settings.saturation < 0)) {
                    page.saturationBar.setProgress(8);
                } else {
                    page.saturationBar.setProgress(page.settings.saturation);
                }

                // A recordTime of 5..30 is stored as recordTime - 5, so 20 shows as 15.
                // Out-of-range values show 15, which means 20.
                if ((page.settings.recordTime > 30) || (page.settings.recordTime < 5)) {
                    page.recordTimeBar.setProgress(15);
                } else {
                    page.recordTimeBar.setProgress(page.settings.recordTime - 5);
                }

                page.nameView.setText(page.settings.label);
                // The page goes idle after the read. setProgress calls made here report fromUser
                // as false, so the seek bar listeners send nothing.
                page.currentCmd = 0;
            } else if (page.currentCmd == 6144) {
                // The reply to the record command only returns the page to idle.
                page.currentCmd = 0;
            } 
            break;
        }

        super.handleMessage(msg);
    }
}
