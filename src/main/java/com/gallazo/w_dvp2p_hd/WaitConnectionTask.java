/*
 * Wraps List1.WaitConnection() in a Runnable, so whichever thread runs it blocks in that call.
 */
package com.gallazo.w_dvp2p_hd;

/**
 * Runs List1.WaitConnection() on the calling thread.
 */
class WaitConnectionTask implements Runnable {
	final List1 list;

	WaitConnectionTask(List1 list) {
		this.list = list;
	}

	public void run() {
		list.WaitConnection();
	}
}
