/*
 * Saves the edit form as a camera record. It reads every field, replaces bad ports with WebcamInfo
 * defaults and builds the codec flags. It then inserts a new record when editMode is 0, or updates
 * record wcid otherwise, and closes the helper. A success dialog follows, and its OK button
 * finishes the activity. The name is always the lstP2PCamera string and the user is always
 * "admin".
 */
package com.gallazo.w_dvp2p_hd;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

class SaveDeviceClickListener implements android.view.View.OnClickListener {
	final EditUrlActivity activity;
	
	SaveDeviceClickListener(EditUrlActivity editurlactivity) {
		activity = editurlactivity;
	}

	public void onClick(View view) {
		String nick = ((EditText) activity.findViewById(R.id.txtNick)).getText().toString();
		String name = activity.getResources().getString(R.string.lstP2PCamera);
		String password = ((EditText) activity.findViewById(R.id.txtPass)).getText().toString();
		String ip = ((EditText) activity.findViewById(R.id.txtIP)).getText().toString();
		String cmdPort = ((EditText) activity.findViewById(R.id.txtCPort)).getText().toString();
		String videoPort = ((EditText) activity.findViewById(R.id.txtVPort)).getText().toString();
		String uid = ((EditText) activity.findViewById(R.id.txtTUTK)).getText().toString();
		String uidPass = ((EditText) activity.findViewById(R.id.txtTUTKPass)).getText().toString();
		// An empty or non-numeric port is saved as the default that a new camera's form shows.
		if (!cmdPort.matches("\\d{1,9}"))
			cmdPort = "" + new WebcamInfo().mediaPort;
		if (!videoPort.matches("\\d{1,9}"))
			videoPort = "" + new WebcamInfo().port;
		CheckBox h264Box = activity.findViewById(R.id.cbH264);
		CheckBox mjpgBox = activity.findViewById(R.id.cbMJPG);

		// The codec string is "H" when cbH264 is checked, "M" for cbMJPG, "HM" for both and "" for
		// neither.
		String codecs = "";
		if (h264Box.isChecked()) {
			codecs += "H";
		}
		if (mjpgBox.isChecked()) {
			codecs += "M";
		}

		String user = "admin";

		if (name.equals("")) {
		}

		if (activity.editMode == 0) {
			// check是否已存在
			if (activity.helper.countByTutk(uid) != 0) {
				Toast.makeText(activity.getApplicationContext(), name + activity.getResources().getString(R.string.tip_alreadyexist), Toast.LENGTH_LONG)
						.show();
				return;
			}

			activity.helper.insertWebcam(name, user, password, ip, Integer.parseInt(cmdPort), Integer.parseInt(videoPort), codecs, uid, uidPass, activity.cameraMode, activity.streamMode, nick);
			activity.helper.close();
		} else {
			// An edit is saved with no duplicate uid check.
			activity.helper.updateWebcam(activity.wcid, name, user, password, ip, Integer.parseInt(cmdPort),
					Integer.parseInt(videoPort), codecs, uid, uidPass, activity.cameraMode, activity.streamMode, nick);
			activity.helper.close();
		}

		// The success dialog is shown only after close has returned.
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

		if (activity.editMode == 0) {
			builder.setTitle(activity.getResources().getString(R.string.tip_addsucess));
		} else {
			builder.setTitle(activity.getResources().getString(R.string.tip_editsucess));
		}

		builder.setPositiveButton(activity.getResources().getString(R.string.ok), new SaveSuccessDialogListener(this));

		builder.create();
		builder.show();
	}

}
