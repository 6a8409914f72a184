/*
 * Builds a plain titled dialog whose only content is a padded text view holding the version text.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * A titled dialog showing a version text, followed by a message when there is one.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context, String title, String version, String message) {
		super(context);
		setTitle(title);
		TextView text = new TextView(context);
		text.setPadding(24, 24, 24, 24);
		// A null or empty message shows the version alone, so no trailing blank line appears under
		// it.
		text.setText(message == null || message.length() == 0 ? version : version + "\n" + message);
		setContentView(text);
	}
}
