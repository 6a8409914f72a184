/*
 * Runs listFile.loadFileList() on its own thread, off the caller's thread.
 */
package com.gallazo.w_dvp2p_hd;

public class FileListThread extends Thread {
	final ListFile listFile;

	public FileListThread(ListFile listFile) {
		this.listFile = listFile;
	}
	
	@Override
	public void run() {
		listFile.loadFileList();
	}
}
