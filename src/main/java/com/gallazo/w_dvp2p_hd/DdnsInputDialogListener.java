/*
 * Reads the text_edit field from the given view. Input that is empty or only whitespace is refused
 * with a toast. Otherwise the text becomes cameraPassword and is sent as command 16132 with
 * parameter 65284.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class DdnsInputDialogListener
implements DialogInterface.OnClickListener {
    private final View view;
    final Socket_Player player;

    DdnsInputDialogListener(Socket_Player socket_Player, View view) {
        this.player = socket_Player;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        EditText editText = this.view.findViewById(R.id.text_edit);
        if (editText.getEditableText().toString().trim().equals("")) {
            Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_ddns_nonull), Toast.LENGTH_SHORT).show();
            return;
        }
        // The untrimmed text is stored, so leading or trailing spaces stay part of cameraPassword.
        this.player.cameraPassword = editText.getEditableText().toString();
        this.player.currentCommand = 16132;
        this.player.commandParam = 65284;
        this.player.dispatcher.send();
    }
}
