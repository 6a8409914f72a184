/*
 * Connects to the camera and reads units in a loop until stopReceiveRequested is set. Video
 * payloads are sorted into MJPEG or H.264, and for H.264 the SPS and PPS are copied into the view
 * for the hardware decoder. Each video frame is either rejected by shouldDropFrame or appended to
 * inputSource while holding frameLock, the same lock the decode thread uses when it takes frames
 * out. Audio payloads go straight to outputSink. hwState, set here, is what the decode thread
 * polls before it starts.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.util.Arrays;

/**
 * Reads frames from the camera socket and puts them into the video and audio queues.
 */
public class FrameReceiveThread extends Thread {

    int count=0;
    SocketView view;

    FrameReceiveThread(SocketView view) {
        this.view = view;
    }

    /**
     * Decides whether an incoming video frame stays out of inputSource, judging by how far the
     * queue has backed up. For MJPEG the answer is always false, but a long queue is trimmed as a
     * side effect. For H.264 the limit depends on slice, the number of P slices since the last
     * IDR. As the backlog grows, frames late in a long group of pictures are rejected first.
     */
    public boolean shouldDropFrame(int type,int slice,int spspps) {
        int levelTh = 0;
        boolean rt = false;

        if (type == 1) {
            if (SocketView.pacingEnabled) {
                // The threshold is 1 when pacing is off.
                levelTh = SocketView.coeffTableA[SocketView.bufferLevel];
            } else {
                levelTh = 1;
            }
            // When the MJPEG queue exceeds the threshold, the three oldest frames are discarded
            // and startTimeMs is cleared. The decode thread then re-anchors its clock on the next
            // frame it takes. The incoming frame itself is still queued.
            if (view.inputSource.size() > levelTh) {
                for (int i = 0; i < 3; i++) {
                    view.inputSource.removeFirst();
                }
                rt = false;
                view.startTimeMs = 0;
            } else {
                rt = false;
            }
        } else if (type == 2) {
            // SPS and PPS units are never dropped, whatever the queue size.
            if (spspps == 1) {

                rt = false;
            } else {
                // Queue sizes and limits: 2 to 5 drops slice above 13, 6 to 10 above 11, 11 to 20
                // above 9, 21 to 30 above 8. For example, a queue of 8 with slice 12 drops the
                // frame, while slice 11 keeps it.
                if (view.inputSource.size() <= 30) {
                    if (view.inputSource.size() <=1) {
                        rt = false;
                    } else if (view.inputSource.size() <= 5) {
                        if (slice > 13) {
                            rt = true;
                        }
                    } else if (view.inputSource.size() <= 10) {
                        if (slice > 11) {
                            rt = true;
                        }
                    } else if (view.inputSource.size() <= 20) {
                        if (slice > 9) {
                            rt = true;
                        }
                    } else if (view.inputSource.size() <= 30) {
                        if (slice > 8) {
                            rt = true;
                        }
                    } else if (view.inputSource.size() <= 40) {
                        if (slice > 7) {
                            rt = true;
                        }
                    } else if (view.inputSource.size() <= 50) {
                        if (slice > 6) {
                            rt = true;
                        }
                    }
                } else {
                    // With more than 30 frames queued, every H.264 frame except SPS or PPS is
                    // dropped, IDR frames included.
                    rt = true;
                }
            }
        }
        return rt;
    }

    @Override
    public void run() {
        byte[] buf = null;
        count=0;

        // connect returns null when the socket cannot be opened. In that case run ends without
        // reading anything.
        view.videoStream = VideoSocketStream.connect(view.host, view.port, view.channel,view.handler);
        if (view.videoStream != null) {
            long lastKeepAlive = System.currentTimeMillis();
            // For H.264, slice counts P slices since the last IDR. For MJPEG it just cycles from 0
            // to 7.
            int slice = 0;
            int frameCount = 0;

            while (!view.stopReceiveRequested) {
                try {
                    // Returns null for a unit it skipped. On an I/O error it rewinds to the unit's
                    // header before throwing, so the next pass reads the same unit again.
                    buf = view.videoStream.readFrame();

                    long cur= System.currentTimeMillis();

                    // Every 5 s sends a keepalive and stores frames per second in receiveRate, e.g. 150
                    // frames gives 30.0. The check runs only after readFrame returns.
                    if (cur - lastKeepAlive > 5000) {
                        view.videoStream.sendKeepAlive();
                        view.receiveRate = frameCount / 5.0f;
                        frameCount=0;
                        lastKeepAlive = cur;
                    }

                    // packet type 1 is video
                    if (view.videoStream.packetType == 1) {
                        if (buf != null) {
                            boolean spsppsFlag = false;
                            // A payload that matches neither signature keeps type 0.
                            // shouldDropFrame never drops it, so it is queued, and the decode
                            // thread hands the codec an empty buffer in its place.
                            int type = 0;

                            // type 1 is MJPEG, type 2 is H.264
                            if ((buf[0] & 0xff) == 0xff && (buf[1] & 0xff) == 0xd8) {

                                // Under HW decoding, hwState 4 tells the waiting decode thread
                                // that the stream is MJPEG.
                                if(Socket_Player.decodeType.equals("HW"))
                                {
                                    view.hwState=4;
                                }
                                type = 1;
                                view.frameType = type;
                                slice++;
                                if (slice > 7) slice = 0;
                            } else if (buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == 0x00) {
                                type = 2;
                                view.frameType = type;
                                // NAL header: 37 IDR slice, 33 P slice, 39 SPS, 40 PPS
                                if ((buf[4] & 0xff) == 37) {
                                    // Records how many P slices came since the previous IDR. For
                                    // example, IDR, then 14 P slices, then IDR gives gopSize 14.
                                    view.gopSize = slice;
                                    slice = 0;
                                } else if ((buf[4] & 0xff) == 33) {
                                    slice++;
                                } else if ((buf[4] & 0xff) == 39 && buf.length < 100) {

                                    // Only units shorter than 100 bytes count as SPS. A longer one
                                    // falls through as an ordinary type-2 frame with spsppsFlag
                                    // false.
                                    spsppsFlag = true;
                                    if(Socket_Player.decodeType.equals("HW")) {
                                        // Until both are stored, the newest SPS is kept.
                                        // Afterwards a differing SPS resets hwState to SPS
                                        // only, so the next PPS is stored again, and message 1538
                                        // is sent.
                                        if ((view.hwState & 0x3) != 0x3) {
                                            Log.e("SocketView:", "SPS new:" + buf.length);
                                            view.hwState |= 1;
                                            view.spsBuffer = new byte[buf.length];
                                            System.arraycopy(buf, 0, view.spsBuffer, 0, buf.length);

                                        } else {
                                            // changed is set when the length or any byte differs.
                                            // An identical repeated SPS leaves hwState and
                                            // spsBuffer as they are.
                                            boolean changed = false;
                                            if (view.spsBuffer.length != buf.length) {
                                                changed = true;
                                            } else if (view.spsBuffer.length == buf.length) {
                                                if (!Arrays.equals(view.spsBuffer, buf)) {
                                                    changed = true;
                                                }
                                            }

                                            if (changed) {
                                                Log.e("SocketView:", "buflen:" + buf.length);
                                                view.hwState = 1;
                                                view.spsBuffer = new byte[buf.length];
                                                System.arraycopy(buf, 0, view.spsBuffer, 0, buf.length);


                                                Message message = new Message();
                                                message.what = 1538;
                                                view.player.messageHandler.sendMessage(message);
                                            }
                                        }



                                    }
                                } else if ((buf[4] & 0xff) == 40 && buf.length < 100) {
                                    spsppsFlag = true;
                                    if(Socket_Player.decodeType.equals("HW")) {
                                        // After both parameter sets are stored, further PPS units
                                        // are ignored until a changed SPS clears bit 1.
                                        if ((view.hwState & 0x3) != 0x3) {
                                            Log.e("SocketView:", "PPS new:" + buf.length);
                                            view.hwState |= 2;
                                            view.ppsBuffer = new byte[buf.length];
                                            System.arraycopy(buf, 0, view.ppsBuffer, 0, buf.length);
                                        }
                                    }
                                }

                            }
                            // Holding frameLock makes the drop decision and the append one step
                            // relative to the decode thread's peek and remove.
                            synchronized (view.frameLock) {


                                // A rejected frame only stays out of the queue. It is still
                                // counted in frameCount below.
                                if (shouldDropFrame(type, slice, spsppsFlag ? 1 : 0)) {
                                } else {

                                    view.inputSource.addFrame(buf, view.videoStream.payloadLength, view.videoStream.videoTimestamp, type);

                                }
                            }
                            // frameCount counts IDR and P frames and MJPEG frames, but not SPS,
                            // PPS or type-0 units. It includes dropped frames, so receiveRate
                            // measures arrival rather than what reached the decoder.
                            if (type == 2 && (buf[4] == 37 || buf[4] == 33)) {
                                frameCount++;

                            } else if (type == 1) {
                                frameCount++;

                            }

                        }
                    } else if (view.videoStream.packetType == 2) {
                        if (buf != null) {
                            // Audio is queued as type 3 with its own timestamp and is never
                            // dropped here. AudioPlayThread2 later paces or discards it against
                            // lastFrameTime.
                            view.outputSink.addFrame(buf, view.videoStream.payloadLength, view.videoStream.audioTimestamp, 3);

                        }
                    }
                } catch (EOFException e) {
                    // The camera closed the stream: no more frames come on this socket.
                    break;
                } catch (Exception e) {
                    // Any other exception, such as a read timeout from the socket or an index
                    // error on a payload shorter than five bytes, is printed. The loop then goes
                    // on to the next read.
                    e.printStackTrace();
                }
            }
        }
    }

}
