/*
 * A SurfaceView that plays a camera's live P2P stream. startPlayer creates two FrameQueues and
 * hands them to a StunClient that fills them. It then starts an audio thread and, unless
 * Socket_Player.decodeType is HW, a FrameRenderer. In HW mode the H264DecodeThread is started from
 * surfaceCreated instead. The view holds the state those worker threads share (stop flags, locks,
 * buffers, SPS/PPS, sizes), and each stop method raises a flag before joining its thread. It also
 * parses H.264 SPS bits to learn the picture size.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gallazo.stun.StunClient;

import java.util.ArrayList;

public class SocketView extends SurfaceView
    implements android.view.SurfaceHolder.Callback
{

    /**
     * All three constructors set the same defaults field by field before calling init, so a
     * changed default has to be made in all three.
     */
    public SocketView(Context context)
    {
        super(context);
        logTag = "SocketView:";
        drawThread = null;
        playThread = null;
        audioThread = null;
        receiveThread = null;
        connectMonitor = null;
        stopAudioRequested = false;
        stopReceiveRequested = false;
        stopPlayRequested = false;
        videoStream = null;
        lastFrameTime = 0L;
        host = "";
        port = 0;
        hwState = 0;
        isConnected = false;
        isPlaying = false;
        surfaceReady = false;
        pendingCount = 0;
        sliceIndex = 0;
        quality = 2;
        channel = 0;
        frameLock = new Object();
        bufferLock = new Object();
        receiveRate = 0.0F;
        decodeRate = 0.0F;
        gopSize = 0;
        volume = 0.0F;
        packets = new ArrayList();
        startTime = 0L;
        prevTime = 0L;
        byteCount = 0L;
        startTimeMs = 0L;
        spsBuffer = null;
        ppsBuffer = null;
        headerBuffer = new byte[17];
        tailBuffer = new byte[8];
        requestedHeight = 0;
        offsetY = 0;
        videoWidth = 640;
        // 640x362 is only the starting size; parseSps overwrites videoWidth and videoHeight when
        // an SPS is parsed.
        videoHeight = 362;
        hasVideo = false;
        displayHeight = 720;
        // Both ARGB_8888 bitmaps are allocated for every view, whatever the stream size. At 4
        // bytes per pixel that is 1280*720*4 = 3,686,400 bytes plus 640*480*4 = 1,228,800 bytes.
        bitmapLarge = Bitmap.createBitmap(1280, 720, android.graphics.Bitmap.Config.ARGB_8888);
        bitmapSmall = Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        frameHeight = 0;
        densityScale = 0;
        decodeCount = 0;
        // The array length 5 matches maxFrames. Its slots start null and nothing here fills them.
        frameBuffers = new DisplayBuffer[5];
        readIndex = 0;
        writeIndex = 0;
        maxFrames = 5;
        pendingData = new byte[0];
        fileOffset = 0;
        frameType = 0;
        pendingRemaining = 0;
        scratchBuffer = new byte[1000];
        udpClient = null;
        bitPos = 0;
        init(context);
    }

    public SocketView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        logTag = "SocketView:";
        drawThread = null;
        playThread = null;
        audioThread = null;
        receiveThread = null;
        connectMonitor = null;
        stopAudioRequested = false;
        stopReceiveRequested = false;
        stopPlayRequested = false;
        videoStream = null;
        lastFrameTime = 0L;
        host = "";
        port = 0;
        hwState = 0;
        isConnected = false;
        isPlaying = false;
        surfaceReady = false;
        pendingCount = 0;
        sliceIndex = 0;
        quality = 2;
        channel = 0;
        frameLock = new Object();
        bufferLock = new Object();
        receiveRate = 0.0F;
        decodeRate = 0.0F;
        gopSize = 0;
        volume = 0.0F;
        packets = new ArrayList();
        startTime = 0L;
        prevTime = 0L;
        byteCount = 0L;
        startTimeMs = 0L;
        spsBuffer = null;
        ppsBuffer = null;
        headerBuffer = new byte[17];
        tailBuffer = new byte[8];
        requestedHeight = 0;
        offsetY = 0;
        videoWidth = 640;
        videoHeight = 362;
        hasVideo = false;
        displayHeight = 720;
        bitmapLarge = Bitmap.createBitmap(1280, 720, android.graphics.Bitmap.Config.ARGB_8888);
        bitmapSmall = Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        frameHeight = 0;
        densityScale = 0;
        decodeCount = 0;
        frameBuffers = new DisplayBuffer[5];
        readIndex = 0;
        writeIndex = 0;
        maxFrames = 5;
        pendingData = new byte[0];
        fileOffset = 0;
        frameType = 0;
        pendingRemaining = 0;
        scratchBuffer = new byte[1000];
        udpClient = null;
        bitPos = 0;
        init(context);
    }

    public SocketView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        logTag = "SocketView:";
        drawThread = null;
        playThread = null;
        audioThread = null;
        receiveThread = null;
        connectMonitor = null;
        stopAudioRequested = false;
        stopReceiveRequested = false;
        stopPlayRequested = false;
        videoStream = null;
        lastFrameTime = 0L;
        host = "";
        port = 0;
        hwState = 0;
        isConnected = false;
        isPlaying = false;
        surfaceReady = false;
        pendingCount = 0;
        sliceIndex = 0;
        quality = 2;
        channel = 0;
        frameLock = new Object();
        bufferLock = new Object();
        receiveRate = 0.0F;
        decodeRate = 0.0F;
        gopSize = 0;
        volume = 0.0F;
        packets = new ArrayList();
        startTime = 0L;
        prevTime = 0L;
        byteCount = 0L;
        startTimeMs = 0L;
        spsBuffer = null;
        ppsBuffer = null;
        headerBuffer = new byte[17];
        tailBuffer = new byte[8];
        requestedHeight = 0;
        offsetY = 0;
        videoWidth = 640;
        videoHeight = 362;
        hasVideo = false;
        displayHeight = 720;
        bitmapLarge = Bitmap.createBitmap(1280, 720, android.graphics.Bitmap.Config.ARGB_8888);
        bitmapSmall = Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        frameHeight = 0;
        densityScale = 0;
        decodeCount = 0;
        frameBuffers = new DisplayBuffer[5];
        readIndex = 0;
        writeIndex = 0;
        maxFrames = 5;
        pendingData = new byte[0];
        fileOffset = 0;
        frameType = 0;
        pendingRemaining = 0;
        scratchBuffer = new byte[1000];
        udpClient = null;
        bitPos = 0;
        init(context);
    }

    private void init(Context context)
    {
        // The view registers itself as its own surface callback, so surface creation, resizing and
        // destruction drive the worker threads.
        holder = getHolder();
        mContext = context;
        holder.addCallback(this);
        setFocusable(true);
        mPaint = new Paint();
        mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
        mPaint.setTextSize(12F);
        mPaint.setTypeface(Typeface.DEFAULT);
        mOverlayTextColor = Color.WHITE;
        mOverlayBackgroundColor = 0xff000000;
        mOverlayPosition = 6;
        mDisplayMode = 4;
        // getWidth and getHeight return 0 before layout, so these values are usually 0 here.
        // surfaceCreated reads them again in HW mode.
        viewWidth = getWidth();
        viewHeight = getHeight();
        lastFrameTime = 0L;
        // Decoder setup follows Socket_Player.decodeType: HW clears hwState and SPS/PPS, and
        // SWFFMPEG opens the native stream. Any other value does neither.
        if(Socket_Player.decodeType.equals("HW"))
            resetState();
        else if(Socket_Player.decodeType.equals("SWFFMPEG"))
            openVideoStream();
    }

    /**
     * Native methods bind to the libraries loaded in the static block, which runs before any
     * instance exists.
     */
    static native int drawRaw(Bitmap bitmap, byte data[], int length, int mode);

    private static native void openVideoStream();

    /**
     * Stops and releases the track, then clears the field, so a second call does nothing.
     */
    private void releaseAudio()
    {
        if(audioTrack != null)
        {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void resetState()
    {
        hwState = 0;
        spsBuffer = null;
        ppsBuffer = null;
    }

    /**
     * An interrupt during join is swallowed and the join retried, so the caller blocks until the
     * thread has really ended. The flag raised is the same one stopReceiveThread uses.
     */
    public void stopConnectMonitor()
    {
        isPlaying = false;
        if(connectMonitor != null)
        {
            stopReceiveRequested = true;
            for(boolean flag = true; flag;)
                try
                {
                    connectMonitor.join();
                    flag = false;
                }
                catch(InterruptedException interruptedexception) { }

            connectMonitor = null;
        }
    }

    /**
     * stopPlayRequested stays true after the join until startPlayThread clears it for a new
     * thread.
     */
    public void stopPlayThread()
    {
        if(playThread != null)
        {
            stopPlayRequested = true;
            for(boolean flag = true; flag;)
                try
                {
                    playThread.join();
                    flag = false;
                }
                catch(InterruptedException interruptedexception) { }

            playThread = null;
        }
    }

    /**
     * startPlayer resets stopAudioRequested to false before creating the next AudioPlayThread2.
     */
    private void stopAudioThread()
    {
        if(audioThread != null)
        {
            stopAudioRequested = true;
            for(boolean flag = true; flag;)
                try
                {
                    audioThread.join();
                    flag = false;
                }
                catch(InterruptedException interruptedexception) { }

            audioThread = null;
        }
    }

    public void stopReceiveThread()
    {
        isPlaying = false;
        if(receiveThread != null)
        {
            stopReceiveRequested = true;
            for(boolean flag = true; flag;)
                try
                {
                    receiveThread.join();
                    flag = false;
                }
                catch(InterruptedException interruptedexception) { }

            receiveThread = null;
        }
    }

    // Reads count bits, most significant first, starting at bitPos.
    int readBits(int count, byte data[])
    {
        int value = 0;
        for(int n = 0; n < count; n++)
        {
            value <<= 1;
            // The expression 128 >> bitPos % 8 selects the bit inside the byte, most significant
            // first. For example, bitPos 10 tests byte 1 with mask 0x20. Nothing bounds the index,
            // so reading past the array throws.
            if((data[bitPos / 8] & 128 >> bitPos % 8) > 0)
                value++;
            bitPos++;
        }

        return value;
    }

    // Reads an unsigned Exp-Golomb code within the first length bytes.
    int readUe(byte data[], int length)
    {
        int value = 0;
        int leadingZeros = 0;
        // Counts leading zero bits, bounded by length*8, then skips the 1 bit and reads that many
        // info bits. For example, bits 00101 give 2 zeros and info 01, so the result is (1<<2)-1+1
        // = 4. The info bits themselves are not bounded by length.
        while(bitPos < length * 8 && (data[bitPos / 8] & 128 >> bitPos % 8) <= 0)
        {
            leadingZeros++;
            bitPos++;
        }
        bitPos++;
        for(int n = 0; n < leadingZeros; n++)
        {
            value <<= 1;
            if((data[bitPos / 8] & 128 >> bitPos % 8) > 0)
                value++;
            bitPos++;
        }

        return (1 << leadingZeros) - 1 + value;
    }

    // Reads a signed Exp-Golomb code.
    int readSe(byte data[], int length)
    {
        int code = readUe(data, length);
        // Maps codes 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2. ceil(code/2) gives the magnitude, and even
        // codes become negative.
        int half = (int)Math.ceil(code / 2.0);
        return code % 2 == 0 ? -half : half;
    }

    // Parses an H.264 sequence parameter set and stores the picture size in
    // videoWidth/videoHeight; returns false if the NAL unit is not an SPS.
    boolean parseSps(byte data[], int length)
    {
        int index = 0;
        boolean valid = true;
        // bitPos is reset so parsing starts at byte 0, which must be the NAL header with no start
        // code. Its 1+2+5 bits are forbidden_zero_bit, nal_ref_idc and nal_unit_type, and type 7
        // marks an SPS.
        bitPos = 0;
        readBits(1, data);
        readBits(2, data);
        if(readBits(5, data) == 7)
        {
            // The fields read after profile_idc are the constraint flags and reserved bits,
            // level_idc and seq_parameter_set_id. They are read only to advance bitPos.
            int profileIdc = readBits(8, data);
            readBits(1, data);
            readBits(1, data);
            readBits(1, data);
            readBits(1, data);
            readBits(4, data);
            readBits(8, data);
            readUe(data, length);
            // For profile_idc 100, 110, 122 and 144 the SPS adds chroma_format_idc, bit depths, a
            // bypass flag and optional scaling lists. A chroma_format_idc of 3 adds one more flag.
            if(profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 144)
            {
                if(readUe(data, length) == 3)
                    readBits(1, data);
                readUe(data, length);
                readUe(data, length);
                readBits(1, data);
                int scalingMatrixPresent = readBits(1, data);
                int scalingListPresent[] = new int[8];
                if(scalingMatrixPresent > 0)
                {
                    for(int n = 0; n < 8; n++)
                    {
                        scalingListPresent[n] = readBits(1, data);
                        // a present list is skipped: its deltas run until the size or a zero scale
                        for(int j = 0, last = 8, next = 8; scalingListPresent[n] > 0 && j < (n < 6 ? 16 : 64) && next != 0; j++)
                        {
                            // Each delta is added to the last scale modulo 256. For example, last
                            // 8 and delta -8 give next 0, which ends that list early.
                            next = (last + readSe(data, length) + 256) % 256;
                            last = next == 0 ? last : next;
                        }
                    }

                }
            }
            // These are log2_max_frame_num_minus4 and pic_order_cnt_type. Type 0 has one more
            // field, type 2 has none, and type 1 has a variable-length cycle whose offsets are
            // stored only to advance bitPos.
            readUe(data, length);
            int picOrderCntType = readUe(data, length);
            if(picOrderCntType == 0)
                readUe(data, length);
            else
            if(picOrderCntType == 1)
            {
                readBits(1, data);
                readSe(data, length);
                readSe(data, length);
                int refFramesInCycle = readUe(data, length);
                int offsetForRefFrame[] = new int[refFramesInCycle];
                for(; index < refFramesInCycle; index++)
                    offsetForRefFrame[index] = readSe(data, length);

            }
            // max_num_ref_frames and gaps_in_frame_num_allowed_flag are skipped.
            readUe(data, length);
            readBits(1, data);
            int widthInMbsMinus1 = readUe(data, length);
            int heightInMapUnitsMinus1 = readUe(data, length);
            // a stream coded in fields has map units of two macroblock rows
            int frameMbsOnly = readBits(1, data);
            if(frameMbsOnly == 0)
                readBits(1, data);
            readBits(1, data);
            // Sizes are whole macroblocks of 16 pixels. For example, widthInMbsMinus1 119 and
            // heightInMapUnitsMinus1 67 with frameMbsOnly 1 give 1920x1088 before cropping.
            videoWidth = (widthInMbsMinus1 + 1) * 16;
            videoHeight = (2 - frameMbsOnly) * (heightInMapUnitsMinus1 + 1) * 16;
            // frame cropping (left, right, top, bottom) in 4:2:0 units, e.g. 1088 cropped to 1080
            if(readBits(1, data) > 0)
            {
                // Java evaluates operands left to right, so left/right and then top/bottom offsets
                // are read in stream order. Only their sums are used.
                videoWidth -= 2 * (readUe(data, length) + readUe(data, length));
                videoHeight -= 2 * (2 - frameMbsOnly) * (readUe(data, length) + readUe(data, length));
            }
        } else
        {
            valid = false;
        }
        return valid;
    }

    /**
     * Audio is always 8000 Hz with channelConfig 2 and audioFormat 2, whatever the stream carries.
     * startPlayer passes these to AudioTrack.
     */
    public PacketInfo getAudioParam()
    {
        PacketInfo param = new PacketInfo();
        param.sampleRate = 8000;
        param.channelConfig = 2;
        param.audioFormat = 2;
        return param;
    }

    /**
     * This and the other overlay setters only store the value; nothing is validated or redrawn
     * here.
     */
    public void setDisplayMode(int value)
    {
        mDisplayMode = value;
    }

    public void setOverlayBackgroundColor(int value)
    {
        mOverlayBackgroundColor = value;
    }

    public void setOverlayPaint(Paint paint)
    {
        mPaint = paint;
    }

    public void setOverlayPosition(int value)
    {
        mOverlayPosition = value;
    }

    public void setOverlayTextColor(int value)
    {
        mOverlayTextColor = value;
    }

    /**
     * Does nothing while a decode thread exists, so repeated surfaceCreated calls start only one.
     * The stop flag is cleared first so that a flag left by stopPlayThread does not carry over.
     */
    public void startPlayThread(SurfaceHolder surfaceholder)
    {
        if(playThread == null)
        {
            stopPlayRequested = false;
            playThread = new H264DecodeThread(this, surfaceholder);
            playThread.start();
        }
    }

    // Starts a P2P stream as MyTextureView.startPlayer does: the StunClient fills inputSource (video)
    // and outputSink (audio).
    public void startPlayer(String url, int chanId)
    {
        inputSource = new FrameQueue();
        outputSink = new FrameQueue();
        PacketInfo param = getAudioParam();
        // The track is created in streaming mode with the minimum buffer size for the fixed
        // parameters. releaseAudio frees it when the surface is destroyed.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, param.sampleRate, param.channelConfig, param.audioFormat, AudioTrack.getMinBufferSize(param.sampleRate, param.channelConfig, param.audioFormat), AudioTrack.MODE_STREAM);
        // player is passed as it stands and is also used in surfaceDestroyed, so it must be
        // assigned before startPlayer. The same two locks are handed over, so the client and this
        // view share the same monitors.
        stunClient = new StunClient(url, inputSource, outputSink, chanId, frameLock, bufferLock, player);
        stunClient.start2();
        isPlaying = true;
        // In HW mode no FrameRenderer is created; decoding is left to the H264DecodeThread started
        // in surfaceCreated.
        if(!Socket_Player.decodeType.equals("HW"))
        {
            drawThread = new FrameRenderer(this, holder);
            drawThread.start();
        }
        stopAudioRequested = false;
        audioThread = new AudioPlayThread2(this);
        audioThread.start();
    }

    /**
     * Unlike the other stop methods, this one raises no flag before joining. A null drawThread
     * returns at once.
     */
    public void stopDrawThread()
    {
        for(boolean flag = true; flag;)
            try
            {
                if(drawThread != null)
                {
                    drawThread.join();
                    flag = false;
                } else
                {
                    flag = false;
                }
            }
            catch(InterruptedException interruptedexception) { }

        drawThread = null;
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
        // New sizes reach the FrameRenderer only in software mode, or in HW mode with MJPG video.
        // HW H.264 ignores them.
        if(!Socket_Player.decodeType.equals("HW"))
        {
            if(drawThread != null)
                drawThread.setSize(width, height);
        } else
        if(Socket_Player.decodeType.equals("HW") && Socket_Player.videoCodec.equals("MJPG"))
            if(drawThread != null)
                drawThread.setSize(width, height);
    }

    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
        // surfaceReady is true from here until surfaceDestroyed.
        surfaceReady = true;
        if(Socket_Player.decodeType.equals("HW"))
        {
            // In HW mode the decode thread starts here, with this holder and the size read once
            // the view is laid out.
            viewWidth = getWidth();
            viewHeight = getHeight();
            holder = surfaceholder;
            startPlayThread(surfaceholder);
        }
    }

    /**
     * Teardown order: the network sources are stopped first, then every thread is stopped and
     * joined, and only then is the AudioTrack released and the socket stream closed. Errors in the
     * final block are printed, not rethrown.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        surfaceReady = false;
        if(stunClient != null)
            stunClient.stopAll();
        if(udpClient != null)
        {
            udpClient.stop();
            udpClient = null;
        }
        stopReceiveThread();
        stopConnectMonitor();
        stopPlayThread();
        stopDrawThread();
        stopAudioThread();
        releaseAudio();
        try
        {
            if(videoStream != null)
                videoStream.close();
            videoStream = null;
            VideoSocketStream.disconnect();
            player.logMessage(3, "SocketPreview -- Destroyed");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * These statics are shared by every SocketView instance.
     */
    public static boolean pacingEnabled;
    public static int bufferLevel;
    public static int coeffTableA[];
    public static int coeffTableB[];
    public StunClient stunClient;
    public Bitmap frame;
    private SurfaceHolder holder;
    private Context mContext;
    Paint mPaint;
    int mOverlayTextColor;
    int mOverlayBackgroundColor;
    int mOverlayPosition;
    int mDisplayMode;
    AudioTrack audioTrack;
    public Handler handler;
    public int viewWidth;
    public int viewHeight;
    public FrameQueue inputSource;
    public FrameQueue outputSink;
    public Socket_Player player;
    private final String logTag;
    private FrameRenderer drawThread;
    private H264DecodeThread playThread;
    private AudioPlayThread2 audioThread;
    private FrameReceiveThread receiveThread;
    private ConnectMonitor connectMonitor;
    boolean stopAudioRequested;
    boolean stopReceiveRequested;
    boolean stopPlayRequested;
    VideoSocketStream videoStream;
    long lastFrameTime;
    String host;
    int port;
    boolean isConnected;
    boolean isPlaying;
    public boolean surfaceReady;
    private int pendingCount;
    int sliceIndex;
    public int quality;
    public int channel;
    public Object frameLock;
    public Object bufferLock;
    public float receiveRate;
    public float decodeRate;
    public int gopSize;
    public float volume;
    public ArrayList packets;
    public long startTime;
    public long prevTime;
    public long byteCount;
    public long startTimeMs;
    public byte spsBuffer[];
    public byte ppsBuffer[];
    public byte headerBuffer[];
    public byte tailBuffer[];
    public int requestedHeight;
    public int offsetY;
    int videoWidth;
    int videoHeight;
    boolean hasVideo;
    public int displayHeight;
    public Bitmap bitmapLarge;
    public Bitmap bitmapSmall;
    public int frameHeight;
    public int densityScale;
    public int decodeCount;
    public DisplayBuffer frameBuffers[];
    public int readIndex;
    public int writeIndex;
    public int maxFrames;
    public byte pendingData[];
    public int fileOffset;
    public int frameType;
    public int pendingRemaining;
    public byte scratchBuffer[];
    public int hwState;
    private UdpClient udpClient;
    /**
     * bitPos is the cursor shared by readBits, readUe, readSe and parseSps. Because it is instance
     * state, two threads must not parse on the same view at once.
     */
    private int bitPos;

    static 
    {
        pacingEnabled = false;
        bufferLevel = 4;
        coeffTableA = (new int[] {
            64, 56, 48, 40, 32, 24, 16, 8, 2
        });
        coeffTableB = (new int[] {
            58, 50, 41, 33, 25, 17, 10, 3, 1
        });
        // Runs once when the class is initialised, loading ffmpeg before hello-jni. If either
        // library is missing, the load throws and class initialisation fails.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("hello-jni");
    }
}
