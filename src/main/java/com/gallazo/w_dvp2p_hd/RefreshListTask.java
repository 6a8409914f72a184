/*
 * Lets a worker thread ask for a camera list reload. runOnUiThread runs it at once when the caller
 * is already on the UI thread.
 */
package com.gallazo.w_dvp2p_hd;

/**
 * Started on a worker thread; hands the list reload to the UI thread.
 */
class RefreshListTask implements Runnable {
	final List1 list;

	RefreshListTask(List1 list) {
		this.list = list;
	}

	public void run() {
		list.runOnUiThread(list.cameraRefresher);
	}
}
