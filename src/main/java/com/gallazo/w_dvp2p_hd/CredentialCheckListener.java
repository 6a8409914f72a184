/*
 * Reads the device and person numbers from two fields into the player and checks their format.
 * Only when both pass does it send command 65313 and close the dialog. A failed check shows a
 * toast and leaves the dialog open so the user can correct the input.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

class CredentialCheckListener
implements View.OnClickListener {
    private final Dialog dialog;
    private final EditText deviceNumberField;
    private final EditText personNumberField;
    final Socket_Player player;

    CredentialCheckListener(Socket_Player socket_Player, EditText deviceNumberField, EditText personNumberField, Dialog dialog) {
        this.player = socket_Player;
        this.deviceNumberField = deviceNumberField;
        this.personNumberField = personNumberField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Both values are stored on the player before validation, so rejected input still replaces
        // deviceNumber and personNumber.
        this.player.deviceNumber = this.deviceNumberField.getText().toString();
        this.player.personNumber = this.personNumberField.getText().toString();
        // matches() needs the whole string to fit, so "12345" passes while "1234" or "123456" fail
        // this five-digit rule.
        Pattern pattern = Pattern.compile("[0-9]{5}");
        if (!pattern.matcher(this.player.deviceNumber).matches()) {
            Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_devicenumber_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The person number must be exactly six digits. It is checked only after the device number
        // has passed.
        pattern = Pattern.compile("[0-9]{6}");
        if (!pattern.matcher(this.player.personNumber).matches()) {
            Toast.makeText(this.player.getApplicationContext(), this.player.getResources().getString(R.string.tip_personnumber_error), Toast.LENGTH_SHORT).show();
            return;
        }
        this.player.currentCommand = 65313;
        this.player.commandParam = this.player.currentCommand;
        this.player.dispatcher.send();
        this.dialog.dismiss();
    }
}
