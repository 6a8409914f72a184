/*
 * Applies a share code typed into the import dialog. The activity decrypts the trimmed text. A
 * result of 27 or more chars fills the TUTK uid with chars 0–19 and the password with everything
 * from index 21. A shorter result shows the share error toast.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class ImportShareCodeListener implements android.content.DialogInterface.OnClickListener {
	final EditUrlActivity activity;
	private final View rootView;
	
    ImportShareCodeListener(EditUrlActivity editurlactivity, View view)
    {
        activity = editurlactivity;
        rootView = view;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        boolean failed = true;
        String code = ((EditText)rootView.findViewById(R.id.text_edit)).getEditableText().toString().trim();
        
        code = activity.decrypt(code);

        // Example: a 30-char result gives uid chars 0–19 and password chars 21–29. Index 20 is
        // skipped; that is where ShareCodeClickListener puts ';' after a 20-char uid.
        if (code != "" && code.length() >= 27)
        {
	        failed = false;
	        ((EditText)activity.findViewById(R.id.txtTUTK)).setText(code.substring(0, 20));
	        ((EditText)activity.findViewById(R.id.txtTUTKPass)).setText(code.substring(21, code.length()));
        }

        if (failed)
    	{
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.tip_shareerror), Toast.LENGTH_SHORT).show();
    	}
    }
}
