/*
 * Polls the shared static download state every 200 ms on the UI handler and updates the
 * notification's progress bar and text. It stops once the download reaches 100% or
 * ListFile.destroyed is 1. At that point it cancels the notification, shows a toast and calls
 * waitForWorker.
 */
package com.gallazo.w_dvp2p_hd;

class DownloadProgressRunnable implements Runnable {
	final GridFile gridFile;

	
	 DownloadProgressRunnable(GridFile gridfile) {
		gridFile = gridfile;
	}

	public void run() {
		long downloaded;
		long total;
		int percent;
		// Above 100 KiB, both values are counted in 100 KiB units, a last partial unit of the total
		// as a whole one. Example: 1,048,576 total and 524,288 done give 11 and 5, so 45%.
		if (GridFile.totalBytes > 102400L) {
			total = (GridFile.totalBytes + 102399L) / 102400L;
			downloaded = GridFile.lastFileSize / 102400L;
		} else {
			downloaded = GridFile.lastFileSize;
			total = GridFile.totalBytes;
		}
		// Once lastFileSize reaches totalBytes, 100 is used directly, so a total of zero never
		// reaches the division.
		if (GridFile.lastFileSize < GridFile.totalBytes) {
			percent = (int) (downloaded * 100L / total);
		} else {

			percent = 100;
		}

		if (percent > 100) {
			percent = 100;
		}
		// A download still below 1% shows 1.
		if (percent <= 0) {
			percent = 1;
		}

		gridFile.downloadNotification.contentView.setProgressBar(R.id.pb, 100, percent, false);
		gridFile.downloadNotification.contentView.setTextViewText(R.id.down_tv, gridFile.getString(R.string.downing)
				+ GridFile.storageFile);
		gridFile.notifyProgress();
		if (ListFile.destroyed == 1) {
			gridFile.notificationManager.cancel(gridFile.notificationId);
			gridFile.showToast(GridFile.storageFile.getName()
					+ gridFile.getString(R.string.downinterrupt));
			gridFile.waitForWorker();
		} else {
			// Reposting itself keeps the loop running until percent reaches 100 or destroyed is
			// set.
			if (percent < 100) {
				gridFile.uiHandler.postDelayed(gridFile.progressRunnable, 200L);
			} else {
				gridFile.notificationManager.cancel(gridFile.notificationId);
				gridFile.showToast(GridFile.storageFile.getName() + " "
						+ gridFile.getString(R.string.downok));
				
				gridFile.waitForWorker();
			}
		}
	}
}
