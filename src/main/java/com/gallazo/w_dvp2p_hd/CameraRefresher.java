/*
 * A runnable that only calls refreshcameraList. RefreshListTask posts it to the UI thread through
 * list.cameraRefresher.
 */
package com.gallazo.w_dvp2p_hd;

/**
 * Reloads the camera list; it touches the views, so it runs on the UI thread.
 */
class CameraRefresher implements Runnable {
	final List1 list;

	CameraRefresher(List1 list) {
		this.list = list;
	}

	public void run() {
		list.refreshcameraList();
	}
}
