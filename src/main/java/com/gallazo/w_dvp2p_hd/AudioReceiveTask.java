/*
 * Polls the AV channel for audio on the "Audio Thread" that StreamView.startStream starts. Each
 * frame with a positive length is added to the view's audioQueue together with the timestamp from
 * its 16-byte info header. The loop ends on the static stopAudio flag, a negative buffer check, an
 * interrupted wait or one of three session error codes; other non-positive receive results are
 * dropped and polling goes on.
 */
package com.gallazo.w_dvp2p_hd;

import com.tutk.IOTC.AVAPIs;

public class AudioReceiveTask implements Runnable {
    final StreamView view;
    private int avIndex;

    public AudioReceiveTask(StreamView view, int avIndex) {
        this.view = view;
        this.avIndex = avIndex;
    }

    @Override
    public void run() {
        System.out.printf("[%s] Start\n", Thread.currentThread().getName());
        byte[] frmInfoBuf = new byte[16];
        byte[] buf = new byte[1024];
        while (true) {
            // stopAudio is static, so one StreamView's stopReceiving ends the audio task of every
            // instance; startStream clears it again.
            if (StreamView.stopAudio) {
                break;
            }
            int ret = AVAPIs.avCheckAudioBuf(this.avIndex);
            if (ret < 0) {
                System.out.printf("[%s] avCheckAudioBuf() failed: %d\n", Thread.currentThread().getName(), ret);
                break;
            }
            // Results from 0 to 2 make the task wait 120 ms and poll again; a frame is read only
            // when the check returns 3 or more.
            if (ret < 3) {
                try {
                    Thread.sleep(120L);
                } catch (InterruptedException e1) {
                    System.out.println(e1.getMessage());
                    break;
                }
            } else {
                int[] outFrmNo = new int[1];
                int ret2 = AVAPIs.avRecvAudioData(this.avIndex, buf, 1024, frmInfoBuf, frmInfoBuf.length, outFrmNo);
                if (ret2 == -20015) {
                    System.out.printf("[%s] AV_ER_SESSION_CLOSE_BY_REMOTE\n", Thread.currentThread().getName());
                    break;
                }
                if (ret2 == -20016) {
                    System.out.printf("[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT\n", Thread.currentThread().getName());
                    break;
                }
                if (ret2 != -20010) {
                    if (ret2 != -20014) {
                        if (ret2 > 0) {
                            int timestamp = this.view.parseTimestamp(frmInfoBuf);
                            System.out.printf("[%d]Audio TimeStamp\n", timestamp);
                            synchronized (this.view.audioQueue) {
                                // buf is reused on every pass, so only its first ret2 bytes belong
                                // to this frame; the lock is the same one AudioPlayerThread holds
                                // while reading and removing frames.
                                this.view.audioQueue.addFrame(buf, ret2, timestamp, 3);
                            }
                        }
                    }
                } else {
                    System.out.printf("[%s] Session cant be used anymore\n", Thread.currentThread().getName());
                    break;
                }
            }
        }
        System.out.printf("[%s] Exit\n", Thread.currentThread().getName());
    }
}
