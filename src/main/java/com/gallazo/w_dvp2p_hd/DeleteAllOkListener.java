/*
 * Starts a bulk delete. It resets ListFile's shared static counters first, then runs the delete
 * thread and the waiting task side by side.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

/**
 * OK of the delete-selected dialog: deletes the selected rows, then DeleteAllTask lists again.
 */
class DeleteAllOkListener implements DialogInterface.OnClickListener {
	final ListFile listFile;

	DeleteAllOkListener(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int position) {
		// set before either starts, so DeleteAllTask cannot find the camera idle too early
		ListFile.destroyed = 0;
		ListFile.busyCount = 1;
		new DeleteSelectedThread(listFile).start();
		new DeleteAllTask(this).execute();
	}
}
