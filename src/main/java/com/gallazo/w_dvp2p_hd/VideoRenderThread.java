/*
 * Runs the playback loop that turns queued frames into pictures on a Surface, together with a
 * status overlay drawn over each picture. Each pass locks the canvas and takes the head of the
 * shared videoQueue under videoLock, pacing by frame timestamps when bufferedPlayback is set. The
 * frame is decoded as JPEG through BitmapFactory, or as H.264 through the path named by
 * Socket_Player.decodeType, then zoomed, panned and placed by the MyTextureView display settings.
 * Battery, connection, rate, remaining-capacity and blinking status icons are drawn on top, or an
 * error tip once no frame has arrived for over 5 s. The SWTUTK decoder is initialised before the
 * loop and released after streamStarted turns false, and many MyTextureView fields are read and
 * written from this thread on each pass.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Surface;

import com.decoder.util.DecH264;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

/** 将视频帧及状态信息绘制到 Surface 的渲染线程 */
public class VideoRenderThread extends Thread {
	/**
	 * Makes DecH264.InitDecoder run at most once for this thread, and lets UninitDecoder run only
	 * when it did.
	 */
	private boolean decoderInited = false;
	private Surface surface;
	/**
	 * Frames drawn since lastFpsTime. Once a second has passed, fpsBitmap is rebuilt from this
	 * count and it restarts at 0.
	 */
	private int frameCount = 0;
	private long lastFpsTime;
	/**
	 * Stays null until the first full second of playback has passed, so no fps label is drawn
	 * before then.
	 */
	private Bitmap fpsBitmap;
	/**
	 * The same Rect is passed as the dirty area to every lockCanvas call.
	 */
	private Rect canvasRect;
	final MyTextureView textureView;

	/**
	 * The surface is the target of every lockCanvas and unlockCanvasAndPost in run. The
	 * textureView supplies the display settings and receives the shared playback state.
	 */
	public VideoRenderThread(MyTextureView textureView, Surface surface, Context context) {
		this.textureView = textureView;
		this.surface = surface;
		this.canvasRect = new Rect();
	}

	/**
	 * 绘制文字
	 */
	private Bitmap renderText(Paint paint, String text) {
		// Measures the tight ink bounds of the text and makes a bitmap 1 px larger on each side,
		// filled with backgroundColor, with the text drawn on it in textColor.
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		int width = (bounds.width() + 2);
		int height = (bounds.height() + 2);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// The caller's paint keeps its last color change, so it is left set to textColor.
		paint.setColor(textureView.backgroundColor);
		canvas.drawRect(0, 0, width, height, paint);
		paint.setColor(textureView.textColor);
		// The x offset moves the ink so it starts at x = 1. The y value centres the glyphs
		// vertically: with ascent -30, descent 8 and height 26, the baseline is 13 + 11 + 1 = 25.
		canvas.drawText(text, -bounds.left + 1, ((height / 2) - (paint.ascent() + paint.descent()) / 2) + 1, paint);

		return bitmap;
	}

	/** 根据图像缩放和平移计算源图区域 */
	private Rect computeSourceRect(int width, int height) {
		// displayScale zooms by shrinking the visible part of the frame. At 2, a 1280-wide frame
		// shows 640 px. A panX of 800 is pulled back to 640 so the region ends at 1280, and the
		// clamped value is written back to textureView.
		float sourceRectWidth = width / textureView.displayScale;
		float sourceRectHeight = height / textureView.displayScale;
		if ((textureView.panX + sourceRectWidth) > width) {
			textureView.panX = width - sourceRectWidth;
		}
		if ((textureView.panY + sourceRectHeight) > height) {
			textureView.panY = height - sourceRectHeight;
		}
		return new Rect((int) textureView.panX, (int) textureView.panY, (int) (sourceRectWidth + textureView.panX), (int) (sourceRectHeight + textureView.panY));
	}

	/** 根据视图显示参数计算显示区域 */
	private Rect computeDestRect(int width, int height) {
		Rect displayRect = null;

		// Mode 1 centres the frame at its own size, so a 1280x720 frame in a 1000x400 view starts
		// at (-140, -160) and the canvas crops it. Mode 8 stretches the frame to the whole view.
		// Any other mode value returns null.
		if (textureView.displayMode == 1) {
			int left = textureView.viewWidth / 2 - width / 2;
			int top = textureView.viewHeight / 2 - height / 2;

			displayRect = new Rect(left, top, left + width, top + height);
		} else if (textureView.displayMode == 4) {
			// Mode 4 fits the frame inside the view and keeps its aspect ratio. A 1280x720 frame in
			// a 1000x400 view first gives 1000x562, which is too tall, so it becomes 711x400.
			float widthHeightRatio = (float) width / (float) height;

			int bestWidth = textureView.viewWidth;
			int bestHeight = (int) (textureView.viewWidth / widthHeightRatio);
			if (bestHeight > textureView.viewHeight) {
				bestHeight = textureView.viewHeight;
				bestWidth = (int) (textureView.viewHeight * widthHeightRatio);
			}

			int left = textureView.viewWidth / 2 - bestWidth / 2;
			int top = textureView.viewHeight / 2 - bestHeight / 2;
			displayRect = new Rect(left, top, left + bestWidth, top + bestHeight);
		} else if (textureView.displayMode == 8) {
			displayRect = new Rect(0, 0, textureView.viewWidth, textureView.viewHeight);
		}

		return displayRect;
	}

	/** 对图片或视频帧解码 */
	public Bitmap decodeFrame(Frame sd_frame) {
		// Returns null when the frame type is neither 1 nor 2, when decoding yields nothing, or
		// when an exception is caught. The caller then reuses its last bitmap. On the SWFFMPEG
		// path, the result is one of the textureView's shared bitmaps, which drawRaw overwrites in
		// place on later frames.
		Bitmap decodedBitmap = null;

		try {
			// JPEG
			if (sd_frame.type == 1) {
				// Fresh options on every frame, so settings from an earlier frame never carry
				// over.
				BitmapFactory.Options options = new BitmapFactory.Options();
				int jpeg_max_frame = 30;

				// The counter reaches 30 every 30th JPEG frame, or goes negative after wrapping.
				// On those frames the JPEG is decoded once at full size only to store its height
				// in jpegHeight. That height picks the sampling for this frame and the ones that
				// follow.
				textureView.skipCount++;
				if ((textureView.skipCount >= jpeg_max_frame) || (textureView.skipCount < 0)) {
					textureView.skipCount = 0;

					options.inSampleSize = 1;
					options.inScaled = false;
					Bitmap tempBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(sd_frame.data), null, options);
					textureView.jpegHeight = tempBitmap.getHeight();
				}

				// The last measured height picks the decoding. At 720 the sample size is 2, so
				// 1280x720 decodes to 640x360. At 360 with densityScale 1, density 240 is scaled
				// to 480, doubling 640x360 to 1280x720. Every other height, including 0 before any
				// measurement, decodes at full size.
				if (textureView.jpegHeight == 0) {
					options.inSampleSize = 1;
					options.inScaled = false;
				} else if (textureView.jpegHeight == 720) {
					options.inSampleSize = 2;
					options.inScaled = false;
				} else if (textureView.jpegHeight == 480) {
					options.inSampleSize = 1;
					options.inScaled = false;
				} else if (textureView.jpegHeight == 360) {
					if (textureView.densityScale ==1 ) {
						options.inSampleSize = 1;
						options.inScaled = true;
						options.inDensity = 240;
						options.inTargetDensity = 480;
					} else {
						options.inSampleSize = 1;
						options.inScaled = false;
					}
				} else {
					options.inSampleSize = 1;
					options.inScaled = false;
				}

				decodedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(sd_frame.data), null, options);
			// H264
			} else if (sd_frame.type == 2) {
				// drawRaw writes into the bitmap that matches videoMode 1, 2 or 3, and that bitmap
				// is returned only when drawRaw gives 0. Any other videoMode leaves the result
				// null.
				if (Socket_Player.decodeType.equals("SWFFMPEG")) {
					if(textureView.playerHost.videoMode==2){//高清
						int state = MyTextureView.drawRaw(textureView.frame1280, sd_frame.data, sd_frame.length, textureView.playerHost.videoMode);
						if (state == 0) { decodedBitmap = textureView.frame1280; }
					}else if(textureView.playerHost.videoMode==1){//标清
						int state = MyTextureView.drawRaw(textureView.frame640, sd_frame.data, sd_frame.length, textureView.playerHost.videoMode);
						if (state == 0) { decodedBitmap = textureView.frame640; }
					}else if(textureView.playerHost.videoMode==3){//超清
						int state = MyTextureView.drawRaw(textureView.frame1920, sd_frame.data, sd_frame.length, textureView.playerHost.videoMode);
						if (state == 0) { decodedBitmap = textureView.frame1920; }
					}
				} else if(Socket_Player.decodeType.equals("SWTUTK")) {
					int naldata_info[] = new int[4];
					byte[] pixels;
					// The buffer holds 2 bytes per pixel for the RGB_565 copy below. The decoder
					// learns a frame's size only while it writes it, and decodeState follows
					// earlier frames, so both states leave room for a 1280x720 frame.
					if (textureView.decodeState == 2) {
						pixels = new byte[1280 * 720 * 2];
					} else {
						pixels = new byte[1280 * 720 * 2];
					}
					int dec_outwidth[] = new int[1];
					int dec_outheight[] = new int[1];
					int[] dataLen = new int[1];
					// Reading index 4 needs at least 5 bytes of data. A shorter array throws, the
					// outer catch handles it, and null is returned.
					if (sd_frame.data[4] == 0x25) {
						textureView.videoFrameCount = 0;
					} else if (sd_frame.data[4] == 0x21) {
						textureView.videoFrameCount++;
					}
					// The decoder fills the caller's pixel buffer. Entries 2 and 3 of naldata_info
					// are then read as the output width and height.
					DecH264.DecoderNal(sd_frame.data, sd_frame.length, naldata_info, pixels);
					dec_outwidth[0] = naldata_info[2];
					dec_outheight[0] = naldata_info[3];

					// decodeState switches only when the decoded height matches requestedHeight.
					// Clearing requestedHeight makes each request take effect once.
					if ((textureView.requestedHeight == 480) && (dec_outheight[0] == 480)) {
						textureView.decodeState = 1;
						textureView.requestedHeight = 0;
					} else if ((textureView.requestedHeight == 720) && (dec_outheight[0] == 720)) {
						textureView.decodeState = 2;
						textureView.requestedHeight = 0;
					}

					// RGB_565 takes 2 bytes per pixel, so 1280x720 needs 1843200 bytes, exactly
					// the buffer size. A zero or negative size skips the bitmap and returns null.
					dataLen[0] = dec_outwidth[0] * dec_outheight[0] * 2;
					if ((dataLen[0] > 0) && (dec_outwidth[0] > 0) && (dec_outheight[0] > 0)) {
						// This path creates a new bitmap for each decoded frame. Its pixels are
						// copied from the buffer, so the bitmap does not share them.
						decodedBitmap = Bitmap.createBitmap(dec_outwidth[0], dec_outheight[0], Config.RGB_565);
						decodedBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return decodedBitmap;
	}

	@Override
	public void run() {
		// Clears the pacing clock and the timeout flag so a restarted thread begins timing from
		// scratch.
		textureView.lastPacketTimeMs = 0;
		textureView.firstFrameTimestamp = 0;
		textureView.startTimeMs = 0;
		textureView.frameTimeout = 0;
		lastFpsTime = System.currentTimeMillis();
		PorterDuffXfermode m_porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
		Rect srcRect = new Rect(0, 0, 0, 0);
		Rect destRect = new Rect(0, 0, 0, 0);
		Frame sd_frame;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// decodeState starts at 2 and later changes only when a decoded height matches
		// requestedHeight.
		if ((Socket_Player.decodeType.equals("SWTUTK")) && (!decoderInited)) {
			DecH264.InitDecoder();
			decoderInited = true;
			textureView.decodeState = 2;
		}

		long logtick = System.currentTimeMillis();
		int decodedFrames = 0;
		long noFrameStart = 0;
		long noFrameLast = 0;
		Bitmap bitmapFrame = null;
		Bitmap bitmapFirstFrame = null;

		// prebuffering is static, so this reset affects every MyTextureView. It makes buffered
		// playback begin by filling the queue.
		MyTextureView.prebuffering = true;
		Canvas canvas = null;

		// While surfaceReady is false, the loop re-checks at once without locking the canvas.
		while (textureView.streamStarted) {
			if (!textureView.surfaceReady) continue;

			// The overlay rectangles are rebuilt on every pass.
			Rect onlineRect = null;
			Rect battery_rect = null;
			Rect iconRect = null;
			try {
				// The canvas is locked before the queue is read. If locking throws, the outer
				// catch ends the pass before any frame is popped.
				canvas = surface.lockCanvas(canvasRect);
				boolean hasFrame;
				// The queue is read and popped under videoLock.
				synchronized (textureView.videoLock) {
					sd_frame = textureView.videoQueue.peekFrame();
					// readyFrame exposes the peeked frame to the textureView. It is set even when
					// pacing keeps that frame in the queue.
					textureView.readyFrame = sd_frame;
					hasFrame = sd_frame != null;
					// Without bufferedPlayback, every pass pops the head. With it, frames stamped 0
					// play at once. While prebuffering is true, frames only accumulate until
					// the queue holds more than prebufferFrames[bufferLevel]. After that, each frame is
					// shown once the wall time since the first frame passes its timestamp offset.
					// For example, a first frame at 1000 starts the clock, and a frame at 1400
					// shows after 400 ms. An empty queue resets the clock and returns to
					// buffering.
					if (!MyTextureView.bufferedPlayback) {
						textureView.videoQueue.removeFirst();
					} else if (sd_frame != null) {
						if (sd_frame.timestamp == 0) {
							textureView.videoQueue.removeFirst();
						} else if (MyTextureView.prebuffering) {
							hasFrame = false;
							if ((textureView.videoQueue.size()) > MyTextureView.prebufferFrames[MyTextureView.bufferLevel]) {
								MyTextureView.prebuffering = false;
							}
						} else {
							if (textureView.startTimeMs != 0) {
								long currentPlayTimestamp = System.currentTimeMillis() - textureView.startTimeMs;
								long nextFrameTimestamp = sd_frame.timestamp - textureView.firstFrameTimestamp;
								if (currentPlayTimestamp > nextFrameTimestamp) {
									textureView.videoQueue.removeFirst();
								} else {
									hasFrame = false;
								}
							} else {
								textureView.videoQueue.removeFirst();
								textureView.startTimeMs = System.currentTimeMillis();
								textureView.firstFrameTimestamp = sd_frame.timestamp;
							}
						}
					} else {
						textureView.startTimeMs = 0;
						MyTextureView.prebuffering = true;
					}
				}

				// Any shown frame clears the timeout, so the error tip disappears as soon as
				// frames resume.
				if (hasFrame) {
					noFrameStart = 0;
					noFrameLast = 0;
					textureView.frameTimeout = 0;
				} else {
					// This times a run of passes without a frame. The gap stays negative until a
					// second empty pass sets noFrameLast. After more than 5000 ms, frameTimeout 1
					// switches the overlay to the error tip.
					if (noFrameStart == 0) {
						noFrameStart = System.currentTimeMillis();
					} else {
						noFrameLast = System.currentTimeMillis();
					}
				}

				// For example, a first empty pass at 10000 and a later one at 15001 give 5001,
				// which sets the timeout on that pass.
				long noFrameGap = noFrameLast - noFrameStart;
				if (noFrameGap > 5000) {
					textureView.frameTimeout = 1;
				}

				if (hasFrame) {
					try {
						// lastTimestamp is recorded before decoding, so it advances even when the
						// decode fails.
						textureView.lastTimestamp = sd_frame.timestamp;
						Bitmap newFrame = decodeFrame(sd_frame);
						// When decoding gives nothing, the last successfully decoded bitmap is
						// drawn again.
						if (newFrame != null) {
							// While videoPosition is 1, the first decoded frame is copied once,
							// and audioPosition 1 marks the capture as done. The copy matters
							// because the SWFFMPEG bitmaps are overwritten by later decodes.
							if ((textureView.videoPosition == 1) && (textureView.audioPosition == 0)) {
								textureView.audioPosition = 1;
								bitmapFirstFrame = newFrame.copy(newFrame.getConfig(), false);
							}
							// snapshot holds a reference to the current bitmap, not a copy.
							textureView.snapshot = newFrame;
							decodedFrames++;
							bitmapFrame = newFrame;
						} else {
							newFrame = bitmapFrame;
						}

						// While both values are 1, the frozen copy is drawn in place of live
						// frames, although decoding and snapshot updates go on.
						if ((textureView.videoPosition == 1) && (textureView.audioPosition == 1)) {
							newFrame = bitmapFirstFrame;
						}

						int bitmapWidth = newFrame.getWidth();
						int bitmapHeight = newFrame.getHeight();
						// The destination is computed first. computeSourceRect may then adjust
						// panX and panY for this frame's size.
						destRect = computeDestRect(newFrame.getWidth(), newFrame.getHeight());
						srcRect = computeSourceRect(newFrame.getWidth(), newFrame.getHeight());

						// Clearing to black fills the areas outside destRect left by modes 1 and
						// 4.
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(newFrame, srcRect, destRect, paint);

						// The fps label is drawn and updated only while rtspRunning is set.
						if (textureView.rtspRunning) {
							paint.setXfermode(m_porterDuffXfermode);
							if (fpsBitmap != null) {
								// Bit 8 of displayPosition puts the label at the left edge,
								// otherwise it ends at the right edge. Bit 1 puts it at the top,
								// otherwise it ends at the bottom. A value of 9 places it
								// top-left, and 0 places it bottom-right.
								int fpsLeft = destRect.right;
								if ((textureView.displayPosition & 8) == 8) {
									fpsLeft = destRect.left;
								} else {
									fpsLeft -= fpsBitmap.getWidth();
								}

								int fpsTop = destRect.bottom;
								if ((textureView.displayPosition & 1) == 1) {
									fpsTop = destRect.top;
								} else {
									fpsTop -= fpsBitmap.getHeight();
								}
								canvas.drawBitmap(fpsBitmap, fpsLeft, fpsTop, null);
							}
							paint.setXfermode(null);

							// Counts passes that drew a frame while rtspRunning is set, so 25 such
							// passes in a second produce "25fps".
							++frameCount;
							long currentTime = System.currentTimeMillis();
							if ((currentTime - lastFpsTime) >= 1000) {
								String fpsText = String.valueOf(frameCount) + "fps";
								frameCount = 0;
								lastFpsTime = System.currentTimeMillis();
								// The label is drawn with textPaint, whose color renderText leaves
								// set to textColor.
								fpsBitmap = renderText(textureView.textPaint, fpsText);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Passes without a new frame redraw the last picture so the overlay still has
					// a backdrop. Once the frozen frame is in use, it replaces bitmapFrame for
					// later passes as well.
					if ((textureView.videoPosition == 1) && (textureView.audioPosition == 1)) {
						bitmapFrame = bitmapFirstFrame;
					}

					if ((bitmapFrame != null) && (canvas != null)) {
						int bitmapWidth = bitmapFrame.getWidth();
						destRect = computeDestRect(bitmapFrame.getWidth(), bitmapFrame.getHeight());
						srcRect = computeSourceRect(bitmapFrame.getWidth(), bitmapFrame.getHeight());

						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(bitmapFrame, srcRect, destRect, paint);
					}
				}

				long currentTicket = System.currentTimeMillis();
				// Every 5 s, the decoded frames per second are stored in decodeRate and shown as
				// "Dec:". For example, 125 frames give 25.0.
				if ((currentTicket - logtick) > 5 * 1000) {
					logtick = currentTicket;
					// Dividing by a float keeps the fraction, so 127 frames give 25.4.
					textureView.decodeRate = (decodedFrames / 5.0f);
					decodedFrames = 0;
				}
				// The overlay uses the destRect from the last drawn frame. Before any frame is
				// drawn, that is the empty rectangle at the origin.
				if (textureView.frameTimeout != 1) {
					// Battery levels above 100 show charging. From 80 down, each step of 20 picks
					// one fewer bar, so 65 gives battery_4. Anything under 20, including negative
					// values, keeps battery_1.
					int battery_res = R.drawable.battery_1;
					// 充电
					if (Socket_Player.batteryLevel > 100) {
						battery_res = R.drawable.battery_charging;
					} else {
						if (Socket_Player.batteryLevel >= 80) {
							battery_res = R.drawable.battery_5;
						} else if (Socket_Player.batteryLevel >= 60) {
							battery_res = R.drawable.battery_4;
						} else if (Socket_Player.batteryLevel >= 40) {
							battery_res = R.drawable.battery_3;
						} else if (Socket_Player.batteryLevel >= 20) {
							battery_res = R.drawable.battery_2;
						}
					}
					// 电量
					Bitmap battery = ((BitmapDrawable)textureView.getResources().getDrawable(battery_res)).getBitmap();
					int batteryWidth = battery.getWidth();
					// The battery icon sits 30 px inside the right edge of destRect, 20 px below
					// the top of the canvas rather than below destRect.
					int batteryLeft = destRect.right - batteryWidth - 30;
					int battery_top = destRect.bottom;
					battery_rect = new Rect(batteryLeft, 10 * 2, batteryLeft + batteryWidth, battery.getHeight() + 10 * 2);
					canvas.drawBitmap(battery, null, battery_rect, paint);
					// 在线人数
					Bitmap people = ((BitmapDrawable)textureView.getResources().getDrawable(R.drawable.online)).getBitmap();
					// The online icon is 40 px wide and placed 150 px left of the battery icon.
					// Its text is drawn just to its right further down.
					int people_left = destRect.right - 40 - batteryWidth - 30 - 150;
					onlineRect = new Rect(people_left, 10 * 2, people_left + 40, 60);

					Log.e("SocketView:", "user:" + onlineRect);
					if (textureView.playerHost.connectionType == 2) {
						canvas.drawBitmap(people, null, onlineRect, paint);
					}

					//通道图标
					if (textureView.playerHost.netLinkMode == 1) {
						battery = ((BitmapDrawable)textureView.getResources().getDrawable(R.drawable.dualconnect)).getBitmap();
						batteryWidth = battery.getWidth();
						batteryLeft = destRect.left + destRect.width() / 2 - batteryWidth / 2;
						battery_top = destRect.bottom;
						battery_rect = new Rect(batteryLeft, 10, batteryLeft + batteryWidth, battery.getHeight() + 10);
						canvas.drawBitmap(battery, null, battery_rect, paint);
					}

					// 速率
					int rx_left = destRect.left + 30;
					paint.setColor(Color.WHITE);
					// Text size scales with the picture, so a 1000 px wide destRect gives 40 px
					// text. The white color stays on the paint for the rest of the overlay.
					paint.setTextSize((destRect.width() / 25.0f));
					if (textureView.playerHost.connectionType == 2) {
						// For connectionType 2, "Relay" or "P2P" is drawn only for those two state
						// values. Any other state draws neither.
						if (textureView.stunClient.state == 0X17) 
							canvas.drawText("Relay", destRect.left + (destRect.right - destRect.left) / 2 - 20, battery.getHeight()/2 +35, paint);
						if (textureView.stunClient.state == 0X07) 
							canvas.drawText("P2P", destRect.left + (destRect.right - destRect.left) / 2 - 20, battery.getHeight()/2 +35, paint);
						canvas.drawText(":" + textureView.stunClient.curuser, people_left + 40 + 10, 55, paint);
					} else if (textureView.playerHost.connectionType == 1) {
						canvas.drawText("LAN", destRect.left + (destRect.right - destRect.left) / 2 - 20, battery.getHeight()/2 +35, paint);
					}

					String bandwidthString = "";
					// Debug mode adds two lines above the bottom of the picture: the receive rate
					// 60 px up and the decode rate 90 px up.
					if (textureView.playerHost.debugMode) {
						bandwidthString = "";
						if (textureView.playerHost.connectionType == 1) {
							bandwidthString = bandwidthString + "Rx:" + textureView.receiveRate;
						} else if (textureView.playerHost.connectionType == 2) {
							bandwidthString = bandwidthString + "Rx:" + textureView.stunClient.videoRate;
						}
						canvas.drawText(bandwidthString, rx_left, destRect.bottom - (10 * 6), paint);
						bandwidthString = "";
						bandwidthString = bandwidthString + "Dec:" + textureView.decodeRate;
						canvas.drawText(bandwidthString, rx_left, destRect.bottom - (10 * 9), paint);
					}

					bandwidthString = "";
					// 卡录像提示
					if (textureView.playerHost.captureMode == 1) {
						String time = "";
						int remain = Socket_Player.secondsRemaining;
						// Hours and minutes are split off from 3600 s and 60 s on. For example,
						// 3725 prints as 01:02:05.
						if (remain >= 60 * 60) {
							int count = remain / (60 * 60);
							if (count >= 10) {
								time = time + count + ":";
							} else {
								time = time + "0" + count + ":";
							}
							remain -= count * 60 * 60;
						}

						if (remain >= 60) {
							int count = remain / 60;
							if (count >= 10) {
								time = time + count + ":";
							} else {
								time = time + "0" + count + ":";
							}
							remain -= count * 60;
						} else {
							time = time + "00:";
						}
						// Under an hour, no hours field is printed, so 125 prints as 02:05 and 45
						// as 00:45.
						if (remain > 0) {
							if (remain >= 10) {
								time = time + remain;
							} else {
								time = time + "0" + remain;
							}
						}

						// When the seconds part is 0, no digits are added for it and " 0 " is
						// appended instead, so 120 prints as "02: 0 ".
						if (remain == 0)
							time += " 0 ";

						// 可录像图标
						Bitmap video = ((BitmapDrawable)textureView.getResources().getDrawable(R.drawable.video_remain)).getBitmap();
						int videoWidth = video.getWidth();
						int videoLeft = destRect.left + 30;
						int video_top = 10;
						iconRect = new Rect(videoLeft, video_top, videoLeft + videoWidth, video.getHeight() + 10);
						canvas.drawBitmap(video, null, iconRect, paint);

						// 剩余时间
						canvas.drawText(time, videoLeft + videoWidth, video.getHeight() / 2 + 25, paint);

						// Later checks override earlier ones: a full card wins over a missing
						// card, and a missing card wins over recording.
						int resImage = 0;
						if (textureView.playerHost.recordingStatus) {
							resImage = R.drawable.rec;
						}
						if (textureView.playerHost.sdCardUnavailable) {
							resImage = R.drawable.nosd;
						}
						if (textureView.playerHost.sdCardFull) {
							resImage = R.drawable.cardfull;
						}
						if (resImage != 0) {// 有符号
							Bitmap rec = ((BitmapDrawable)textureView.getResources().getDrawable(resImage)).getBitmap();
							// In the recording overlay, the status icon sits 20 px inside the
							// right edge, one icon height below y = 20.
							int recLeft = destRect.right - 20 - rec.getWidth();
							int rec_top = 20 + rec.getHeight();
							iconRect = new Rect(recLeft, rec_top, recLeft + rec.getWidth(), rec_top + rec.getHeight());
							long cd = System.currentTimeMillis();
							// The status icon is drawn only in the second half of each wall-clock
							// second, so it blinks at 1 Hz.
							if (cd % 1000 > 500) {
								canvas.drawBitmap(rec, null, iconRect, paint);
							}
						}
					// 拍照提示
					} else {
						// 可拍图标
						Bitmap video = ((BitmapDrawable)textureView.getResources().getDrawable(R.drawable.pic_remain)).getBitmap();
						int videoWidth = video.getWidth();
						int videoLeft = destRect.left + 30;
						int video_top = 10;
						iconRect = new Rect(videoLeft, video_top, videoLeft + videoWidth, video.getHeight() + 10);

						// 可拍张数
						if (Socket_Player.pictureCount > 0)
							bandwidthString = "" + Socket_Player.pictureCount;
						else
							bandwidthString = " 0 ";
						canvas.drawBitmap(video, null, iconRect, paint);
						canvas.drawText(bandwidthString, videoWidth + videoLeft, video.getHeight() / 2 + 25, paint);

						int resImage = 0;
						if (textureView.playerHost.recordingStatus) {
							resImage = R.drawable.rec;
						}
						if (textureView.playerHost.sdCardUnavailable) {// 无卡
							resImage = R.drawable.nosd;
						}
						if (textureView.playerHost.sdCardFull) {// 卡满
							resImage = R.drawable.cardfull;
						}
						// In the photo overlay, snapping overrides every other status icon.
						if (textureView.playerHost.snapping) {
							resImage = R.drawable.snapshot;
						}
						if (resImage != 0) {// 有符号
							Bitmap rec = ((BitmapDrawable)textureView.getResources().getDrawable(resImage)).getBitmap();
							// In the photo overlay, the status icon sits on the left, one icon
							// width plus 20 px in from the edge, below the remaining-photos icon.
							int recLeft = destRect.left + 20 + rec.getWidth();
							int rec_top = 40 + (2 * rec.getHeight());
							iconRect = new Rect(recLeft, rec_top, recLeft + rec.getWidth(), rec_top + rec.getHeight());
							long cd = System.currentTimeMillis();
							if (cd % 1000 > 500) {
								canvas.drawBitmap(rec, null, iconRect, paint);
							}
						} else {// 没有符号
							// The burst icon shows only when no status icon does. burstCount
							// values other than 3 or 10 use burst_1.
							int snapImage = R.drawable.burst_1;
							if (textureView.playerHost.burstCount == 1) {
								snapImage = R.drawable.burst_1;
							} else if (textureView.playerHost.burstCount == 3) {
								snapImage = R.drawable.burst_3;
							} else if (textureView.playerHost.burstCount == 10) {
								snapImage = R.drawable.burst_10;
							}

							// 连拍图标
							video = ((BitmapDrawable)textureView.getResources().getDrawable(snapImage)).getBitmap();
							videoWidth = video.getWidth();
							videoLeft = destRect.right - 30 - videoWidth;
							// The burst icon sits 30 px inside the bottom-right corner of
							// destRect.
							canvas.drawBitmap(video, null, new Rect(videoLeft, destRect.bottom - (video.getHeight()) - 30, videoLeft + videoWidth, destRect.bottom - 30), paint);
						}
					}
				} else {
					// The timeout tip is centred on the whole view rather than on destRect. The
					// alert icon is drawn at half size, with the text 10 px to its right, and the
					// pair is centred horizontally.
					String tip = textureView.getResources().getString(R.string.tip_wifierror);
					int viewWidth = textureView.viewWidth / 2;
					int viewHeight = textureView.viewHeight / 2;
					Bitmap tips_p = ((BitmapDrawable)textureView.getResources().getDrawable(R.drawable.alert)).getBitmap();

					int tips_width = tips_p.getWidth() / 2;
					int tips_height = tips_p.getHeight() / 2;

					Rect rect = new Rect();
					paint.getTextBounds(tip, 0, tip.length(), rect);
					viewWidth = viewWidth - tips_width - rect.width() / 2;
					float baseline = viewHeight + tips_height / 2 + 10;
					Rect tips = new Rect(viewWidth, viewHeight, viewWidth + tips_width, viewHeight + tips_height);
					// 写错误提示
					canvas.drawBitmap(tips_p, null, tips, paint);
					canvas.drawText(tip, viewWidth + tips_width + 10, baseline, paint);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Every pass that locked a canvas posts it, even after an exception. The canvas is
				// cleared once posted, so a pass whose lockCanvas throws posts nothing.
				if (canvas != null)
					surface.unlockCanvasAndPost(canvas);// 解锁canvas并且post新的内容到surface
				canvas = null;
			}
		}
		// The native decoder is released only after the loop ends, and only if this thread
		// initialised it.
		if ((Socket_Player.decodeType.equals("SWTUTK")) && (decoderInited)) {
			Log.e("SocketView:", "no 264 module");
			DecH264.UninitDecoder();
		}
	}
}
