package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

/**
 * OK of the delete dialog: asks the camera to delete currentFile (sent without its dot).
 */
class DeleteOkListener implements DialogInterface.OnClickListener {
	final ListFile listFile;

	DeleteOkListener(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int position) {
		// Only 8.3 names pass, and the dot is dropped: "IMG00001.JPG" becomes "IMG00001JPG". Other
		// names are ignored without a message. lastCommand lets the error toast name the code.
		if (listFile.currentFile.length() == 12 && listFile.currentFile.indexOf(".") == 8) {
			listFile.cameraCommand.setFileName(listFile.currentFile.substring(0, 8) + listFile.currentFile.substring(9, 12));
			listFile.lastCommand = 2048;
			listFile.cameraCommand.sendCommand(listFile.lastCommand);
		}
	}
}
