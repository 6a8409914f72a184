package com.gallazo.w_dvp2p_hd;

/**
 * Updates the download notification and reposts itself every 200 ms until the download completes
 * or destroyed is set.
 */
class RefreshRunnable implements Runnable{
	final ListFile listFile;
	
	RefreshRunnable(ListFile listFile) {
		this.listFile = listFile;
	}
	
	@Override
    public void run()
    {
        long total;
        long done;
        // large files are counted in 100 KB units
        if (ListFile.totalBytes > 100 * 1024L)
        {
            // total counts a last partial unit as a whole one, so done stays below total until
            // every byte is in. Worked example: totalBytes 5,242,880 gives total 52 and bytesDone
            // 2,621,440 gives done 25, so progress is 25*100/52 = 48.
            total = (ListFile.totalBytes + 100 * 1024L - 1) / (100 * 1024L);
            done = ListFile.bytesDone / (100 * 1024L);
        }
        else
        {
            done = ListFile.bytesDone;
            total = ListFile.totalBytes;
        }
        int i = 100;
        // The division only runs while bytesDone < totalBytes, so total is at least 1 and never
        // zero.
        if (ListFile.bytesDone < ListFile.totalBytes) i = (int)(done * 100L / total);
        int progress = i > 100? 100: i;
        // Clamped to the range 1..100 so the bar never shows as empty.
        progress = progress>0? progress: 1;
        listFile.notification.contentView.setProgressBar(R.id.pb, 100, progress, false);
        listFile.notification.contentView.setTextViewText(R.id.down_tv, listFile.getString(R.string.downing) + listFile.getFileBaseName(ListFile.partFile));
        listFile.showDownloadNotification();
        // Interruption is checked before completion, so a download stopped at 100% still reports
        // as interrupted.
        if (ListFile.destroyed == 1)
        {
            listFile.notificationManager.cancel(listFile.notificationId);
            listFile.showToast(listFile.getFileBaseName(ListFile.partFile) + listFile.getString(R.string.downinterrupt));
            listFile.stopWorkers();
        }
        else if (progress < 100)
        {
            // Reposting only stops in the interrupted and completed branches.
            listFile.uiHandler.postDelayed(listFile.refreshRunnable, 200L);
        }
        else
        {
            listFile.notificationManager.cancel(listFile.notificationId);
            listFile.showToast(listFile.getFileBaseName(ListFile.partFile) + " " + listFile.getString(R.string.downok));
            listFile.stopWorkers();
        }
    }
}
