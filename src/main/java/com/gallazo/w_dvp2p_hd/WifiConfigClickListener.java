package com.gallazo.w_dvp2p_hd;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class WifiConfigClickListener implements View.OnClickListener {
    final List1 list;
    private final AlertDialog dialog;
    private final EditText passwordField;
    private final EditText ssidField;

    WifiConfigClickListener(List1 list, EditText ssidField, EditText passwordField, AlertDialog dialog) {
        this.list = list;
        this.ssidField = ssidField;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }

    /**
     * Stores the typed credentials. Mode 1 sends the user to join the device network, and mode 2
     * starts configuring at once.
     */
    public void onClick(View arg0) {
        list.wifiSsid = this.ssidField.getText().toString();
        list.wifiPassword = this.passwordField.getText().toString();
        list.wifiHelper.update();
        String ssid = list.wifiHelper.getSsid();
        // only configure when the phone is joined to the device's own network
        if (ssid == null || !(list.deviceSsid.equals(ssid) || ssid.contains(list.deviceSsid))) {
            list.configMode = 1;

            list.connectDeviceWifi();
        } else {
            list.configMode = 2;
            new Thread(list.wifiConfigRunnable).start();
            List1.foundDeviceCount = -1;
        }
        // The task runs in both modes, and configMode set above decides which message it shows.
        new WifiConfigTask(this, this.dialog).execute(new Object[0]);
    }
}
