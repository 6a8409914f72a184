package com.gallazo.w_dvp2p_hd;

import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.util.Arrays;

/**
 * Reads packets on its own thread until playbackStopRequested is set, sending video to videoQueue
 * and audio to audioQueue.
 */
public class FrameReaderThread extends Thread {
    final MyTextureView view;
    int state = 0;

    public FrameReaderThread(MyTextureView view) {
        this.view = view;
    }

    // helper: purge audio if too many queued
    public boolean trimBuffer() {
        int limit = Socket_Player.sampleRate;
        if (MyTextureView.bufferedPlayback) {
            limit = MyTextureView.bufferFrames[MyTextureView.bufferLevel] * Socket_Player.sampleRate / 25;
        }
        // Removes at most one entry per call, and only once the count exceeds twice the limit.
        // With bufferedPlayback, the limit is bufferFrames[bufferLevel] * sampleRate / 25 in integer
        // division.
        if (view.audioQueue.totalLength() > limit * 2) {
            view.audioQueue.removeFirst();
        }
        // Always false, so the caller always adds the audio packet.
        return false;
    }

    // helper: determine whether to drop a frame based on current video queue length
    public boolean shouldDropFrame(int frameType, int framesSinceKeyFrame, int spsPps /* 1 for SPS/PPS frames */) {
        boolean drop = false;
        if (frameType == 1) {
            int threshold = 1;
            if (MyTextureView.bufferedPlayback) threshold = MyTextureView.bufferFrames[MyTextureView.bufferLevel];
            // Type 1 is never dropped. Instead, when the queue is over the threshold, its three
            // oldest entries go and startTimeMs is reset.
            if (view.videoQueue.size() > threshold) {
                for (int i = 0; i < 3; i++) {
                    view.videoQueue.removeFirst();
                }
                view.startTimeMs = 0L;
                drop = false;
            } else {
                drop = false;
            }
        } else if (frameType == 2) {
            drop = true;
            if (spsPps == 1) {
                // always keep SPS/PPS short frames
                drop = false;
            } else {
                // Above 30 queued entries, type 2 frames are always dropped. For example, with 8
                // queued, framesSinceKeyFrame 18 is kept and 21 is dropped.
                if (view.videoQueue.size() <= 30) {
                    if (view.videoQueue.size() <= 1) {
                        drop = false;
                    } else if (view.videoQueue.size() <= 5) {
                        if (framesSinceKeyFrame <= 25) drop = false;
                    } else if (view.videoQueue.size() <= 10) {
                        if (framesSinceKeyFrame <= 20) drop = false;
                    } else if (view.videoQueue.size() <= 20) {
                        if (framesSinceKeyFrame <= 16) drop = false;
                    } else if (view.videoQueue.size() <= 30) {
                        if (framesSinceKeyFrame <= 12) drop = false;
                    } else if (view.videoQueue.size() <= 40) {
                        if (framesSinceKeyFrame <= 8) drop = false;
                    } else if (view.videoQueue.size() <= 50 && framesSinceKeyFrame <= 6) {
                        drop = false;
                    }
                }
            }
        } else {
            drop = false;
        }
        return drop;
    }

    @Override
    public void run() {
        state = 0;
        long lastKeepaliveTimeMs = 0;
        int frameCounter = 0; // counts frames between keepalive points
        int framesSinceKeyFrame = 0; // frames since the last key frame

        // A null stream ends the thread without entering the loop.
        view.socketStream = VideoSocketStream.connect(view.rtspUrl, view.rtspPort, view.channelId, view.handler);

        if (view.socketStream == null) return;

        lastKeepaliveTimeMs = System.currentTimeMillis();

        while (!view.playbackStopRequested) {
            try {
                byte[] buffer = view.socketStream.readFrame();

                long now = System.currentTimeMillis();

                // send keepalive every 5s
                if ((now - lastKeepaliveTimeMs) > 5000) {
                    try {
                        view.socketStream.sendKeepAlive();
                        // frame rate over the last interval
                        view.receiveRate = frameCounter / 5.0F;
                        frameCounter = 0; // reset after sending keepalive
                    } catch (Exception e) {
                        lastKeepaliveTimeMs = now;
                        e.printStackTrace();
                        continue;
                    }
                    lastKeepaliveTimeMs = now;
                }

                // defaults
                int frameType = 0;      // 0=other, 1=JPEG, 2=H.264 NAL unit
                int spsPps = 0;        // 1 for SPS/PPS frames

                if (view.socketStream.packetType == 1) { // video packet
                    if (buffer != null) {
                        // jpeg magic
                        if ((buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xD8) {
                            if (Socket_Player.decodeType.equals("HW")) view.hwState = 4;
                            frameType = 1;
                            view.frameType = 1;
                            framesSinceKeyFrame++;
                            // Keeps framesSinceKeyFrame in the range 0..7 for JPEG streams.
                            if (framesSinceKeyFrame > 7) framesSinceKeyFrame = 0;
                        } else if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0) {
                            frameType = 2;
                            view.frameType = 2;
                            // NALU types
                            if ((buffer[4] & 0xFF) == 0x25) {
                                view.keyFrameInterval = framesSinceKeyFrame;
                                framesSinceKeyFrame = 0;
                            } else if ((buffer[4] & 0xFF) == 0x21) {
                                framesSinceKeyFrame++;
                            } else if ((buffer[4] & 0xFF) == 0x27 && buffer.length < 100) {
                                spsPps = 1;
                                if (Socket_Player.decodeType.equals("HW")) {
                                    // Bit 1 of hwState marks a stored SPS and bit 2 a stored PPS.
                                    // When both are set, later SPS frames are compared instead of
                                    // stored.
                                    if ((view.hwState & 0x3) != 3) { // initial
                                        Log.e("SocketView:", "SPS new:" + buffer.length);
                                        view.hwState |= 1;
                                        view.spsBuffer = new byte[buffer.length];
                                        System.arraycopy(buffer, 0, view.spsBuffer, 0, buffer.length);
                                    } else {
                                        // check for changes
                                        boolean sameLength = (view.spsBuffer.length == buffer.length);
                                        boolean differs = !sameLength;
                                        if (sameLength && !Arrays.equals(view.spsBuffer, buffer)) {
                                            differs = true;
                                        }
                                        if (differs) {
                                            Log.e("SocketView:", "buflen:" + buffer.length);
                                            // Setting hwState to 1 clears the PPS bit and bit 4,
                                            // so the next PPS is stored again.
                                            view.hwState = 1;
                                            view.spsBuffer = new byte[buffer.length];
                                            System.arraycopy(buffer, 0, view.spsBuffer, 0, buffer.length);
                                            Message sMsg = new Message();
                                            sMsg.what = 0x0602;
                                            view.playerHost.messageHandler.sendMessage(sMsg);
                                        }
                                    }
                                }
                            } else if ((buffer[4] & 0xFF) == 0x28 && buffer.length < 100) {
                                spsPps = 1;
                                if (Socket_Player.decodeType.equals("HW")) {
                                    // PPS is only captured until both bits are set. Later PPS
                                    // changes are not compared.
                                    if ((view.hwState & 0x3) != 3) { // initial
                                        Log.e("SocketView:", "PPS new:" + buffer.length);
                                        view.hwState |= 2;
                                        view.ppsBuffer = new byte[buffer.length];
                                        System.arraycopy(buffer, 0, view.ppsBuffer, 0, buffer.length);
                                    }
                                }
                            }
                        }

                        // push to video queue under lock
                        synchronized (view.videoLock) {
                            // JPEG frames take the trimming path, H.264 frames take the table
                            // path, and other frames are kept.
                            if (!shouldDropFrame(frameType, framesSinceKeyFrame, spsPps)) {
                                // push into video queue
                                view.videoQueue.addFrame(buffer, view.socketStream.payloadLength, view.socketStream.videoTimestamp, frameType);
                            }
                        }

                        // Counts only picture frames, including dropped ones, but never SPS/PPS.
                        if ((frameType == 2 && (buffer[4] == 0x25 || buffer[4] == 0x21)) || (frameType == 1)) {
                            frameCounter++;
                        }
                    }

                } else if (view.socketStream.packetType == 2) { // audio packet
                    if (buffer != null) {
                        synchronized (view.audioLock) {
                            if (!trimBuffer()) {
                                view.audioQueue.addFrame(buffer, view.socketStream.payloadLength, view.socketStream.audioTimestamp, 3);
                            }
                        }
                    }
                }

            } catch (EOFException se) {
                // The camera closed the stream: no more frames come on this socket.
                break;
            } catch (Exception se) {
                // Catching here keeps the loop alive, for example when a buffer shorter than 5
                // bytes is indexed, or when a read times out.
                se.printStackTrace();
            }
        }
    }
}
