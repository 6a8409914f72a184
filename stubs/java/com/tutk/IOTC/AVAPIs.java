/*
 * Stand-in for com.tutk.IOTC.AVAPIs, the audio/video half of the P2P-service SDK that StreamView,
 * VideoReceiveTask and AudioReceiveTask call. The SDK is a native vendor library that is not part
 * of this repository, so the app could neither compile nor run without it. This class was written
 * only from the calls in this repository and keeps only the members they use, plus the simulated
 * device's password (devicePassword) and a damaged frame (damagedFrame) so that a test can choose them.
 *
 * It plays the device side itself and makes its own media, with no network:
 *   avClientStart   logs in to the session's device: the account must be "admin" and the password
 *                   must equal devicePassword, otherwise a negative error (so P2P_Player shows
 *                   "P2P failed!"). Returns the AV index (>= 0) of the new channel.
 *   avSendIOCtrl    accepts a request (returns 0); the first one on a channel starts its media clock
 *                   (the app sends its start requests right after avClientStart).
 *   avRecvFrameData one JPEG (320x240, made with javax.imageio, decoded by the app with
 *                   BitmapFactory) per 100 ms of that clock; -20012 while the next one is not due.
 *                   Picture n: a background whose hue turns with n, a white bar moving 8 px a frame
 *                   below y = 28, and n in binary as 16 cells of 12x12 px at (8 + 12*i, 8), most
 *                   significant bit first, white for 1 and black for 0.
 *                   info (16 bytes): bytes 12..15 = timestamp in ms, little-endian (n * 100), the
 *                   rest 0. frmNo[0] = n. A reader more than 10 frames behind skips ahead and gets
 *                   -20014 (lost frame) once. Frame damagedFrame, if set, comes as 64 zero bytes.
 *   avCheckAudioBuf number of 40 ms audio blocks ready (at most 50, 2 s; older ones are dropped).
 *   avRecvAudioData one block: 320 samples of 8 kHz 16-bit little-endian mono PCM, a 440 Hz sine
 *                   tone (amplitude 8000) continuous across blocks; 640 bytes. Timestamp k * 40 at
 *                   info bytes 12..15, frmNo[0] = k. -20012 when no block is ready.
 * Channels end with avClientStop, IOTCAPIs.IOTC_Session_Close or IOTCAPIs.IOTC_DeInitialize; calls
 * on an ended channel return -20010 (the receive tasks then exit). State is kept per channel.
 */
package com.tutk.IOTC;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class AVAPIs {

    /** The simulated device's password; tests may set it. */
    public static volatile String devicePassword = "admin";

    /** A frame number the device sends damaged (bytes that are no picture), -1 for none; tests may set it. */
    public static volatile int damagedFrame = -1;

    private static final String DEVICE_ACCOUNT = "admin";

    // Codes the app's callers test for.
    private static final int ER_SESSION_UNUSABLE = -20010;
    private static final int ER_DATA_NOT_READY = -20012;
    private static final int ER_LOST_FRAME = -20014;
    // The stand-in's own codes; the callers only test them for < 0.
    private static final int ER_INVALID_ARG = -20000;
    private static final int ER_BUFFER_TOO_SMALL = -20001;
    private static final int ER_NO_FREE_CHANNEL = -20002;
    private static final int ER_WRONG_LOGIN = -20009;
    private static final int ER_NOT_INITIALIZED = -20019;

    private static final int FRAME_MS = 100;
    private static final int MAX_VIDEO_BACKLOG = 10;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private static final int SAMPLE_RATE = 8000;
    private static final int BLOCK_MS = 40;
    private static final int BLOCK_SAMPLES = SAMPLE_RATE * BLOCK_MS / 1000;
    private static final int BLOCK_BYTES = BLOCK_SAMPLES * 2;
    private static final int AUDIO_QUEUE_BLOCKS = 50;
    private static final double TONE_HZ = 440.0;
    private static final double TONE_AMPLITUDE = 8000.0;

    /** One started AV channel. Counters are guarded by the object itself. */
    private static final class Client {
        final IOTCAPIs.Session session;
        final int channel;
        volatile boolean ended;
        long clockStartNanos = -1;
        int nextFrame;
        int nextBlock;

        Client(IOTCAPIs.Session session, int channel) {
            this.session = session;
            this.channel = channel;
        }

        long elapsedMs() {
            return (System.nanoTime() - clockStartNanos) / 1000000L;
        }

        /** Blocks recorded and not yet read, after dropping what overflowed the device queue. */
        int audioReady() {
            if (clockStartNanos < 0) {
                return 0;
            }
            long recorded = elapsedMs() / BLOCK_MS;
            if (recorded - nextBlock > AUDIO_QUEUE_BLOCKS) {
                nextBlock = (int) (recorded - AUDIO_QUEUE_BLOCKS);
            }
            return (int) (recorded - nextBlock);
        }
    }

    /** AV channel table, indexed by AV index; null until avInitialize. Guarded by IOTCAPIs.LOCK. */
    private static Client[] channels;

    /** Allows up to maxChannels AV channels at once (a later, larger call raises the limit). */
    public static int avInitialize(int maxChannels) {
        if (maxChannels <= 0) {
            return ER_INVALID_ARG;
        }
        synchronized (IOTCAPIs.LOCK) {
            if (channels == null) {
                channels = new Client[maxChannels];
            } else if (channels.length < maxChannels) {
                channels = Arrays.copyOf(channels, maxChannels);
            }
        }
        return 0;
    }

    /**
     * Logs in to the device over session sid and returns the new AV index, or a negative error.
     * The device answers at once, so the timeout is not used; srvType is not written.
     */
    public static int avClientStart(int sid, String account, String password, long timeout,
            long[] srvType, int channel) {
        synchronized (IOTCAPIs.LOCK) {
            if (channels == null) {
                return ER_NOT_INITIALIZED;
            }
            IOTCAPIs.Session session = IOTCAPIs.openSession(sid);
            if (session == null || channel < 0) {
                return ER_INVALID_ARG;
            }
            for (Client c : channels) {
                if (c != null && c.session == session && c.channel == channel) {
                    return ER_INVALID_ARG;
                }
            }
            String expected = devicePassword;
            if (!DEVICE_ACCOUNT.equals(account) || password == null || !password.equals(expected)) {
                return ER_WRONG_LOGIN;
            }
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] == null) {
                    channels[i] = new Client(session, channel);
                    return i;
                }
            }
            return ER_NO_FREE_CHANNEL;
        }
    }

    /** Ends the channel and frees its AV index. */
    public static void avClientStop(int avIndex) {
        synchronized (IOTCAPIs.LOCK) {
            if (channels != null && avIndex >= 0 && avIndex < channels.length && channels[avIndex] != null) {
                channels[avIndex].ended = true;
                channels[avIndex] = null;
            }
        }
    }

    /** Accepts an IO-control request; the first one starts the channel's media clock. */
    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int size) {
        Client c = client(avIndex);
        if (c == null) {
            return ER_SESSION_UNUSABLE;
        }
        if (size < 0 || (size > 0 && (data == null || size > data.length))) {
            return ER_INVALID_ARG;
        }
        // Only the call itself matters here: this stub never reads type or the bytes of data,
        // unlike the SDK, which sends them to the device as an IO-control message.
        synchronized (c) {
            if (c.clockStartNanos < 0) {
                c.clockStartNanos = System.nanoTime();
            }
        }
        return 0;
    }

    /** Number of audio blocks ready to read, or a negative error for an ended channel. */
    public static int avCheckAudioBuf(int avIndex) {
        Client c = client(avIndex);
        if (c == null) {
            return ER_SESSION_UNUSABLE;
        }
        synchronized (c) {
            return c.audioReady();
        }
    }

    /** Reads the next audio block into buf and returns its length (640). */
    public static int avRecvAudioData(int avIndex, byte[] buf, int size, byte[] info, int infoSize,
            int[] frmNo) {
        Client c = client(avIndex);
        if (c == null) {
            return ER_SESSION_UNUSABLE;
        }
        if (buf == null || size < 0 || size > buf.length) {
            return ER_INVALID_ARG;
        }
        if (size < BLOCK_BYTES) {
            return ER_BUFFER_TOO_SMALL;
        }
        int k;
        synchronized (c) {
            if (c.audioReady() <= 0) {
                return ER_DATA_NOT_READY;
            }
            k = c.nextBlock++;
        }
        long first = (long) k * BLOCK_SAMPLES;
        for (int i = 0; i < BLOCK_SAMPLES; i++) {
            double t = (double) (first + i) / SAMPLE_RATE;
            int s = (int) Math.round(TONE_AMPLITUDE * Math.sin(2.0 * Math.PI * TONE_HZ * t));
            buf[2 * i] = (byte) s;
            buf[2 * i + 1] = (byte) (s >> 8);
        }
        writeInfo(info, infoSize, (long) k * BLOCK_MS);
        setFrameNo(frmNo, k);
        return BLOCK_BYTES;
    }

    /** Reads the next JPEG frame into buf and returns its length. */
    public static int avRecvFrameData(int avIndex, byte[] buf, int size, byte[] info, int infoSize,
            int[] frmNo) {
        Client c = client(avIndex);
        if (c == null) {
            return ER_SESSION_UNUSABLE;
        }
        if (buf == null || size <= 0 || size > buf.length) {
            return ER_INVALID_ARG;
        }
        int n;
        synchronized (c) {
            if (c.clockStartNanos < 0) {
                return ER_DATA_NOT_READY;
            }
            long due = c.elapsedMs() / FRAME_MS + 1;   // frames 0 .. due-1 have been made
            if (c.nextFrame >= due) {
                return ER_DATA_NOT_READY;
            }
            if (due - c.nextFrame > MAX_VIDEO_BACKLOG) {
                setFrameNo(frmNo, c.nextFrame);
                c.nextFrame = (int) (due - 1);
                return ER_LOST_FRAME;
            }
            n = c.nextFrame++;
        }
        byte[] jpeg = n == damagedFrame ? new byte[64] : makeFrame(n);
        setFrameNo(frmNo, n);
        if (jpeg == null || jpeg.length > size) {
            return ER_LOST_FRAME;
        }
        System.arraycopy(jpeg, 0, buf, 0, jpeg.length);
        writeInfo(info, infoSize, (long) n * FRAME_MS);
        return jpeg.length;
    }

    /** Called by IOTCAPIs with its LOCK held: the session's channels can no longer be used. */
    static void sessionClosed(IOTCAPIs.Session session) {
        if (channels != null) {
            for (Client c : channels) {
                if (c != null && c.session == session) {
                    c.ended = true;
                }
            }
        }
    }

    /** Called by IOTCAPIs with its LOCK held: every channel ends and the table goes. */
    static void deinitialize() {
        if (channels != null) {
            for (Client c : channels) {
                if (c != null) {
                    c.ended = true;
                }
            }
        }
        channels = null;
    }

    private static Client client(int avIndex) {
        synchronized (IOTCAPIs.LOCK) {
            if (channels == null || avIndex < 0 || avIndex >= channels.length) {
                return null;
            }
            Client c = channels[avIndex];
            return c != null && !c.ended ? c : null;
        }
    }

    private static void writeInfo(byte[] info, int infoSize, long timestampMs) {
        if (info == null) {
            return;
        }
        int n = Math.min(Math.max(infoSize, 0), info.length);
        Arrays.fill(info, 0, n, (byte) 0);
        if (n >= 16) {
            int ts = (int) timestampMs;
            info[12] = (byte) ts;
            info[13] = (byte) (ts >> 8);
            info[14] = (byte) (ts >> 16);
            info[15] = (byte) (ts >> 24);
        }
    }

    private static void setFrameNo(int[] frmNo, int n) {
        if (frmNo != null && frmNo.length > 0) {
            frmNo[0] = n;
        }
    }

    /** Draws picture n (see the top of this file) and encodes it as JPEG. */
    private static byte[] makeFrame(int n) {
        int[] px = new int[WIDTH * HEIGHT];
        Arrays.fill(px, Color.HSBtoRGB(((n * 6) % 360) / 360f, 0.6f, 0.8f) & 0xffffff);
        int barX = (n * 8) % WIDTH;
        for (int y = 28; y < HEIGHT; y++) {
            for (int x = barX; x < Math.min(barX + 16, WIDTH); x++) {
                px[y * WIDTH + x] = 0xffffff;
            }
        }
        for (int bit = 0; bit < 16; bit++) {
            int colour = ((n >> (15 - bit)) & 1) != 0 ? 0xffffff : 0x000000;
            int x0 = 8 + 12 * bit;
            for (int y = 8; y < 20; y++) {
                Arrays.fill(px, y * WIDTH + x0, y * WIDTH + x0 + 12, colour);
            }
        }
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, WIDTH, HEIGHT, px, 0, WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
        try {
            if (!ImageIO.write(img, "jpg", out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
