/*
 * Runs the playback loop on its own thread: each pass takes at most one frame from
 * view.inputSource, decodes it to a Bitmap, fits it into a rectangle set by the display mode and
 * draws status overlays on the SurfaceHolder's canvas. Queue access is guarded by view.frameLock.
 * With pacing on, frames are held until enough are buffered, then released by comparing their
 * timestamps with elapsed wall-clock time. Type 1 frames go through BitmapFactory, and type 2
 * frames go through SocketView.drawRaw or an RGB_565 buffer, with decode state such as decodeCount
 * and frameHeight kept on the shared SocketView. When no frame is due, the last decoded bitmap is
 * redrawn so the surface keeps its picture.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public class FrameRenderer extends Thread {

	SocketView view;
	private SurfaceHolder holder;

	/**
	 * Label holding the previous second's frame count; null until a full second has passed while
	 * connected, so no label is drawn before then.
	 */
	private Bitmap fpsBitmap;
	private int frameCount;
	private long lastFpsTime;
	/**
	 * Set on the first run in SWTUTK mode so that quality is forced to 2 only once for this
	 * renderer.
	 */
	private boolean tutkStarted;

	FrameRenderer(SocketView view, SurfaceHolder holder) {
		this.view = view;
		this.holder = holder;
	}

	/**
	 * Builds a label 2 px wider and taller than the text bounds, filled with the overlay
	 * background. The text is shifted by -r.left + 1 so the glyphs start 1 px in. The baseline is
	 * placed so the glyphs sit vertically centred (ascent is negative), plus 1 px for the border.
	 */
	private Bitmap renderText(Paint paint, String text) {
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		int width = r.width() + 2;
		int height = r.height() + 2;
		
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas bmCanvas = new Canvas(bm);

		paint.setColor(view.mOverlayBackgroundColor);
		bmCanvas.drawRect(0, 0, width, height, paint);
		paint.setColor(view.mOverlayTextColor);
		bmCanvas.drawText(text, -r.left + 1, height / 2 - ((paint.ascent() + paint.descent()) / 2) + 1, paint);

		return bm;
	}

	// 1 = centered at original size, 4 = keep aspect ratio, 8 = stretch to the view
	private Rect computeDestRect (int bmWidth, int bmHeight) {
		// Display modes other than 1, 4 and 8 leave the rectangle null.
		Rect rect = null;

		if (view.mDisplayMode == 1) {
			int x = view.viewWidth / 2 - bmWidth / 2;
			int y = view.viewHeight / 2 - bmHeight / 2;
			rect = new Rect(x, y, x + bmWidth, y + bmHeight);
		} else if (view.mDisplayMode == 4) {
			// Example for mode 4: a 1280x720 bitmap in a 1000x500 view gives aspect 1.777…; the
			// height at full width would be 562 > 500, so it becomes 500 high by 888 wide, at x =
			// 500 - 444 = 56 and y = 0.
			float aspect = (float) bmWidth / (float) bmHeight;

			int newWidth = view.viewWidth;
			int newHeight = (int) (view.viewWidth / aspect);

			if (newHeight > view.viewHeight) {
				newHeight = view.viewHeight;
				newWidth = (int) (view.viewHeight * aspect);
			}

			int x = view.viewWidth / 2 - newWidth / 2;
			int y = view.viewHeight / 2 - newHeight / 2;
			rect = new Rect(x, y, x + newWidth, y + newHeight);
		} else if (view.mDisplayMode == 8) {
			rect = new Rect(0, 0, view.viewWidth, view.viewHeight);
		}

		return rect;
	}
	
	/**
	 * Returns null for unknown frame types, for failed decodes and whenever an exception is
	 * thrown; the render loop then falls back to the last bitmap it decoded.
	 */
	public Bitmap decodeFrame (Frame frame) {
		Bitmap bitmap = null;

		try {
			if (frame.type == 1) {
				BitmapFactory.Options opts = new BitmapFactory.Options();

				// decodeCount counts decodes. Every 30th one (or any negative value) decodes with
				// default options and records the frame height in frameHeight. The decodes in
				// between pick their options from that height.
				view.decodeCount++;
				if (view.decodeCount < 30 && view.decodeCount >= 0) {
					// frameHeight 0 means no reference decode has happened yet, so decodes after a
					// reset run at full size until the 30th one measures a height.
					if (view.frameHeight == 0) {
						opts.inSampleSize = 1;
						opts.inScaled = false;
					} else if (view.frameHeight == 720) {
						// inSampleSize 2 halves each dimension, so a 720-row frame decodes to 360
						// rows.
						opts.inSampleSize = 2;
						opts.inScaled = false;
					} else if (view.frameHeight == 480) {
						opts.inSampleSize = 1;
						opts.inScaled = false;
					} else if (view.frameHeight == 360) {
						if (view.densityScale == 1) {
							opts.inSampleSize = 1;
							opts.inScaled = true;
							// With densityScale 1, 360-high frames are upscaled by 480/240 = 2x.
							opts.inDensity = 240;
							opts.inTargetDensity = 480;
						} else {
							opts.inSampleSize = 1;
							opts.inScaled = false;
						}
					} else {
						opts.inSampleSize = 1;
						opts.inScaled = false;
					}

					bitmap = BitmapFactory.decodeStream (new ByteArrayInputStream(frame.data), null, opts);

				} else {
					view.decodeCount = 0;
					opts.inSampleSize = 1;
					opts.inScaled = false;
					bitmap = BitmapFactory.decodeStream (new ByteArrayInputStream(frame.data), null, opts);

					// This height steers the options of the next 29 decodes. If decodeStream
					// returned null, the exception here is caught below and the method returns
					// null.
					view.frameHeight = bitmap.getHeight();
				}
			} else if (frame.type == 2) {
				if (Socket_Player.decodeType.equals("SWFFMPEG")) {
					if (view.player.videoMode == 2) {
						// Both video modes decode into the shared view.bitmapLarge, and a result
						// of 0 counts as success. The same Bitmap object is returned every time,
						// so view.frame and the loop's latestBitmap refer to it and change with
						// each decode.
						int result = SocketView.drawRaw(view.bitmapLarge, frame.data, frame.length, view.player.videoMode);
						if (result == 0) {
							bitmap = view.bitmapLarge;
						}
					} else if (view.player.videoMode == 1) {
						int result = SocketView.drawRaw(view.bitmapLarge, frame.data, frame.length, view.player.videoMode);
						if (result == 0) {
							bitmap = view.bitmapLarge;
						}
					}
				} else if (Socket_Player.decodeType.equals("SWTUTK")) {
					int[] info = new int[4];
					byte[] buffer = view.quality == 2 ? new byte[1843200] : new byte[614400];
					
					int[] width = new int[1];
					int[] height = new int[1];
					int[] size = new int[1];
					
					if (frame.data[4] == 37) {
						view.sliceIndex = 0;
					} else if (frame.data[4] == 33) {
						view.sliceIndex++;
					}

					width[0] = info[2];
					height[0] = info[3];

					// A pending height request is settled once a frame of that height arrives: 480
					// sets quality 1, 720 sets quality 2, and requestedHeight is cleared to 0.
					if (view.requestedHeight == 480 && height[0] == 480) {
						view.quality = 1;
						view.requestedHeight = 0;
					}
					if (view.requestedHeight == 720 && height[0] == 720) {
						view.quality = 2;
						view.requestedHeight = 0;
					}

					// RGB_565 uses 2 bytes per pixel, e.g. 320x240 gives 153600 bytes.
					size[0] = width[0] * height[0] * 2;

					if (size[0] > 0 && width[0] > 0 && height[0] > 0) {
						bitmap = Bitmap.createBitmap(width[0], height[0], Bitmap.Config.RGB_565);
						// copyPixelsFromBuffer throws if the buffer holds fewer bytes than the
						// bitmap needs; the catch below then makes the method return null.
						bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
					} else {
						bitmap = null;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Updates the size that computeDestRect reads, so the next drawn frame is fitted to the new
	 * dimensions.
	 */
	public void setSize(int width, int height) {
		synchronized (holder) {
			view.viewWidth = width;
			view.viewHeight = height;
		}
	}
	
	@Override
	public void run() {
		// Resets the pacing and rate counters so each run starts buffering from scratch.
		view.byteCount = 0;
		view.startTime = 0;
		view.startTimeMs = 0;

		lastFpsTime = System.currentTimeMillis();

		PorterDuffXfermode dstOver = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

		Rect dest = new Rect (0, 0, 0, 0);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		if (Socket_Player.decodeType.equals("SWTUTK") && !this.tutkStarted) {
			this.tutkStarted = true;
			view.quality = 2;
		}

		long fpsTime = System.currentTimeMillis();
		boolean waitStart = true;
		Bitmap latestBitmap = null;
		int decodedFrames = 0;
		Canvas canvas = null;
		Frame frame = null;
		
		// Passes do nothing while the surface is not ready; the loop ends when isPlaying turns
		// false.
		while (view.isPlaying) {
			if(view.surfaceReady) {
				try {
					// lockCanvas can return null, which is why the unlock in finally and the
					// redraw branch both check canvas.
					canvas = holder.lockCanvas();
					
					// buffer frames first, then release them paced by their timestamps
					synchronized (view.frameLock) {
						frame = view.inputSource.peekFrame();

						// With pacing off, every peeked frame is consumed at once.
						if (! SocketView.pacingEnabled) {
							view.inputSource.removeFirst();
						} else {
							// An empty queue ends the current paced run: waitStart makes the next
							// frames buffer up again before any is released.
							if (frame == null) {
								view.startTimeMs = 0;
								waitStart = true;
							} else if (frame.timestamp == 0) {
								// Frames with timestamp 0 skip pacing and are released at once.
								view.inputSource.removeFirst();
							} else {
								if (waitStart) {
									// Frames stay queued until the queue holds more than the
									// threshold for the current bufferLevel.
									if (view.inputSource.size() > SocketView.coeffTableB[SocketView.bufferLevel]) {
										waitStart = false;
									}
									frame = null;
								} else if (view.startTimeMs == 0) {
									view.inputSource.removeFirst();

									// Here startTimeMs holds the wall-clock time of the first
									// released frame, and startTime holds its stream timestamp.
									view.startTimeMs = System.currentTimeMillis();
									view.startTime = frame.timestamp;
								} else if (System.currentTimeMillis() - view.startTimeMs > (frame.timestamp - view.startTime)) {
									view.inputSource.removeFirst();
								} else {
									// A frame that is not yet due stays queued; this pass redraws
									// the last bitmap instead.
									frame = null;
								}
							}
						}
					}

					// The frame has already been removed from the queue, so in session states
					// other than 2 and 4 it is discarded, not delayed.
					if ((view.player.sessionState != 2) &&
						(view.player.sessionState != 4))  {
						frame = null;
					}

					if (frame != null) {
						try {
							view.lastFrameTime = frame.timestamp;

							long start = System.currentTimeMillis();
							Bitmap buffer = decodeFrame(frame);
							if (buffer != null) {
								view.frame = buffer;
								decodedFrames++;
								latestBitmap = buffer;
							} else {
								// If nothing has been decoded yet, buffer stays null. The call
								// below then throws, the catch skips drawing this frame, and the
								// canvas is still posted in finally.
								buffer = latestBitmap;
							}

							int bWidth = buffer.getWidth();
							int bHeight = buffer.getHeight();

							dest = computeDestRect (bWidth, bHeight);

							// clear canvas
							canvas.drawColor(0xff000000);

							// A null source rectangle scales the whole bitmap into dest.
							canvas.drawBitmap(buffer, null, dest, paint);

							if (view.isConnected) {
								paint.setXfermode(dstOver);
								if (fpsBitmap != null) {
									int y = 0;
									int x = 0;
									// Bit 1 of mOverlayPosition puts the fps label on the top edge
									// of dest, otherwise the bottom; bit 8 puts it on the left
									// edge, otherwise the right. For example, 9 places it
									// top-left.
									if ((view.mOverlayPosition & 1) == 1) {
										y = dest.top;
									} else {
										y = dest.bottom - fpsBitmap.getHeight();
									}
									if ((view.mOverlayPosition & 8) == 8) {
										x = dest.left;
									} else {
										x = dest.right - fpsBitmap.getWidth();
									}
									canvas.drawBitmap(fpsBitmap, x, y, null);
								}
								paint.setXfermode(null);

								// Counts frames drawn while connected. Once 1000 ms have passed,
								// the label is re-rendered with that count, e.g. "25fps", and the
								// count restarts.
								frameCount++;
								if (System.currentTimeMillis() - lastFpsTime >= 1000) {
									String fps = frameCount + "fps";
									frameCount = 0;
									lastFpsTime = System.currentTimeMillis();
									fpsBitmap = renderText(view.mPaint, fps);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// no new frame: redraw the last decoded one
						if ((latestBitmap != null) && (canvas != null)) {
							int bWidth = latestBitmap.getWidth();
							int bHeight = latestBitmap.getHeight();

							dest = computeDestRect (bWidth, bHeight);

							// clear canvas
							canvas.drawColor(0xff000000);

							canvas.drawBitmap(latestBitmap, null, dest, paint);
						}
					}

					// decoded frames per second, averaged over 5 seconds
					long currentTime = System.currentTimeMillis();
					if (currentTime - fpsTime > 5000) {
						// Average over the window: 120 decodes gives 24.0. The window is checked
						// only once per pass, so it can run slightly past 5 s.
						view.decodeRate = decodedFrames / 5f;
						decodedFrames = 0;
						fpsTime = currentTime;
					}

					try {
						int id = R.drawable.battery_charging;
						// Levels above 100 show the charging icon; otherwise each 20-point band
						// picks an icon, e.g. 65 falls in the 60 band and gives battery_4, and
						// anything below 20 gives battery_1.
						if (Socket_Player.batteryLevel > 100) {
							id = R.drawable.battery_charging;
						} else if (Socket_Player.batteryLevel >= 80) {
							id = R.drawable.battery_5;
						} else if (Socket_Player.batteryLevel >= 60) {
							id = R.drawable.battery_4;
						} else if (Socket_Player.batteryLevel >= 40) {
							id = R.drawable.battery_3;
						} else if (Socket_Player.batteryLevel >= 20) {
							id = R.drawable.battery_2;
						} else {
							id = R.drawable.battery_1;
						}

						BitmapDrawable d = (BitmapDrawable) view.getResources().getDrawable(id);
						Bitmap b = d.getBitmap();

						int x = 0;
						int y = dest.bottom;
						int margin = 30;
						x = dest.right - b.getWidth() - margin;
						// The y of dest.bottom set above is replaced: the battery icon sits 20 px
						// from the top of the surface and 30 px inside the right edge of dest.
						y = 20;

						Rect battery = new Rect(x, y, x + b.getWidth(), y + b.getHeight());
						// The icon is skipped for deviceType 2, but its position is still
						// computed.
						if (Socket_Player.deviceType != 2) {
							canvas.drawBitmap(b, null, battery, paint);
						}

						// connection status
						if (view.player.netLinkMode == 1) {
							// The dual-connect icon is centred horizontally on dest, 10 px from
							// the top of the surface.
							id = R.drawable.dualconnect;
							BitmapDrawable dualbmp = (BitmapDrawable) view.getResources().getDrawable(id);
							Bitmap bdual = dualbmp.getBitmap();

							x = dest.left + dest.width() / 2 - bdual.getWidth() / 2;
							y = dest.bottom;

							battery = new Rect(x, 10, x + bdual.getWidth(), 10 + bdual.getHeight());
							canvas.drawBitmap(bdual, null, battery, paint);
						}

						int rx = dest.left + margin;

						paint.setColor(0xffffffff);
						// Text scales with the picture width, e.g. a 1000 px wide dest gives 40 px
						// text. The same paint is reused for all the labels below.
						paint.setTextSize(dest.width() / 25f);

						// connection type
						if (view.player.connectionType == 2) {
							// Connection type 2 shows Relay for STUN state 23 and P2P for state 7;
							// any other state draws no label.
							if (view.stunClient.state == 23) {
								canvas.drawText("Relay", (dest.left + ((dest.right - dest.left) / 2)) - 20, 40, paint);
							}
							if (view.stunClient.state == 7) {
								canvas.drawText("P2P", (dest.left + ((dest.right - dest.left) / 2)) - 20, 40, paint);
							}
						} else if (view.player.connectionType == 1) {
								canvas.drawText("LAN", (dest.left + ((dest.right - dest.left) / 2)) - 20, 40, paint);
						}

						if (view.player.debugMode) {
							if (view.player.connectionType == 1) {
								// The receive rate comes from the view for connection type 1 and
								// from the STUN client for type 2.
								canvas.drawText("Rx:" + view.receiveRate, rx, dest.bottom - 60, paint);
							} else if (view.player.connectionType == 2) {
								canvas.drawText("Rx:" + view.stunClient.videoRate, rx, dest.bottom - 60, paint);
							}
							canvas.drawText("Dec:" + view.decodeRate, rx, dest.bottom - 90, paint);
						}

						if (view.player.captureMode == 1) {

							String s = "";
							int ts = Socket_Player.secondsRemaining;


							// Builds h:mm:ss, with the hour part only when present. For example,
							// 3725 gives "1:02:05", 45 gives "00:45", and 3600 gives "1:00:00".
							if (ts >= 3600) {
								int h = ts / 3600;
								s = s + h + ":";
								ts -= h * 3600;
							}

							if (ts >= 60) {
								int m = ts / 60;
								if (m >= 10)
									s = s + m + ":";
								else
									s = s + "0" + m + ":";
								ts -=  m * 60;
							} else {
								s = s + "00:";
							}

							if (ts > 0) {
								if (ts >= 10)
									s = s + ts;
								else
									s = s + "0" + ts;
							}
							if (ts == 0)
								s += "00";

							id = R.drawable.video_remain;
							BitmapDrawable bmp = (BitmapDrawable) view.getResources().getDrawable(id);
							Bitmap bitmap1 = bmp.getBitmap();

							x = dest.left + margin;
							y = 10;
							int bit1Width = bitmap1.getWidth ();
							battery = new Rect(x, y, x + bit1Width, y + bitmap1.getHeight());
							canvas.drawBitmap(bitmap1, null, battery, paint);

							canvas.drawText(s, x + bit1Width, 40, paint);

							if (view.player.connectionType == 3) {
								Resources resources = view.getResources();
								String s1 = resources.getString(R.string.tip_timeunitsec);
								String s2 = "30";
								String s3 = "";
								// timeoutSeconds of 300, 600 and 1800 map to minute labels, and
								// anything above 60000 maps to the always label.
								if (Socket_Player.timeoutSeconds == 300) {
									s2 = "5";
									s3 = resources.getString(R.string.tip_timeunitmin);
								} else if (Socket_Player.timeoutSeconds == 600) {
									s2 = "10";
									s3 = resources.getString(R.string.tip_timeunitmin);
								} else if (Socket_Player.timeoutSeconds == 1800) {
									s2 = "30";
									s3 = resources.getString(R.string.tip_timeunitmin);
								} else if (Socket_Player.timeoutSeconds > 60000) {
									s2 = "";
									s3 = resources.getString(R.string.tip_timeunitalways);
								} else {
									s2 = "30";
									s3 = resources.getString(R.string.tip_timeunitsec);
								}

								// The number is drawn first, and the unit starts 5 px after its
								// measured width; timeoutSeconds 600, for example, draws "10"
								// followed by the minutes unit.
								canvas.drawText(s2, x, dest.bottom - 30, paint);
								Rect t = new Rect();
								paint.getTextBounds (s2, 0, s2.length(), t);

								canvas.drawText(s3, x + t.width() + 5, dest.bottom - 30, paint);
							}

							// Later checks overwrite earlier ones, so a full card wins over a
							// missing card, which wins over recording.
							id = 0;
							if (view.player.recordingStatus)
								id = R.drawable.rec;
							if (view.player.sdCardUnavailable)
								id = R.drawable.nosd;
							if (view.player.sdCardFull)
								id = R.drawable.cardfull;

							if (id != 0) {
								d = (BitmapDrawable) view.getResources().getDrawable(id);
								b = d.getBitmap();

								x = dest.right - 30 - b.getWidth();
								y = dest.bottom - 30 - b.getHeight();

								Rect iconRect = new Rect(x, y, x + b.getWidth(), y + b.getHeight());

								// blink the status icon
								if ((System.currentTimeMillis() % 1000) > 500)
									canvas.drawBitmap(b, null, iconRect, paint);
							}

						} else {
							BitmapDrawable bmp = (BitmapDrawable) view.getResources().getDrawable(R.drawable.pic_remain);
							Bitmap bitmap1 = bmp.getBitmap();

							int bitmap1Width = bitmap1.getWidth();

							x = dest.left + margin;
							y = 10;
							battery = new Rect(x, y, x + bitmap1Width, y + bitmap1.getHeight());
							canvas.drawBitmap(bitmap1, null, battery, paint);

							String s = "";
							int ts = Socket_Player.pictureCount;
							// A count of 0 or less is shown as " 0 ".
							if (ts > 0) {
								s += "" + ts;
							} else 
								s += " 0 ";

							canvas.drawText(s, x + bitmap1Width, 40, paint);

							id = 0;
							if (view.player.recordingStatus)
								id = R.drawable.rec;
							if (view.player.sdCardUnavailable)
								id = R.drawable.nosd;
							if (view.player.sdCardFull)
								id = R.drawable.cardfull;
							// Snapping is checked last, so it takes precedence over every other
							// status icon in picture mode.
							if (view.player.snapping)
								id = R.drawable.snapshot;

							if (id != 0) {
								d = (BitmapDrawable) view.getResources().getDrawable(id);
								b = d.getBitmap();

								x = dest.right - 30 - b.getWidth();
								y = dest.bottom - 30 - b.getHeight();

								Rect iconRect = new Rect(x, y, x + b.getWidth(), y + b.getHeight());

								// blink the status icon
								if ((System.currentTimeMillis() % 1000) > 500)
									canvas.drawBitmap(b, null, iconRect, paint);
							} else {

								// The burst icon shows only when no status icon applies. Unlisted
								// burstCount values show burst_1.
								id = R.drawable.burst_1;
								if (view.player.burstCount == 1) {
									id = R.drawable.burst_1;
								} else if (view.player.burstCount == 3) {
									id = R.drawable.burst_3;
								} else if (view.player.burstCount == 10) {
									id = R.drawable.burst_10;
								}

								d = (BitmapDrawable) view.getResources().getDrawable(id);
								b = d.getBitmap();

								x = dest.right - b.getWidth() - 30;
								y = dest.bottom - b.getHeight() - 30;
								Rect iconRect = new Rect(x, y, x + b.getWidth(), y + b.getHeight());

								canvas.drawBitmap(b, null, iconRect, paint);
							}
						}

					} catch (Exception e) {
					}

				} finally {
					if (canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		
		// Logs once after playback stops, and only if this renderer started in SWTUTK mode.
		if(Socket_Player.decodeType.equals("SWTUTK") && this.tutkStarted) {
			Log.e("SocketView:", "no 264 module");
		}
	}
}
