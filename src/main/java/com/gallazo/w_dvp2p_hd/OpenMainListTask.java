/*
 * Leaves the splash screen. It starts List1 in a new task with the activities above it cleared,
 * finishes the splash activity, and applies a fade-in and fade-out transition.
 */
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
        listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(listIntent);
        this.activity.finish();
        this.activity.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
    }
}
