/*
 * Reads video frames from the AV channel on the "Video Thread" that StreamView.startStream starts.
 * It appends each frame with a positive length to the view's videoQueue, together with the
 * timestamp from its 16-byte info header; the overlay render thread then decodes and draws these
 * frames. The loop ends when the static stopVideo flag is set, when a wait is interrupted, or when
 * the receive call returns one of three session-ending codes.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

import com.tutk.IOTC.AVAPIs;

public class VideoReceiveTask implements Runnable {
    private int avIndex;
    final StreamView view;

    public VideoReceiveTask(StreamView videoView, int avIndex) {
        this.view = videoView;
        this.avIndex = avIndex;
    }

    @Override
    public void run() {
        Log.i("com.rtspactivity", Thread.currentThread().getName());
        byte[] frameinfo = new byte[16];
        // One 150000-byte buffer is reused for every frame and passed to addFrame with the
        // received length ret.
        int VIDEO_BUFFER_SIZE = 150000;
        byte[] videoBuffer = new byte[VIDEO_BUFFER_SIZE];
        while (true) {
            if (StreamView.stopVideo) {
                break;
            }
            int[] outFrmNo = new int[1];
            int ret = AVAPIs.avRecvFrameData(this.avIndex, videoBuffer, VIDEO_BUFFER_SIZE, frameinfo, frameinfo.length, outFrmNo);
            // A result of -20012 makes the task wait 30 ms and retry; -20014 and -20013 are logged
            // with the frame number and skipped.
            if (ret == -20012) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e1) {
                    System.out.println(e1.getMessage());
                    break;
                }
            } else if (ret == -20014) {
                System.out.printf("[%s] Lost video frame number[%d]\n", Thread.currentThread().getName(), outFrmNo[0]);
            } else if (ret == -20013) {
                System.out.printf("[%s] Incomplete video frame number[%d]\n", Thread.currentThread().getName(), outFrmNo[0]);
            } else if (ret == -20015) {
                System.out.printf("[%s] AV_ER_SESSION_CLOSE_BY_REMOTE\n", Thread.currentThread().getName());
                break;
            } else if (ret == -20016) {
                System.out.printf("[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT\n", Thread.currentThread().getName());
                break;
            } else if (ret != -20010) {
                // Positive results are queued with the header timestamp; zero and unlisted
                // negative results are dropped and the loop continues.
                if (ret > 0) {
                    int timestamp = this.view.parseTimestamp(frameinfo);
                    System.out.printf("[%d]video TimeStamp\n", timestamp);
                    this.view.videoQueue.addFrame(videoBuffer, ret, timestamp, 1);
                }
            } else {
                System.out.printf("[%s] Session cant be used anymore\n", Thread.currentThread().getName());
                break;
            }
        }
        System.out.printf("[%s] Exit\n", Thread.currentThread().getName());
    }
}
