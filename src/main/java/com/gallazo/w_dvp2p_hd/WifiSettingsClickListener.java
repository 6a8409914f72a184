/*
 * On click, opens the device's wireless settings page, with the address built from the device IP,
 * through an ACTION_VIEW intent.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class WifiSettingsClickListener implements View.OnClickListener {
    final SettingPage page;
    WifiSettingsClickListener(SettingPage page){
        this.page=page;
    }
    @Override
    public void onClick(View v)
    {
        page.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+page.device.getIp()+"/wireless/apcli.asp")));
    }
}
