/*
 * Handles OK on the save success dialog. A new camera adds one to List1.cameraCount, and then the
 * edit activity finishes with RESULT_OK and its own intent.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.content.DialogInterface;

class SaveSuccessDialogListener implements DialogInterface.OnClickListener {
	final SaveDeviceClickListener parent;
	
	SaveSuccessDialogListener(SaveDeviceClickListener saveDeviceClickListener) {
		parent = saveDeviceClickListener;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (parent.activity.editMode == 0) {
			List1.cameraCount = List1.cameraCount + 1;
		}
		parent.activity.setResult(Activity.RESULT_OK, parent.activity.intent);
		parent.activity.finish();
	}

}
