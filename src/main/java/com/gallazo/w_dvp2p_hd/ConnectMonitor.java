/*
 * Runs on its own thread and stores the connection result in view.videoStream; a null result ends
 * the thread at once, with no keep-alives sent.
 */
package com.gallazo.w_dvp2p_hd;

/**
 * Opens the stream connection, then sends keep-alives until stopReceiveRequested is set.
 */
public class ConnectMonitor extends Thread {

	SocketView view;

	ConnectMonitor(SocketView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.videoStream = VideoSocketStream.connect(view.host, view.port, view.channel, view.handler);

		if (view.videoStream != null) {
			long lastKeepAlive = System.currentTimeMillis ();

			while (! view.stopReceiveRequested) {

				try {
					long currentTime = System.currentTimeMillis();
					// A keep-alive goes out once more than 5000 ms have passed since the last one,
					// and every other pass sleeps 1000 ms, so the stop flag is checked about once
					// a second.
					if (currentTime - lastKeepAlive > 5000) {
						lastKeepAlive = currentTime;
						view.videoStream.sendKeepAlive();
					} else {
						Thread.sleep(1000);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
