/*
 * Opens the view's socket stream on this thread, then sends a keep-alive whenever more than 5000
 * ms have passed since the last one, sleeping 1000 ms between checks, until playbackStopRequested
 * is set. If connect returns null the thread ends at once; exceptions from a send or a sleep are
 * printed and the loop continues.
 */
package com.gallazo.w_dvp2p_hd;

public class StreamKeepAliveThread extends Thread {
    final MyTextureView view;

    public StreamKeepAliveThread(MyTextureView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.socketStream = VideoSocketStream.connect(this.view.rtspUrl, this.view.rtspPort, this.view.channelId, this.view.handler);
        if (this.view.socketStream != null) {
            long lastKeepAlive = System.currentTimeMillis();
            while (!this.view.playbackStopRequested) {
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastKeepAlive > 5000) {
                        // the next keep-alive is scheduled even if this one fails
                        lastKeepAlive = now;
                        this.view.socketStream.sendKeepAlive();
                    } else {
                        Thread.sleep(1000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
