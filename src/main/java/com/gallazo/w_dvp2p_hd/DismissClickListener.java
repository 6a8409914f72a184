/*
 * Dismisses the dialog whose button was pressed, whatever button index arrives.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    DismissClickListener(List1 list) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
