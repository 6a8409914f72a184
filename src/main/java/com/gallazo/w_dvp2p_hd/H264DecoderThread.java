/*
 * Drives hardware H.264 decoding for MyTextureView. It polls every 100 ms until hwState has both
 * low bits set or equals 4; the value 4 sends message 1539 and exits. The H.264 path parses the
 * SPS, configures a video/avc MediaCodec from spsBuffer and ppsBuffer, and renders onto a Surface
 * over view.surfaceTexture. Each pass of the main loop feeds at most one frame from
 * view.videoQueue under view.videoLock, then releases at most one decoded buffer to the screen. It
 * publishes lastTimestamp for AudioPlayThread and shares the static prebuffering flag with it.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * Feeds H.264 frames from view.videoQueue into a MediaCodec decoder that renders to the view's
 * SurfaceTexture, until decoderStopRequested is set.
 */
public class H264DecoderThread extends Thread {
	final MyTextureView view;
	SurfaceHolder holder;

	public H264DecoderThread(MyTextureView textureView, SurfaceHolder surfaceHolder) {
	      holder = surfaceHolder;
	      view = textureView;
	}
	@Override
	public void run() {
		Canvas canvas = new Canvas();
		Paint paint = new Paint();  
		Message msg = null;
		paint.setAntiAlias(true);  
		paint.setDither(true);	
		paint.setFilterBitmap(true);
		Log.e("SocketView:", "decoder in" + Socket_Player.decodeType);

		// Example: hwState 1 keeps waiting, 3 or 7 passes to the H.264 path, and 4 takes the MJPG
		// path. A stop request also ends the wait and then leads to the exit log below.
		while (!view.decoderStopRequested && ((view.hwState & 0x03) !=3) && !(view.hwState == 0x04)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } 
		if (!view.decoderStopRequested) {
			if ((view.hwState & 0x03) == 0x03) {
				// parseSpsHeader gets spsBuffer without its first 4 bytes, whereas csd-0 below
				// gets the whole buffer. A failed parse sends message 1537 and ends the thread
				// without creating a decoder.
				byte[] spsNal = new byte[view.spsBuffer.length - 4];
				System.arraycopy(view.spsBuffer, 4, spsNal, 0, spsNal.length);
				if (!view.parseSpsHeader(spsNal, spsNal.length)) {
					Log.e("SocketView:", "h264_dec_seq_set, error");
					msg = new Message();
					msg.what = 1537;
					view.playerHost.messageHandler.sendMessage(msg);
					return;
				}
				Log.e("SocketView:", "h264_dec_seq_set," + view.videoWidth + "," + view.videoHeight);
			} else if (view.hwState == 0x04){
				Log.e("SocketView:", "HW found MJPG frame, load display");
				msg = new Message();
				msg.what = 1539;
				view.playerHost.messageHandler.sendMessage(msg);
				return;
			}

			MediaCodec decoder = null;
			Surface surface = null;
			try {
                decoder = MediaCodec.createDecoderByType("video/avc");
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", view.videoWidth, view.videoHeight);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(view.spsBuffer));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(view.ppsBuffer));
                /** 视频的输入buffer size*/
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, view.videoWidth * view.videoHeight);
                /** 时长 */
                format.setInteger(MediaFormat.KEY_DURATION, 63446722);  
                
                decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                surface = new Surface(view.surfaceTexture);
                decoder.configure(format, surface, null, 0);
                decoder.start();

                // Input buffers are taken once from this array; the INFO_OUTPUT_BUFFERS_CHANGED
                // case refreshes only the output side.
                ByteBuffer[] inputBuffers = decoder.getInputBuffers();
                decoder.getOutputBuffers();
                int frameCount = 0;
                final int TIMEOUT_US = 1000;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                int inIndex;
                Frame frame = null;
                long now = 0;
                long lastShowTime = System.currentTimeMillis();
                // Pacing state is cleared before the loop so each decoder starts prebuffering with
                // no time anchor.
                view.hwDecodeRate = 0;
                
                view.lastPacketTimeMs = 0;
                view.firstFrameTimestamp = 0;
                view.startTimeMs = 0;
                MyTextureView.prebuffering = true;
                while (!view.decoderStopRequested) {
                    try {
                    	now = System.currentTimeMillis();
                    	if ((now - lastShowTime) > 5000) {
                    		// hwDecodeRate holds decoded frames per second over the last 5 s,
                    		// e.g. 125 frames gives 25.0.
                    		view.hwDecodeRate = frameCount / 5.0f;
            				Log.e("SocketView:", "Decrate = " + view.hwDecodeRate);
                			lastShowTime = now;
                			frameCount = 0;
                    	}
                        // The 1 ms timeouts on input and output keep the loop polling, so a stop
                        // request is seen on the next pass.
                        inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                        if (inIndex >= 0) {
                        	ByteBuffer buffer = inputBuffers[inIndex];
                        	synchronized (view.videoLock) {
                        		frame = view.videoQueue.peekFrame();
                        		// videoPosition 1 takes the head frame but trims the tail, and
                        		// removeLast never empties the queue, so a lone frame stays
                        		// queued.
                        		if (view.videoPosition == 1){
                        			view.videoQueue.removeLast();
                        		}
                        		else if (!MyTextureView.bufferedPlayback) {
                        			view.videoQueue.removeFirst();
                        		} 
                        		else {
                        			if (frame != null) {
                        				// Frames with timestamp 0 bypass prebuffering and pacing
                        				// and are fed straight away.
                        				if (frame.timestamp == 0){
                        					view.videoQueue.removeFirst();
                        				}
                        				else{
                        					// While prebuffering is true, nothing is fed until
                        					// the queue holds more than prebufferFrames[bufferLevel]
                        					// frames. This builds a backlog before paced playback
                        					// starts.
                        					if (MyTextureView.prebuffering){
                        						if (view.videoQueue.size() > MyTextureView.prebufferFrames[MyTextureView.bufferLevel]) {
                        							MyTextureView.prebuffering = false;
                        						}
                        						frame = null;
                        					}
                        					else {
                        						// After prebuffering, the first frame sets the time
                        						// anchor. Each later frame is fed once the wall time
                        						// since startTimeMs exceeds its timestamp offset
                        						// from firstFrameTimestamp; with an anchor of 5000,
                        						// a frame at 5400 waits until more than 400 ms have
                        						// passed.
                        						if (view.startTimeMs != 0) {
                        							now = System.currentTimeMillis();
                        							if ((now - view.startTimeMs) > (frame.timestamp - view.firstFrameTimestamp)) {
                        								view.videoQueue.removeFirst();
                        							}
                        							else
                        								frame = null;
                        						}
                        						else {
                        							view.videoQueue.removeFirst();
                        							view.startTimeMs = System.currentTimeMillis();
                        							view.firstFrameTimestamp = frame.timestamp;
                        						}
                        					}
                        					
                        				}
                        			}
                        			else {
                        				// An empty queue in buffered mode drops the anchor and
                        				// turns prebuffering back on, so playback rebuilds its
                        				// backlog.
                        				view.startTimeMs = 0;
                        				MyTextureView.prebuffering = true;
                        			}
                        		}

                        	}
                        	if (frame != null) {
                        		// lastTimestamp is set for every frame taken, whatever its type,
                        		// and AudioPlayThread paces against it.
                        		view.lastTimestamp = frame.timestamp;
                        		if (frame.type == 2){
                        			buffer.clear();
                        			// A frame larger than the input buffer makes put throw; the
                        			// inner catch logs it and the loop continues, with the frame
                        			// already off the queue.
                        			buffer.put(frame.data, 0, frame.length);
                        			decoder.queueInputBuffer(inIndex, 0, frame.length, 0, 0);
                        		} else {
                        			Log.e("SocketView:", "error frame");
                        		}
                            }
                        	else {
                        		// With no frame to feed, the dequeued buffer goes back empty with
                        		// size 0.
                        		decoder.queueInputBuffer(inIndex, 0, 0, 0, 0);
                        	}
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                   
                    int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.e("SocketView:", "INFO_OUTPUT_BUFFERS_CHANGED");
                            decoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Log.e("SocketView:", "INFO_OUTPUT_FORMAT_CHANGED");
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                        	break;
                        default:
                        	// The first rendered output sets hwDecoderReady and sends message
                        	// 1537, once only.
                        	if (!view.hwDecoderReady) {
                        		view.hwDecoderReady = true;
                        		msg = new Message();
                        		msg.what = 1537;
                        		view.playerHost.messageHandler.sendMessage(msg);
                        	}
                        	// Each rendered buffer counts toward frameCount for hwDecodeRate;
                        	// releaseOutputBuffer with true draws it to the surface.
                        	frameCount++;
                            decoder.releaseOutputBuffer(outIndex, true);
                            break;
                    }
                    
                    // End of stream is only logged; the loop keeps running until
                    // decoderStopRequested is set.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.w("SocketView:", "end of stream");
                    }
                }
                decoder.stop();
                decoder.release();
                surface.release();

            } catch (Exception e) {
                // The decoder and its surface are released, then the original exception is
                // rethrown unwrapped, ending the thread.
                if (decoder != null) {
                    decoder.release();
                }
                if (surface != null) {
                    surface.release();
                }
                throw rethrowUnchecked(e);
            }
		} 
		else {
			Log.e("SocketView:", "SPSPPS not found ,exit decoder thread");
		}

	}	

	// rethrows the original exception unwrapped, so the thread ends with it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at run time, so a checked exception passes through undeclared;
		// the RuntimeException return type just lets callers write throw.
		throw (T) thrown;
	}
}
