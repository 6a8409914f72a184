/*
 * Plays one audio/video stream in a TextureView. Each start method builds fresh audio and video
 * FrameQueues and an AudioTrack. It hands the queues and their locks to a frame source: a
 * StunClient, a UdpClient with a StreamKeepAliveThread, or a FrameReaderThread. It then starts a
 * VideoRenderThread outside HW mode and an AudioPlayThread; the H264DecoderThread starts once the
 * surface texture is available. streamStarted blocks a second start until a stop method clears it,
 * and both teardown paths stop sources, workers and audio in a fixed order. Helpers read the frame
 * size from an H.264 SPS, fit the picture to the view, zoom and pan through setTransform, and
 * capture snapshots on the next frame.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.gallazo.stun.StunClient;

import java.util.ArrayList;

public class MyTextureView extends TextureView implements
		TextureView.SurfaceTextureListener{
	
	VideoSocketStream socketStream = null;
	
	public static boolean prebuffering = true;

	// Index into bufferFrames and prebufferFrames
	public static int bufferLevel = 4;

	// Private variables
	private final String logTag = "SocketView:";

	/**
	 * Each worker field stays null until its start method creates the thread. The stop methods
	 * join the thread and set the field back to null, so a start after a stop builds a new thread.
	 */
	private VideoRenderThread renderThread = null;
	private H264DecoderThread decoderThread = null;
	private AudioPlayThread audioThread = null;
	private FrameReaderThread playbackThread = null;
	private StreamKeepAliveThread keepAliveThread = null;
	
	
	private Context context;
	public String url;
	public int channelId;
	public int frameTimeout;
	/**
	 * Each stop method raises its flag before joining, and the matching start method clears it.
	 * stopKeepAliveThread raises playbackStopRequested too, so the keep-alive and playback threads
	 * share one flag.
	 */
	boolean audioStopRequested = false;
	boolean playbackStopRequested = false;
	boolean decoderStopRequested = false;
	private PacketInfo audioParam;
	AudioTrack audioTrack;
	private int audioBufferSize;
	public StunClient stunClient;
	public Socket_Player playerHost;
	public Handler handler;

	long lastTimestamp = 0;
	
		
	String rtspUrl="";
	int rtspPort = 0;
	boolean rtspRunning=false;
	/**
	 * Each of the three start methods checks this first. startPlayer sets it directly, and the
	 * other two set it through startKeepAliveThread or startPlaybackThread. stopPlaybackThread and
	 * stopKeepAliveThread clear it.
	 */
	volatile boolean streamStarted=false;
	/**
	 * True from onSurfaceTextureAvailable until either destroy path runs.
	 */
	public volatile boolean surfaceReady = false;
	private int audioFrameCount = 0;
	int videoFrameCount = 0;
	
	
	public int decodeState =2;
	/**
	 * Handed to the StunClient or UdpClient together with the queues when a stream starts.
	 */
	public Object videoLock = new Object();
	public Object audioLock = new Object();
	
	/**
	 * Each start method assigns new queues before it creates the source that receives them.
	 */
	public FrameQueue audioQueue;
	public FrameQueue videoQueue;
	
	// Rates shown as Rx: and Dec:, and the frames from one key frame to the next
	public float receiveRate = 0;
	public float decodeRate = 0;
	public int keyFrameInterval = 0;

	// The hardware decoder's rate (Dec:), then the pinch zoom's scale and pivot
	public float hwDecodeRate = 0;
	public float displayScale = 1.0f;
	public float panX;
	public float panY;
	
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("hello-jni");
	}

	public MyTextureView(Context context) {
		super(context);
		init(context);
	}

	public MyTextureView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init(ctx);
	}

	public MyTextureView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx);
	}

	private void init(Context ctx) {
		// In a constructor the view has not been laid out, so getWidth and getHeight give 0 and
		// getSurfaceTexture gives null. onSurfaceTextureAvailable sets surfaceTexture, viewWidth
		// and viewHeight again once the surface exists.
		surfaceTexture = getSurfaceTexture();
		context = ctx;
		setFocusable(true);
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(12);
		textPaint.setTypeface(Typeface.DEFAULT);
		textColor = Color.WHITE;
		backgroundColor = Color.BLACK;
		displayPosition = 6;
		displayMode = 4;
		/* Current view dimensions.*/
		viewWidth = getWidth();
		viewHeight = getHeight();
		densityScale = ctx.getResources().getDisplayMetrics().density;
		lastTimestamp = 0;
		videoPosition = 0;	
		
		
		// The decode mode is read once, here. HW clears the SPS/PPS state. SWFFMPEG allocates
		// three fixed ARGB_8888 bitmaps and opens the native decoder; 1920x1088 alone takes
		// 1920*1088*4 = 8,355,840 bytes. Any other mode does neither.
		if(Socket_Player.decodeType.equals("HW")){
			resetHwState();
		}
		else
		if(Socket_Player.decodeType.equals("SWFFMPEG")){
			frame1920 = Bitmap.createBitmap(1920, 1088, Bitmap.Config.ARGB_8888);
			frame1280 = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
			frame640 = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			openVideoStream();
		}
	}

	// Variables to track the size of the video window
	public int videoWidth = 640;
	/**
	 * Both fields are overwritten by parseSpsHeader and by display mode 4 in computeDisplayRect.
	 */
	public int videoHeight = 362;

	// Variables to track the position of the video
	public int videoPosition = 0;
	public int audioPosition = 0;

	/**
	 * Mono 16-bit PCM at Socket_Player.sampleRate, as initAudioTrack sets up the track.
	 */
	public PacketInfo getAudioParam() {
		PacketInfo r = new PacketInfo();
		r.sampleRate = Socket_Player.sampleRate;
		r.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		r.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		return r;
	}


	/**
	 * Does nothing while a thread exists, so repeated calls start at most one. The stop flag is
	 * cleared before the thread starts.
	 */
	private void startAudioThread() {

		if (audioThread == null) {
			audioStopRequested = false;
			audioThread = new AudioPlayThread(this);
			audioThread.start();
			audioThread.setPriority(Thread.NORM_PRIORITY);
		}
	}

	/**
	 * join blocks until the thread ends, and an interrupt only retries the join. The method
	 * therefore returns only after the thread is gone, and the field is then nulled so
	 * startAudioThread can make a new one.
	 */
	private void stopAudioThread() {

		if (audioThread != null) {
			audioStopRequested = true;
			boolean retry = true;
			while (retry) {
				try {
					audioThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
			audioThread = null;
		}
	}

	// Call the initialization routine for each child object
	public void startPlayer(String rVal, int chanId) {
		// Ignored while a stream is running. audioParam must exist before initAudioTrack reads it.
		// A failed track setup is only printed, and the start carries on without a new track.
		if (!streamStarted) {

			url = rVal;
			
			channelId = chanId;
			
			audioQueue = new FrameQueue(); //audio frames
			videoQueue = new FrameQueue(); //video frames

			

			/* get audio parameters.*/
			audioParam = getAudioParam();


			try {
				initAudioTrack();
			} catch (Exception e) {
				e.printStackTrace();
			}

			writeIndex=0;
			jpegHeight=0;

			// start2 is called before streamStarted is set, and the renderer and audio thread
			// start only after that.
			stunClient = new StunClient(url, videoQueue, audioQueue, channelId, videoLock, audioLock,playerHost);		 
			stunClient.start2();	
			streamStarted = true;

			// In HW mode no VideoRenderThread is started. Frames go through the H264DecoderThread
			// started when the surface texture becomes available.
			if (!Socket_Player.decodeType.equals("HW")) {
				startRenderer();
			}

			startAudioThread();
		}
	}

	/**
	 * Does the same setup as startPlayer and also resets the session counters. Any earlier
	 * UdpClient is stopped first, so only one client is held at a time. streamStarted is set
	 * inside startKeepAliveThread.
	 */
	public void startRtspPlayer(String rVal, int pVal, int chanId) {
		if (!streamStarted) {

			rtspUrl = rVal;
			rtspPort = pVal;
			channelId = chanId;
			
			audioQueue = new FrameQueue(); //audio frames
			videoQueue = new FrameQueue(); //video frames

			

			/* get audio parameters.*/
			audioParam = getAudioParam();


			try {
				initAudioTrack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			decodedCount = 0;
			displayedCount = 0;
			writeIndex=0;
			jpegHeight=0;
			frameType = 0;
			sendCount = 0;
			reconnectCount = 0;
			if (udpClient!= null){
				udpClient.stop();
				udpClient = null;
			}
			udpClient = new UdpClient(rtspUrl, videoQueue, audioQueue, channelId, videoLock, audioLock,playerHost);
			udpClient.start();
			startKeepAliveThread();

			if (!Socket_Player.decodeType.equals("HW")) {
				startRenderer();
			}
			
			startAudioThread();
		}
	}

	/**
	 * Follows startRtspPlayer, but starts a FrameReaderThread in place of the UdpClient and
	 * keep-alive thread. rVal and pVal are still stored in rtspUrl and rtspPort.
	 */
	public void startPlaybackPlayer(String rVal, int pVal, int chanId) {
		if (!streamStarted) {

			rtspUrl = rVal;
			rtspPort = pVal;
			channelId = chanId;
			
			audioQueue = new FrameQueue(); //audio frames
			videoQueue = new FrameQueue(); //video frames

			/* get audio parameters.*/
			audioParam = getAudioParam();


			try {
				initAudioTrack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			decodedCount = 0;
			displayedCount = 0;
			writeIndex=0;
			jpegHeight=0;
			frameType = 0;
			sendCount = 0;
			reconnectCount = 0;
			startPlaybackThread();

			if (!Socket_Player.decodeType.equals("HW")) {
				startRenderer();
			}
			
			startAudioThread();
		}
	}

	// Variables to handle the hardware decoder
	public int hwState = 0;
	public byte[] spsBuffer;
	public byte[] ppsBuffer;
	public byte[] sliceHeaderBuffer = new byte[17];
	public byte[] sliceBuffer = new byte[8];
	public int requestedHeight = 0;
	public int sourceHeight = 0;
	private int bitOffset;

	private void resetHwState() {
		hwState = 0;
		spsBuffer = null;
		ppsBuffer = null;
	}

	// Frames wait in the queues and play by their timestamps
	public static boolean bufferedPlayback = false;

	boolean hwDecoderReady = false;

	public int viewWidth;
	public int viewHeight;
	Paint textPaint;
	int textColor;
	int backgroundColor;
	int displayPosition;
	int displayMode;

	public int defaultHeight = 720;
	public float densityScale;
	public Bitmap frame1920=null;
	public Bitmap frame1280=null;
	public Bitmap frame640=null;

	/*Native decoding methods */
	private static native void openVideoStream();
	static native int drawRaw(Bitmap bitmap, byte[] data, int length,
			int mode);

	// Variables to hold the decoded buffers
	public int jpegHeight = 0;
	public int writeIndex = 0;
	public int skipCount = 0;
	/**
	 * Five slots, matching maxFrameSlots; writeIndex is reset to 0 at every start.
	 */
	public DisplayBuffer[] frameSlots = new DisplayBuffer[5];
	public int decodedCount = 0;
	public int displayedCount = 0;
	public int maxFrameSlots = 5;

	/* Display a snapshot to a surface.*/
	public Bitmap snapshot;
	public boolean snapshotRequested = false;
	public boolean recordRequested = false;


	/**
	 * At the default bufferLevel of 4 these give 32 and 25 frames. Both tables hold nine entries,
	 * so the level must stay in 0..8.
	 */
	public static int[] bufferFrames = { 64, 56, 48, 40, 32, 24, 16, 8, 2 };
	public static int[] prebufferFrames = { 58, 50, 41, 33, 25, 17, 10, 3, 1 };
	public long firstFrameTimestamp=0;
	public long lastAudioTimeMs=0;
	public long lastPacketTimeMs=0;
	public long startTimeMs=0;
	public byte[] pendingData = new byte[0];
	public int frameType=0;
	public int sendCount=0;
	public int reconnectCount=0;
	public byte[] packetBuffer = new byte[1000];
	public Bitmap lastBitmap=null;
	public ArrayList pendingPackets=new ArrayList();

	// Compute the display rectangle for the current display mode
	public Rect computeDisplayRect(int width1, int height2) {
		// Check the display mode
		Rect displayRect = null;
		// Handles modes 1, 4 and 8; any other displayMode returns null. Mode 1 centres the video
		// at its own size: a 1280x720 view and 640x362 video give x 320 and y 179, so Rect(320,
		// 179, 960, 541).
		if (displayMode == 1) {
			// Display the image at the supplied width and height
			int xPos = (width1 / 2) - (videoWidth / 2);
			int yPos = (height2 / 2) - (videoHeight / 2);
			displayRect = new Rect(xPos, yPos, xPos + videoWidth, yPos
					+ videoHeight);
		} else if (displayMode == 4) {

			// Maintain the video aspect ratio while scaling
			float videoAspectRatio = (float) videoWidth / (float) videoHeight;

			// Stretch out the image horizontally if required
			videoWidth = width1;
			// Mode 4 writes the fitted size back into videoWidth and videoHeight, so later calls
			// start from the scaled size with the same ratio. Example: 640x362 in a 1280x720 view
			// gives a height of about 724, above 720. The height becomes 720, and the width
			// 720*1.768 truncates to 1272, giving Rect(4, 0, 1276, 720).
			videoHeight = (int) ((float) width1 / videoAspectRatio);
			if (videoHeight > height2) {
				// Handle tall images displayed by devices with wide screens
				videoHeight = height2;
				videoWidth = (int) ((float) height2 * videoAspectRatio);
			}

			// Calculate the centre position of the view and display the image
			int xPos = (width1 / 2) - (videoWidth / 2);
			int yPos = (height2 / 2) - (videoHeight / 2);
			displayRect = new Rect(xPos, yPos, xPos + videoWidth, yPos
					+ videoHeight);
		} else if (displayMode == 8) {
			// Display the scaled image at the maximum width and height
			displayRect = new Rect(0, 0, width1, height2);
		}
		return displayRect;
	}

	/**
	 * Clears streamStarted even when no playback thread exists, which is what lets a later start
	 * method run again. The join is retried on interrupt.
	 */
	public void stopPlaybackThread() {
		streamStarted = false;
		if (playbackThread != null) {
			playbackStopRequested = true;
			boolean retry = true;
			while (retry) {
				try {
					playbackThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
			playbackThread = null;
		}
	}


	
	// Initialise the audio track
	private void initAudioTrack() {

		// For an unsupported rate or format, getMinBufferSize returns a negative error code and
		// the AudioTrack constructor throws. The start methods catch and print that.
		// audioBufferSize holds twice the minimum, but the track itself gets minBufSize.
		int samplerate = audioParam.sampleRate;
		int audioEncoding = audioParam.audioFormat;
		int channelConfiguration = audioParam.channelConfig;
		
		int minBufSize = AudioTrack.getMinBufferSize(samplerate , channelConfiguration, audioEncoding ); // get minimum required buffer size
		audioBufferSize = minBufSize * 2;
		Log.e(logTag, "minBufSize:"+minBufSize);
		 
		audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 
                 samplerate, channelConfiguration, audioEncoding, 
                 minBufSize, AudioTrack.MODE_STREAM );		
	}

	/**
	 * Releases the {@link AudioTrack} that plays the sound back.
	 */
	private void releaseAudioTrack() {
		// Nulling the field makes a second call do nothing. Both teardown paths call this only
		// after the audio thread has been joined.
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
	public Frame readyFrame = null;

	private UdpClient udpClient;

	
	
	/**
	 * Raises playbackStopRequested, the same flag the playback thread uses, then joins with retry
	 * on interrupt. It also clears streamStarted.
	 */
	public void stopKeepAliveThread() {
		streamStarted = false;
		if (keepAliveThread != null) {
			playbackStopRequested = true;
			boolean retry = true;
			while (retry) {
				try {
					keepAliveThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
			keepAliveThread = null;
		}
	}
	
	/**
	 * Joins the render thread if one exists, retrying on interrupt. It then nulls the field so
	 * startRenderer can create a new one.
	 */
	public void stopRenderer(){
	    boolean retry = true;
	    while(retry) {
	        try {
	        	if(renderThread !=null){
	        		renderThread.join();
	        		retry = false;
	        	}
	        	else retry = false;
	        } catch (InterruptedException e) { // Do nothing
	        }
	    }
	    renderThread = null;
	}
	// Read a signed Exp-Golomb code
	int readSignedExpGolomb(byte[] dataBytes, int dataSize) {
		// Maps the unsigned code to signed: 1 gives +1, 2 gives -1, 5 gives +3, and 6 gives -3
		// (ceil(6/2) = 3, even, so negative).
		int val = readExpGolomb(dataBytes, dataSize);
		double sign = Math.ceil(val / 2.0);
		return (val % 2 == 0) ? (int) -sign : (int) sign;
	}
	// Read an unsigned Exp-Golomb code
	int readExpGolomb(byte[] dataBytes, int dataSize) {
		// Reads from the shared bitOffset cursor, so calls must follow stream order. Leading zeros
		// are counted up to the first 1, then that many bits follow. For example, bits 00111 have
		// two zeros and suffix 11 = 3, so the result is (1<<2)-1+3 = 6. Bits past min(dataSize,
		// array length) read as 0.
		int bitLimit = Math.min(dataSize, dataBytes.length) * 8;
		int count = 0;
		while (bitOffset < bitLimit
				&& (dataBytes[bitOffset / 8] & (0x80 >> (bitOffset % 8))) <= 0) {
			count++;
			bitOffset++;
		}
		bitOffset++;
		int val = 0;
		for (int i = 0; i < count; i++) {
			val <<= 1;
			if (bitOffset < bitLimit
					&& (dataBytes[bitOffset / 8] & (0x80 >> (bitOffset % 8))) > 0) {
				val += 1;
			}
			bitOffset++;
		}
		return ((1 << count) - 1) + val;
	}

	// Function to read from a bit buffer
	int readBits(int noOfBits, byte[] dataBytes) {
		// Reads MSB first within each byte. Bits beyond the array read as 0 but still advance
		// bitOffset; the limit here is the array length, not dataSize.
		int val = 0;
		for (int i = 0; i < noOfBits; i++) {
			val <<= 1;
			if (bitOffset < dataBytes.length * 8
					&& (dataBytes[bitOffset / 8] & (0x80 >> (bitOffset % 8))) > 0) {
				val += 1;
			}
			bitOffset++;
		}
		return val;
	}	
	// Parse an sps header to find the width and height
	boolean parseSpsHeader(byte[] dataBytes, int dataSize) {
		// Expects the buffer to begin at the NAL header byte: one forbidden bit, two reference
		// bits, then a 5-bit type that must be 7. For any other type, or a rejected cycle count,
		// it returns false without touching videoWidth or videoHeight.
		bitOffset = 0;
		readBits(1, dataBytes);
		readBits(2, dataBytes);
		int nal_unit_type = readBits(5, dataBytes);
		if (nal_unit_type == 7) {
			int pic_order_present_flag = 0;
			// profile_idc comes first, then eight flag and reserved bits read as four 1-bit and
			// one 4-bit field. level_idc and the Exp-Golomb parameter set id follow.
			int profile_idc = readBits(8, dataBytes);
			readBits(1, dataBytes);
			readBits(1, dataBytes);
			readBits(1, dataBytes);
			readBits(1, dataBytes);
			readBits(4, dataBytes);
			int level_idc = readBits(8, dataBytes);
			readExpGolomb(dataBytes, dataSize);
			// For profile_idc 100, 110, 122 or 144 the chroma format, bit depths and flags are
			// read here. Other values go straight to log2_max_frame_num_minus4.
			if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122
					|| profile_idc == 144) {
				int chroma_format_idc = readExpGolomb(dataBytes, dataSize);
				if (chroma_format_idc == 3) {
					readBits(1, dataBytes);

				}

				readExpGolomb(dataBytes, dataSize); // bit_depth_luma_minus8
				readExpGolomb(dataBytes, dataSize); // bit_depth_chroma_minus8
				readBits(1, dataBytes);

				pic_order_present_flag= readBits(1, dataBytes);
				// When this flag is set, eight lists follow; a present list is skipped, its deltas
				// running until the list's size or a zero scale.
				if (pic_order_present_flag > 0) {
					for (int i = 0; i < 8; i++) {
						int present = readBits(1, dataBytes);
						// next reaches 0 only when last plus the delta wraps to 0, which ends the
						// list early. For example, last 8 and delta -8 give (8 - 8 + 256) % 256 =
						// 0.
						for (int j = 0, last = 8, next = 8; present > 0 && j < (i < 6 ? 16 : 64) && next != 0; j++) {
							next = (last + readSignedExpGolomb(dataBytes, dataSize) + 256) % 256;
							last = next == 0 ? last : next;
						}
					}
				}
			}
			readExpGolomb(dataBytes, dataSize); // log2_max_frame_num_minus4
			int pic_order_cnt_type = readExpGolomb(dataBytes, dataSize);
			// Type 0 has one more unsigned value. Type 1 has a flag, two signed offsets and a
			// counted list. Any other type reads nothing here.
			if (pic_order_cnt_type == 0) {
				readExpGolomb(dataBytes, dataSize);

			}else if(pic_order_cnt_type == 1){
				readBits(1, dataBytes);
				readSignedExpGolomb(dataBytes, dataSize);
				readSignedExpGolomb(dataBytes, dataSize);
				int num_ref_frames_in_pic_order_cnt_cycle = readExpGolomb(dataBytes, dataSize);
				// H.264 allows 0..255 entries in the cycle
				if (num_ref_frames_in_pic_order_cnt_cycle < 0
						|| num_ref_frames_in_pic_order_cnt_cycle > 255) {
					return false;
				}
				int[] offset_for_ref_frame = new int[num_ref_frames_in_pic_order_cnt_cycle];
				for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
					offset_for_ref_frame[i]= readSignedExpGolomb(dataBytes, dataSize);
				}
			}
			readExpGolomb(dataBytes, dataSize);// num_ref_frames
			readBits(1, dataBytes);// gaps_in_frame_num_value_allowed_flag
			int pic_width_in_mbs_minus_1 = readExpGolomb(dataBytes, dataSize);
			int pic_height_in_map_units_minus_1 = readExpGolomb(dataBytes, dataSize);
			
			// Macroblocks are 16 pixels, so 119 and 67 give 1920 x 1088, the frame1920 size, and
			// 79 and 44 give 1280 x 720. Frame cropping is not read, so the padded size is what is
			// stored.
			videoWidth = (pic_width_in_mbs_minus_1 + 1) * 16;
			videoHeight = (pic_height_in_map_units_minus_1 + 1) * 16;
			return true;
		}
		return false;
	}

	/**
	 * Stops the UdpClient and the playback and keep-alive threads first, then the decoder and
	 * renderer. The audio thread is joined before the AudioTrack is released. Exceptions from
	 * closing the socket stream are printed, not thrown.
	 */
	public void destroySurface(SurfaceHolder surfaceHolder) {

		surfaceReady = false;
		
		

		if (udpClient!= null){
			udpClient.stop();
			udpClient = null;
		}
		stopPlaybackThread();
		stopKeepAliveThread();
		stopDecoderThread();
		stopRenderer();		
		
		stopAudioThread();
		releaseAudioTrack();
		
		try {
			if(socketStream!=null){
			socketStream.close();
			}
			socketStream = null;
			VideoSocketStream.disconnect();
		
			Log.e("com.rtspactivity", "SocketPreview -- Destroyed");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets streamStarted and clears the shared stop flag before creating the thread. Does nothing
	 * if the thread already exists.
	 */
	private void startKeepAliveThread() {

		if (keepAliveThread == null) {
			streamStarted = true;
			playbackStopRequested = false;
			keepAliveThread = new StreamKeepAliveThread(this);
			keepAliveThread.start(); //opens the stream here
		}
	}

	/**
	 * Like startKeepAliveThread, this sets streamStarted and clears playbackStopRequested; the
	 * priority is set before start.
	 */
	private void startPlaybackThread() {

		if (playbackThread == null) {
			streamStarted = true;
			playbackStopRequested = false;
			playbackThread = new FrameReaderThread(this);
			playbackThread.setPriority(Thread.NORM_PRIORITY);
			playbackThread.start();
		}
	}
	
	

	/**
	 * Both callers in this class pass null for holder. The decoder stop flag is cleared before the
	 * thread starts.
	 */
	public void startDecoderThread(SurfaceHolder holder) {


		if (decoderThread == null) {
			decoderStopRequested = false;
			decoderThread = new H264DecoderThread(this, holder);
			decoderThread.start();
		}
	}

	public void stopDecoderThread() {

		if (decoderThread != null) {

			decoderStopRequested = true;
			boolean retry = true;
			while (retry) {
				try {
					decoderThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
			decoderThread = null;
		}
	}
	/**
	 * Blocks the caller for the join plus one second. hwDecoderReady is cleared before the new
	 * decoder thread is created.
	 */
	public void restartDecoder() {
		Log.e(logTag, "restartDecoder of HW_H264");
		
		stopDecoderThread();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		hwDecoderReady = false;
		startDecoderThread(null);
	}
	
	/**
	 * The bitmap is taken later, in onSurfaceTextureUpdated when the next frame arrives.
	 */
	public void requestSnapshot() {
		snapshotRequested = true;
	}

	/**
	 * Stops the decoder thread, waits 300 ms and starts a renderer. startRenderer does nothing if
	 * a render thread already exists.
	 */
	public void restartRender() {
        stopDecoderThread();
        try {
            Thread.sleep(300);
            
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startRenderer();
    }	
	
	/**
	 * Wraps surfaceTexture in a new Surface, so surfaceTexture must already be set; a null texture
	 * makes the Surface constructor throw.
	 */
	public void startRenderer(){
	    if(renderThread == null){
	        renderThread = new VideoRenderThread(this, new Surface(surfaceTexture),context);
	        renderThread.start();
	    }
	}
	public SurfaceTexture surfaceTexture;
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Refreshes the size fields that init left at 0 and starts the decoder thread in every
		// decode mode. Any pending snapshot request is dropped.
		Log.e(logTag , "onSurfaceTextureAvailable:"+width+","+height);
		surfaceReady = true;
		snapshotRequested = false;
		surfaceTexture = surface;
		/* Current view dimensions.*/
		viewWidth = getWidth();
		viewHeight = getHeight();
		startDecoderThread(null);
		
		
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.e(logTag , "onSurfaceTextureSizeChanged:"+width+","+height);
		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Follows the destroySurface order, with stunClient.stopAll first. Returning true lets the
		// TextureView release the SurfaceTexture itself.
		surfaceReady = false;

		if(stunClient!=null){
			stunClient.stopAll();
		}
		if (udpClient!= null){
			udpClient.stop();
			udpClient = null;
		}
		stopPlaybackThread();
		stopKeepAliveThread();
		stopDecoderThread();
		stopRenderer();		
		
		stopAudioThread();
		releaseAudioTrack();
		
		try {
			if(socketStream!=null){
			socketStream.close();
			}
			socketStream = null;
			VideoSocketStream.disconnect();
		
			Log.e(logTag , "MyTextureView -- Destroyed");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Runs on every new frame. A pending request copies the current image with getBitmap into
		// snapshot and clears the flag. It then posts what 1540 for a snapshot or 1541 for a
		// record to playerHost.messageHandler, which must be non-null. Both cases share the
		// snapshot field.
		if (snapshotRequested){
			snapshot = getBitmap();
			snapshotRequested = false;
			Message msg = new Message();
			msg.what = 1540;
			playerHost.messageHandler.sendMessage(msg);
		}
		if (recordRequested){
			snapshot = getBitmap();			
			recordRequested = false;
			Message msg = new Message();
			msg.what = 1541;
			playerHost.messageHandler.sendMessage(msg);
		}	
		
	}
	public void setDisplayMode(int displayMode2) {
		// Takes effect on the next computeDisplayRect call; values other than 1, 4 and 8 make that
		// return null.
		displayMode = displayMode2;

	}
	
	// Set the display scale - used during pinch/zoom
	public void setDisplayScale(int distBetweenFingers) {
		// Set the minimum and maximum scale
		displayScale += (float) distBetweenFingers / 250;
		// Each call adds distBetweenFingers/250 to the scale: a spread of 100 adds 0.4 and a pinch
		// of -50 takes off 0.2. The result is held to 1..5.
		if (displayScale < 1)
			displayScale = 1;
		if (displayScale > 5)
			displayScale = 5;

		// Apply the scale to the view		
		Matrix matrix = new Matrix();
		// A new matrix replaces any earlier transform, with panX and panY as the zoom pivot.
		matrix.setScale(displayScale, displayScale, panX, panY);		
		setTransform(matrix);

	}

	// Pan the view - used during panning
	public void panView(int panXChange, int panYChange) {
		// Calculate the pan values
		panX += panXChange;
		// The pivot is kept inside 0..viewWidth and 0..viewHeight, and both stay 0 until the
		// surface callback sets the view size.
		if (panX < 0) panX = 0;
		else if (panX > viewWidth) panX = viewWidth;
		panY += panYChange;
		if (panY < 0) panY = 0;
		else if (panY > viewHeight) panY = viewHeight;

		// Apply the pan to the view
		Matrix matrix = new Matrix();
		// The scale is reapplied around the moved pivot, so panning at scale 1 leaves the picture
		// unchanged.
		matrix.setScale(displayScale, displayScale, panX, panY);		
		setTransform(matrix);
	}
		
	// Set the display text overlay
	public void setOverlayBackgroundColor(int color) {
		backgroundColor = color;		
	}

	// Set the display text overlay
	public void setOverlayPaint(Paint paint) {
		textPaint = paint;		
	}

	// Set the display text overlay
	public void setOverlayPosition(int position) {
		displayPosition = position;		
	}

	// Set the display text overlay
	public void setOverlayTextColor(int color) {
		textColor = color;		
	}
}
