/*
 * Closes the pressed dialog and then the List1 activity, in that order, whichever button was
 * pressed.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class FinishActivityClickListener implements DialogInterface.OnClickListener {
    final List1 list;

    FinishActivityClickListener(List1 list) {
        this.list = list;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        list.finish();
    }
}
