/*
 * Waits until the receive thread has stored both SPS and PPS, or has marked an MJPEG stream. It
 * then reads the picture size from the SPS and configures an H.264 MediaCodec with the two
 * parameter sets. Each loop pass feeds at most one queued frame from inputSource, paced by
 * timestamps when pacing is on, and takes at most one decoded buffer out. Output is rendered to
 * the surface if one was given; otherwise it is converted to a Bitmap in view.frame. The codec is
 * stopped and released once stopPlayRequested is set.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class H264DecodeThread extends Thread {

    final SocketView view;
    SurfaceHolder surfaceHolder;

    public H264DecodeThread(SocketView view,SurfaceHolder surfaceHolder) {
        this.view=view;
        this.surfaceHolder=surfaceHolder;
    }

    @Override
    public void run() {
        MediaCodec decoder;
        MediaFormat mediaFormat;
        Log.e("SocketView:", "decoder in"+Socket_Player.decodeType);
        // wait until both SPS and PPS, or an MJPEG frame, have arrived
        while (!view.stopPlayRequested) {
            // hwState bit 0 means SPS stored and bit 1 means PPS stored; the value 4 marks an
            // MJPEG frame under HW decoding. Polls every 100 ms.
            if ((view.hwState & 3) == 3 || view.hwState == 4) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // Stopping before the parameter sets arrive ends the thread without creating a codec.
        if (view.stopPlayRequested) {
            Log.e("SocketView:", "SPSPPS not found ,exit decoder thread");
            return;
        }
        if ((view.hwState & 3) == 3) {
            // The stored SPS still starts with its 4-byte start code, because the receive thread
            // reads the NAL header at byte 4. parseSps is given only the bytes after it.
            byte[] sps_buffer = new byte[view.spsBuffer.length - 4];
            System.arraycopy(view.spsBuffer, 4, sps_buffer, 0, sps_buffer.length);
            if (!view.parseSps(sps_buffer, sps_buffer.length)) {
                Log.e("SocketView:", "h264_dec_seq_set, error");
                Message message = new Message();
                message.what = 1537;
                view.player.messageHandler.sendMessage(message);
                return;
            } else {
                Log.e("SocketView:", "h264_dec_seq_set," + view.videoWidth + "," + view.videoHeight);
            }
        } else if (view.hwState == 4) {
            Log.e("SocketView:", "HW found MJPG frame, load display");
            Message message = new Message();
            message.what = 1539;
            view.player.messageHandler.sendMessage(message);
            return;
        }
        try {
            decoder = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            // A codec that cannot be created ends the thread with an unchecked exception.
            throw new RuntimeException(e);
        }
        /*
         * create MediaFormat
         */
        mediaFormat = MediaFormat.createVideoFormat("video/avc", view.videoWidth, view.videoHeight);
        // The full stored units, start codes included, are passed as codec-specific data.
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(view.spsBuffer));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(view.ppsBuffer));
        // The input size limit is one byte per pixel. For example, 1280 by 720 allows 921600 bytes
        // per frame.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, view.videoWidth * view.videoHeight);
        mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);


        // With a surface, decoded frames are drawn onto it by releaseOutputBuffer. Without one,
        // the raw output bytes are read back below.
        if(surfaceHolder != null) {
            decoder.configure(mediaFormat, surfaceHolder.getSurface(), null, 0);
        }
        else {
            decoder.configure(mediaFormat, null, null, 0);

        }
        decoder.start();

        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // decodeRate holds decoded frames per second over 5 s windows, e.g. 125 frames gives 25.0.
        view.decodeRate = 0;
        // future marks the start of the current 5-second rate window.
        long future = System.currentTimeMillis();
        view.byteCount = 0;
        view.startTime = 0;
        view.startTimeMs = 0;
        // true while the queue is still filling up before playback starts
        boolean initLevelDiff = true;
        int frameCount = 0;
        while (!view.stopPlayRequested) {

            try {

                long cur = System.currentTimeMillis();
                if (cur - future > 5000) {
                    view.decodeRate = frameCount / 5.0f;
                    Log.e("SocketView:", "Decrate = " + view.decodeRate);
                    frameCount = 0;
                    future = cur;
                }

                /**
                 * get inputdecoder,and give compress data to inputbuffer
                 */
                ByteBuffer inputBuffer;
                // Waits at most 1000 microseconds for a free input buffer, so the output side is
                // still polled on every pass.
                int inputIndex = decoder.dequeueInputBuffer(1000);
                if (inputIndex >= 0) {

                    inputBuffer = inputBuffers[inputIndex];

                    Frame frame = null;

                    synchronized (view.frameLock) {
                        frame = view.inputSource.peekFrame();

                        // With pacing off, frames are taken in arrival order.
                        if (!SocketView.pacingEnabled) {
                            view.inputSource.removeFirst();
                        } else if (frame != null) {
                            // A frame with timestamp 0 is taken at once, without pacing.
                            if (frame.timestamp == 0) {
                                view.inputSource.removeFirst();
                            } else if (initLevelDiff) {
                                // Prebuffering: nothing is taken until the queue holds more than
                                // coeffTableB[bufferLevel] frames.
                                if (view.inputSource.size() > SocketView.coeffTableB[SocketView.bufferLevel]) {
                                    initLevelDiff = false;
                                }
                                frame = null;
                            } else if (view.startTimeMs != 0) {
                                // release the frame once its timestamp is due
                                long now = System.currentTimeMillis();
                                // A frame is due once elapsed wall time exceeds its offset from
                                // the first frame, e.g. startTime 1000 and timestamp 1400
                                // wait over 400 ms.
                                if (now - view.startTimeMs > frame.timestamp - view.startTime) {
                                    view.inputSource.removeFirst();
                                } else {
                                    frame = null;
                                }
                            } else {
                                // The first paced frame anchors the clock: its timestamp and the
                                // wall time at which it was taken become startTime and
                                // startTimeMs.
                                view.inputSource.removeFirst();
                                view.startTimeMs = System.currentTimeMillis();
                                view.startTime = frame.timestamp;
                            }
                        } else {
                            // An empty queue clears the anchor and restarts prebuffering, so
                            // playback waits for the queue to refill.
                            view.startTimeMs = 0;
                            initLevelDiff = true;
                        }

                    }

                    if (frame != null) {
                        // type 2 is an H.264 frame
                        if (frame.type == 2) {

                            inputBuffer.clear();
                            inputBuffer.put(frame.data, 0, frame.length);
                            decoder.queueInputBuffer(inputIndex, 0, frame.length, 0, 0);

                        } else {
                            Log.e("SocketView:", "error frame");
                            // the dequeued buffer goes back to the codec empty
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                        }
                    } else

                    {
                        // No frame is due, so the dequeued buffer is returned empty; otherwise its
                        // index would stay held by this thread.
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                    }
                }
            } catch (Exception e) {
                // An exception on the input side is printed, and the output side below still runs
                // in the same pass.
                e.printStackTrace();
            }

            /*
             * get outputdecoder buffer index
             */

            int outputIndex = decoder.dequeueOutputBuffer(info, 1000);
            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.w("SocketView:", "INFO_OUTPUT_FORMAT_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.w("SocketView:", "INFO_OUTPUT_BUFFERS_CHANGED");
                    // Output buffer indexes refer to the new array from this point on.
                    outputBuffers = decoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // Without a surface, the bytes are treated as an NV21 image of videoWidth by
                    // videoHeight. They are compressed to JPEG at quality 50 and then decoded into
                    // a Bitmap.
                    if (surfaceHolder == null) {

                        ByteBuffer outputBuffer = outputBuffers[outputIndex];

                        try {
                            outputBuffer.position(info.offset);
                            outputBuffer.limit(info.offset + info.size);
                            byte[] data = new byte[info.size];
                            outputBuffer.get(data);
                            // Restores the position so the codec gets its buffer back as it was
                            // handed out.
                            outputBuffer.position(info.offset);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, view.videoWidth, view.videoHeight, null);
                            yuvImage.compressToJpeg(new Rect(0, 0, view.videoWidth, view.videoHeight), 50, baos);
                            byte[] rawImage = baos.toByteArray();


                            view.frame = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }


                    // Only the first decoded frame posts message 1537. hasVideo then stays true,
                    // so later frames post nothing.
                    if (!view.hasVideo) {
                        view.hasVideo = true;
                        Message message = new Message();
                        message.what = 1537;
                        view.player.messageHandler.sendMessage(message);
                    }

                    frameCount++;
                    // Every decoded buffer is returned to the codec. The true flag renders it when
                    // a surface is configured.
                    decoder.releaseOutputBuffer(outputIndex, true);
                    break;
            }

            // The end-of-stream flag is only logged; the loop keeps running until a stop is
            // requested.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.w("SocketView:", "end of stream");
            }
        }
        decoder.stop();
        decoder.release();

    }
}
