/*
 * Runs listFile.connectToCamera() on its own thread, off the caller's thread.
 */
package com.gallazo.w_dvp2p_hd;

public class ConnectThread extends Thread {
	final ListFile listFile;

	public ConnectThread(ListFile listFile) {
		this.listFile = listFile;
	}
	@Override
	public void run() {
		listFile.connectToCamera();
	}	
}
