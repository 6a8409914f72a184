/*
 * Switches passwordField between masked and readable text as the check box changes: unchecked
 * masks each character, checked shows it.
 */
package com.gallazo.w_dvp2p_hd;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final EditText passwordField;

    PasswordToggleListener(List1 list, EditText passwordField) {

        this.passwordField = passwordField;
    }

    /**
     * Swapping the transformation method changes only how the text is displayed, not its contents.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            this.passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }
}
