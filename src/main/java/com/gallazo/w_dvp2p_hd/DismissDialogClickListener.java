/*
 * Dismisses the AlertDialog given at construction whenever a view this listener is attached to
 * gets clicked.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.AlertDialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
    private final AlertDialog dialog;

    DismissDialogClickListener(List1 list, AlertDialog dialog) {

        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
