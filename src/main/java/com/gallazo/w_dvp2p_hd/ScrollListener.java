package com.gallazo.w_dvp2p_hd;

import android.util.Log;
import android.widget.AbsListView;

class ScrollListener implements AbsListView.OnScrollListener{
	final ListFile listFile;
	
	ScrollListener(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleIndex, int visibleCount, int totalCount) {
		Log.e(ListFile.logTag, "Scroll,first:" + firstVisibleIndex + ",visible:" + visibleCount + ",total:" + totalCount);
        // Records the first visible row and the visible count only while thumbsLoading is 0. A
        // visible count of 0 is ignored so visibleRows never becomes 0.
        if (listFile.thumbsLoading == 0 && visibleCount > 0)
        {
            listFile.firstVisibleRow = firstVisibleIndex;
            listFile.visibleRows = visibleCount;
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int stateCode) {
		Log.e(ListFile.logTag, "scrollchanged:" + stateCode);
        // Touch scrolling stops thumbnail loading. Idle restarts it from the recorded first
        // visible row.
        if (stateCode == SCROLL_STATE_TOUCH_SCROLL)
        {
            if (listFile.thumbLoader != null)
            {
                boolean retry = true;
                while (retry)
                    try {
                    	// Blocks the UI thread until the loader ends. An interrupted join is
                    	// retried until it completes.
                    	listFile.thumbLoader.join();
                        retry = false;
                    } catch (InterruptedException e) {}
                listFile.thumbLoader = null;
            }
            return;
        }
        
        if (stateCode == SCROLL_STATE_IDLE && listFile.thumbLoader == null)
        {
            listFile.pageIndex = listFile.firstVisibleRow;
            ListFile.destroyed = 0;
            listFile.thumbLoader = new ThumbLoader(listFile);
            listFile.thumbLoader.start();
            listFile.thumbsLoading = 1;
        }
	}

}
