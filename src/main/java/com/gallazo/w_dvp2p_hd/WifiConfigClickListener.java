/*
 * Handles the Wi-Fi setup dialog's confirm button. It copies the entered SSID and password, takes
 * the hotspot chosen by List1.selectedIndex and checks which network the phone is joined to. That
 * check sets connectState and starts either connectCamera or the Connectwifi runnable, and
 * WifiConfigTask then waits and reports.
 */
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

    public void onClick(View view) {
        MainSlide.M_APSSID = this.ssidField.getText().toString();
        list.wifiAdmin.mPassword = this.passwordField.getText().toString();
        // ssids and capabilities are read at the same index, so the two arrays must stay parallel.
        list.hotspotName = MainSlide.M_SSID = list.ssids[List1.selectedIndex];
        list.hotspotSecurity = list.capabilities[List1.selectedIndex];
        List1.mkInterfaceType = 1;
        // Refreshing first makes getConnectedSsid reflect the current link. The contains test lets
        // a quoted SSID such as "\"CAM\"" match hotspotName CAM.
        list.wifiAdmin.refreshConnectionInfo();
        String ssid = list.wifiAdmin.getConnectedSsid();
        // only configure when the phone is joined to the device's own network
        if (ssid == null || !(list.hotspotName.equals(ssid) || ssid.contains(list.hotspotName))) {
            list.connectState = 1;

            list.connectCamera();
        } else {
            list.connectState = 2;
            new Thread(list.Connectwifi).start();
        }
        // The task runs in both modes, and connectState set above decides which message it shows.
        new WifiConfigTask(this, this.dialog).execute(new Object[0]);
    }
}
