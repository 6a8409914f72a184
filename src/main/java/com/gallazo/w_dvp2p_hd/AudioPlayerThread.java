/*
 * Feeds queued audio frames to the view's AudioTrack on its own thread. It writes the head frame
 * only once that frame's timestamp is at least 20 below the videoTimestamp the overlay thread last
 * set: with videoTimestamp 1000, a frame stamped 980 plays and one stamped 981 waits. The loop
 * runs until stopAudioPlayback is set, then stops the track.
 */
package com.gallazo.w_dvp2p_hd;

public class AudioPlayerThread extends Thread {
    final StreamView view;

    public AudioPlayerThread(StreamView view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            this.view.audioTrack.play();
            while (!this.view.stopAudioPlayback) {
                synchronized (this.view.audioQueue) {
                    // play audio only once the video has caught up with it
                    if (this.view.audioQueue.peekLength() > 0 && this.view.audioQueue.peekTimestamp() <= this.view.videoTimestamp - 20) {
                        this.view.audioTrack.write(this.view.audioQueue.peekFrame().data, 0, this.view.audioQueue.peekLength());
                        this.view.audioQueue.removeFirst();
                    }
                }
            }
            this.view.audioTrack.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
