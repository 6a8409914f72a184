package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class MoveToBackClickListener implements DialogInterface.OnClickListener {
    final List1 list;

    MoveToBackClickListener(List1 list) {
        this.list = list;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // moveTaskToBack is requested from a runnable posted to the UI thread, and directly as
        // well when myWebcamList is non-empty.
        list.runOnUiThread(new MoveToBackRunnable(this));
        if (list.myWebcamList.size() > 0) {
            list.moveTaskToBack(true);
        }
    }
}
