/*
 * Runs the settings page's updateSettings once on its own thread.
 */
package com.gallazo.w_dvp2p_hd;

public class PageUpdateThread extends Thread{
    final SettingPage page;

    public PageUpdateThread(SettingPage page) {
        this.page=page;
    }

    @Override
    public void run() {
        page.updateSettings();
    }

}
