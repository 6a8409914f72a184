/*
 * Custom SurfaceView that connects to a camera by UID through the IOTC and AV libraries and plays
 * its video and audio. connect opens the session and sends three start commands. On success it
 * starts receive threads that fill videoQueue and audioQueue, an overlay thread that draws the
 * video, and an audio player that follows videoTimestamp. surfaceDestroyed stops all of these in
 * order and closes the AV client and the session. The overlay thread is created only in the
 * constructor, so startOverlay has nothing to start after stopOverlay.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class StreamView extends SurfaceView implements SurfaceHolder.Callback {
    public int avIndex;
    int displayMode;
    AudioTrack audioTrack;
    FrameQueue audioQueue;
    FrameQueue videoQueue;
    private int iotcSession;
    private Thread videoThread;
    private Thread audioThread;
    private String uid;
    private String password;
    private AudioPlayerThread audioPlayer;
    private OverlayRenderThread overlayThread;
    volatile boolean stopAudioPlayback;
    volatile boolean overlayRunning;
    boolean showFps;
    volatile boolean surfaceReady;
    Paint overlayPaint;
    int overlayTextColor;
    int overlayBackgroundColor;
    int overlayPosition;
    int surfaceWidth;
    int surfaceHeight;
    /**
     * Static, so these flags are shared by every StreamView: stopping one view's receivers stops
     * the receive tasks of all views, and startStream clears both flags.
     */
    static boolean stopVideo = false;
    static boolean stopAudio = false;
    /**
     * Written by the overlay thread for each frame it takes and read by the audio player, which
     * holds audio back until the video catches up.
     */
    volatile long videoTimestamp = 0;

    /**
     * Starts at most one player; the stop flag is cleared first so the new thread does not exit on
     * its first check.
     */
    private void startAudioPlayer() {
        if (this.audioPlayer == null) {
            this.stopAudioPlayback = false;
            this.audioPlayer = new AudioPlayerThread(this);
            this.audioPlayer.start();
        }
    }

    /**
     * Joins until the player has ended, retrying after interruptions, so the audio track is no
     * longer in use when releaseAudioTrack runs.
     */
    private void stopAudioPlayer() {
        boolean retry;
        if (this.audioPlayer != null) {
            this.stopAudioPlayback = true;
            do {
                retry = false;
                try {
                    this.audioPlayer.join();
                } catch (InterruptedException e) {
                    retry = true;
                }
            } while (retry);
            this.audioPlayer = null;
        }
    }

    /**
     * Sets each static flag and waits for the thread to finish, video before audio; the flags stay
     * set until the next startStream.
     */
    private void stopReceiving() {
        boolean retry;
        boolean retry2;
        if (this.videoThread != null) {
            stopVideo = true;
            do {
                retry2 = false;
                try {
                    this.videoThread.join();
                } catch (InterruptedException e) {
                    retry2 = true;
                }
            } while (retry2);
            this.videoThread = null;
        }
        if (this.audioThread != null) {
            stopAudio = true;
            do {
                retry = false;
                try {
                    this.audioThread.join();
                } catch (InterruptedException e2) {
                    retry = true;
                }
            } while (retry);
            this.audioThread = null;
        }
    }

    private void releaseAudioTrack() {
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    /**
     * Does nothing after stopOverlay has cleared the thread, and the thread made in the
     * constructor can be started only once.
     */
    public void startOverlay() {
        if (this.overlayThread != null) {
            this.overlayRunning = true;
            this.overlayThread.start();
        }
    }

    /**
     * Like the other stop methods this does nothing when there is no thread, so a second
     * surfaceDestroyed still runs the rest of the teardown.
     */
    public void stopOverlay() {
        boolean retry;
        this.overlayRunning = false;
        if (this.overlayThread == null) {
            return;
        }
        do {
            retry = false;
            try {
                this.overlayThread.join();
            } catch (InterruptedException e) {
                retry = true;
            }
        } while (retry);
        this.overlayThread = null;
    }

    /**
     * Builds the queues, the overlay thread and an 8000 Hz streaming AudioTrack that uses the
     * minimum buffer size for getAudioParam's settings; nothing starts until connect.
     */
    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        this.displayMode = 4;
        this.videoQueue = new FrameQueue();
        this.audioQueue = new FrameQueue();
        this.overlayThread = new OverlayRenderThread(this, getHolder());
        PacketInfo param = getAudioParam();
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, param.sampleRate, param.channelConfig, param.audioFormat, AudioTrack.getMinBufferSize(param.sampleRate, param.channelConfig, param.audioFormat), AudioTrack.MODE_STREAM);
    }

    /**
     * Overlay rendering and audio playback start only when startStream returned true.
     */
    public void connect(String uid, String password) {
        this.uid = uid;
        this.password = password;
        if (startStream()) {
            startOverlay();
            startAudioPlayer();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceReady = true;
    }

    /**
     * Order matters here. The receivers stop first so the queues stop filling, and the audio
     * player is joined before the track it writes to is released. Only then are the AV client and
     * the IOTC session closed, and negative indices are not passed to those close calls.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceReady = false;
        stopReceiving();
        stopOverlay();
        stopAudioPlayer();
        releaseAudioTrack();
        try {
            if (this.avIndex >= 0) {
                AVAPIs.avClientStop(this.avIndex);
                System.out.printf("avClientStop OK\n");
            }
            if (this.iotcSession >= 0) {
                IOTCAPIs.IOTC_Session_Close(this.iotcSession);
                System.out.printf("IOTC_Session_Close OK\n");
            }
            Log.d("com.rtspactivity", "P2PView -- Destroyed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends three IO control commands, 255, 511 and 768, in that order, with zero-filled payloads
     * of 2, 8 and 8 bytes. It returns false at the first negative result and leaves the later
     * commands unsent.
     */
    public boolean start_ipcam_stream(int avIndex) {
        byte[] ioCtrlbuf = new byte[2];
        int ret = AVAPIs.avSendIOCtrl(avIndex, 255, ioCtrlbuf, ioCtrlbuf.length);
        if (ret < 0) {
            System.out.printf("start_ipcam_stream failed[%d]\n", ret);
            return false;
        }
        byte[] startBuf = new byte[8];
        int ret2 = AVAPIs.avSendIOCtrl(avIndex, 511, startBuf, startBuf.length);
        if (ret2 < 0) {
            System.out.printf("start_ipcam_stream failed[%d]\n", ret2);
            return false;
        }
        byte[] startcodec = new byte[8];
        int ret3 = AVAPIs.avSendIOCtrl(avIndex, 768, startcodec, startcodec.length);
        if (ret3 < 0) {
            System.out.printf("start_ipcam_stream failed[%d]\n", ret3);
            return false;
        }
        return true;
    }

    /**
     * Logs in as "admin" with the stored password and a 20000 timeout. The receive threads are
     * created and their flags cleared only after avClientStart and the three start commands
     * succeed, so no thread runs when it returns false.
     */
    public boolean startStream() {
        Log.i("com.rtspactivity", "StreamClient start...");
        AVAPIs.avInitialize(3);
        this.iotcSession = IOTCAPIs.IOTC_Connect_ByUID(this.uid);
        Log.i("com.rtspactivity", "Step 2: call IOTC_Connect_ByUID(" + this.uid + ").......\n");
        long[] srvType = new long[1];
        this.avIndex = AVAPIs.avClientStart(this.iotcSession, "admin", this.password, 20000L, srvType, 0);
        Log.i("com.rtspactivity", "Step 2: call avClientStart(" + this.avIndex + ").......\n");
        if (this.avIndex < 0) {
            Log.i("com.rtspactivity", "avClientStart failed[" + this.avIndex + "]\n");
        } else if (start_ipcam_stream(this.avIndex)) {
            Log.i("com.rtspactivity", "startIpcamStream OK");
            this.videoThread = new Thread(new VideoReceiveTask(this, this.avIndex), "Video Thread");
            this.audioThread = new Thread(new AudioReceiveTask(this, this.avIndex), "Audio Thread");
            stopAudio = false;
            stopVideo = false;
            this.videoThread.start();
            this.audioThread.start();
            return true;
        }
        return false;
    }

    /**
     * Reads bytes 12 to 15 of the frame info header as a little-endian 32-bit value, so bytes
     * 0x10, 0x27, 0x00, 0x00 give 10000. A set top bit yields a negative int, and headers shorter
     * than 16 bytes give 0.
     */
    int parseTimestamp(byte[] header) {
        if (header.length >= 16) {
            int timestamp = (header[15] & 255) << 24;
            return (header[14] & 255) << 16 | timestamp | (header[13] & 255) << 8 | (header[12] & 255);
        }
        return 0;
    }

    public PacketInfo getAudioParam() {
        PacketInfo param = new PacketInfo();
        param.sampleRate = 8000;
        param.channelConfig = 2;
        param.audioFormat = 2;
        return param;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The overlay thread is gone once the surface was destroyed.
        if (this.overlayThread != null) {
            this.overlayThread.setSize(width, height);
        }
    }

    public void setDisplayMode(int value) {
        this.displayMode = value;
    }

    public void setOverlayBackgroundColor(int value) {
        this.overlayBackgroundColor = value;
    }

    public void setOverlayTextColor(int value) {
        this.overlayTextColor = value;
    }

    public void setOverlayPosition(int value) {
        this.overlayPosition = value;
    }

    /**
     * The overlay thread measures text with this paint and changes its color each time it builds
     * an fps label.
     */
    public void setOverlayPaint(Paint value) {
        this.overlayPaint = value;
    }
}
