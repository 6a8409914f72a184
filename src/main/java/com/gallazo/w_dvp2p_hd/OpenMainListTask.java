package com.gallazo.w_dvp2p_hd;

import android.content.Intent;

class OpenMainListTask implements Runnable {

    final SplashScreenActivity activity;

    OpenMainListTask(final SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Intent listIntent = new Intent(this.activity, List1.class);
        // 0x14000000 is FLAG_ACTIVITY_NEW_TASK combined with FLAG_ACTIVITY_CLEAR_TOP.
        listIntent.setFlags(0x14000000);
        this.activity.startActivity(listIntent);
        this.activity.finish();
        // Called right after finish() so the fade pair applies to this transition.
        this.activity.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
    }
}
