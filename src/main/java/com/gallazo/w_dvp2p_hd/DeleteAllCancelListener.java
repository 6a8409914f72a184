package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

/**
 * Cancel button of the delete, delete-all and mobile-data dialogs. Clicking it takes no action of
 * its own.
 */
class DeleteAllCancelListener implements DialogInterface.OnClickListener {
	final ListFile listFile;
	
	DeleteAllCancelListener(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int position) {
	}
}
