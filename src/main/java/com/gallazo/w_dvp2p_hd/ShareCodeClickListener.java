/*
 * Exports or imports a device's TUTK credentials through the clipboard. With editMode 1 it copies
 * "fdv_share:" plus the encrypted "uid;password". Otherwise it reads the clipboard, strips that
 * prefix, decrypts the rest and fills the uid and password fields. When no valid code is found, it
 * falls back to the manual import dialog.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class ShareCodeClickListener implements View.OnClickListener {
	final EditUrlActivity activity;
	
	ShareCodeClickListener(EditUrlActivity editurlactivity) {
		activity = editurlactivity;
	}

	public void onClick(View view) {
		if (activity.editMode == 1) {

			String uid = ((EditText) activity.findViewById(R.id.txtTUTK)).getText().toString();
			String password = ((EditText) activity.findViewById(R.id.txtTUTKPass)).getText().toString();

			String shareCode = "fdv_share:" + activity.encrypt(uid + ";" + password);
			((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(shareCode); // 将内容放入粘贴管理器

			Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.tip_shareexport),
					Toast.LENGTH_SHORT).show();

		} else {

			// 分享码解码

			boolean isErr = true;
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			String sCode = clipboard.getText() != null ? clipboard.getText().toString() : null;

			// Only text starting with the prefix is accepted, and substring(10) removes the
			// prefix's 10 chars.
			if ((sCode != null) && (sCode != "") && (sCode.indexOf("fdv_share:") == 0)) {

				sCode = sCode.substring(10, sCode.length());
				sCode = activity.decrypt(sCode);

				// The uid takes chars 0–19 and index 20 is skipped. A result of exactly 21 chars
				// clears the password, while a longer one gives it everything from index 21. For
				// example, a 25-char result gives a 4-char password.
				if ((sCode != "") && (sCode.length() >= 21)) {

					isErr = false;
					((EditText) activity.findViewById(R.id.txtTUTK)).setText(sCode.substring(0, 20));
					if (sCode.length() > 21) {
						((EditText) activity.findViewById(R.id.txtTUTKPass)).setText(sCode
								.substring(21, sCode.length()));
					} else {
						((EditText) activity.findViewById(R.id.txtTUTKPass)).setText("");
					}
				}
			}

			if (isErr) {
				Toast.makeText(activity.getApplicationContext(),
						activity.getResources().getString(R.string.tip_shareerror), Toast.LENGTH_SHORT).show();
				// no share code on the clipboard: let the user type one (ImportShareCodeListener)
				activity.showDialog(1);
			}
		}
	}
}
