package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.view.View;

class MoreMenuListener implements DialogInterface.OnClickListener {
	final ListFile listFile;
	
	MoreMenuListener(ListFile list) {
		listFile = list;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Item 0 enters selection mode, and only when not already in it.
		if (whichButton == 0) {
			if (ListFile.viewMode == 0) {
				ListFile.viewMode = 1;
				listFile.showFileList(ListFile.fileItems.size());
				listFile.menuLayout.setVisibility(View.VISIBLE);
			}
		}
		else if (whichButton == 1) {
			// Items 1 and 2 set the FileComparator key to 0 (date) or 1 (size) and flip the sign
			// of sortOrder to reverse the order. They then re-sort and restart thumbnail
			// loading from row 0, showing 4 rows.
			listFile.sortKey = 0;
            listFile.sortOrder *= -1;
            listFile.refreshFileList();
            ListFile.destroyed = 0;
            listFile.firstVisibleRow = 0;
            listFile.visibleRows = 4;
            listFile.thumbLoader = new ThumbLoader(listFile);
            listFile.thumbLoader.start();
            // While thumbsLoading is nonzero, item taps open no dialog and scroll position is not
            // recorded.
            listFile.thumbsLoading = 1;
		}
		else if (whichButton == 2) {
			listFile.sortKey = 1;
            listFile.sortOrder *= -1;
            listFile.refreshFileList();
            ListFile.destroyed = 0;
            listFile.firstVisibleRow = 0;
            listFile.visibleRows = 4;
            listFile.thumbLoader = new ThumbLoader(listFile);
            listFile.thumbLoader.start();
            listFile.thumbsLoading = 1;
		}
	}
	
}
