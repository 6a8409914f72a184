/*
 * Plays a video file on a SurfaceView through native decoding on its own thread. start sizes a
 * target bitmap, opens the file natively, sets running and launches the thread. run calls drawOnce
 * on each pass, which has drawFrame fill the bitmap and paints it with an fps counter. When
 * audioPending is set, each pass also decodes an audio chunk natively and plays it through
 * playAudio. pause or surface destruction clears running, and stopAndJoin waits for the loop to
 * end.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class PlayVideoThread extends SurfaceView implements SurfaceHolder.Callback, Runnable {

  private SurfaceHolder surfaceHolder;
  volatile boolean running;
  private Thread drawThread;
  private String videoPath;
  private Paint paint;
  private Bitmap frame;
  private Canvas canvas;
  private Rect frameRect;
  private int frameCount;
  List pendingAudio;
  boolean audioPending;
  private String logTag;
  private int fps;
  private AudioTrack audioTrack;
  private long lastFpsTime;
  int audioBytesWritten;
  int errorCount;
    
  public PlayVideoThread(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
    logTag = "PlayVideoThread";
    paint = new Paint();
    pendingAudio = new ArrayList();
    // A fixed 8000 Hz mono 16-bit stream-mode track at the minimum buffer size, created once per
    // view.
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
  }
  
  static {
	System.loadLibrary("ffmpeg");
	System.loadLibrary("hello-jni");

  }
 
  private static native void openVideoFile(String vidFileName);
  private static native int  drawFrame(Bitmap rgBmp);
  private static native byte[] decodeAudio();
  private void drawOnce()
  {
    try
    {
      // lockCanvas gives null when the surface isn't ready; then nothing is drawn and no frame is
      // counted. A nonzero drawFrame result still draws the bitmap with its previous contents.
      canvas = surfaceHolder.lockCanvas();
     
      Paint paint1 = new Paint();
      
      if (canvas != null) {
    	  canvas.drawColor(Color.BLACK);
          if(drawFrame(frame)==0)
        	  frameCount++;
          canvas.drawBitmap(frame, null, frameRect, paint);          
          paint1.setColor(Color.GREEN);   
          paint1.setTextSize(25);    
          canvas.drawText("fps = "+fps, 30, 30, paint1);
        
          // fps shows the count from the last full second. For example, 25 successful frames
          // between resets display fps = 25 on the frames that follow.
          if( System.currentTimeMillis() - lastFpsTime >= 1000) {
            Log.i(logTag, "fps = " + frameCount);
            fps = frameCount;
            frameCount = 0;
            lastFpsTime = System.currentTimeMillis();
          }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally 
    {
      if(canvas != null)
      {
        surfaceHolder.unlockCanvasAndPost(canvas);
      }
    }
  }

    void playAudio() {
		
	      
	     
		// Each call plays the track, writes every queued chunk in order, empties the list and
		// stops the track again. Audio is thus handled one batch per call.
		audioTrack.play();      			 
				
		if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
	    	audioTrack.play();//set to play
		
		else
			Log.d(logTag, "getPlayState = PLAYING");
		
		try {
			if (pendingAudio.size()>0) {
				
					for(int j=0;j<pendingAudio.size();j++){
						byte[] dataAudio = (byte[]) pendingAudio.get(j);
						audioTrack.write(dataAudio, 0, dataAudio.length);
						audioBytesWritten += dataAudio.length;
						}

			}
			pendingAudio.clear();
		}
		catch ( NullPointerException e ) {
			e.printStackTrace();
			errorCount++;
		} 	
		
		audioTrack.stop();
	}

  /**
   * frame and frameRect share the given size, so the bitmap is drawn 1:1. The file is opened
   * before the thread starts, so the first drawFrame has a source.
   */
  public void start(String fileName, int width, int height) {
	Log.d(logTag,"AA.3");
    frameRect = new Rect(0, 0, width, height);
    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    videoPath = fileName;
    openVideoFile(videoPath);
    Log.d(logTag,"AA.4");
    this.resume();
    Log.d(logTag,"AA.5");
    drawThread = new Thread(this);
    Log.d(logTag,"AA.6");
    frameCount = 0;
    lastFpsTime = System.currentTimeMillis();
    drawThread.start();    
  }

  /**
   * pause clears running, so run leaves its loop after the current pass, and the join is retried
   * on interrupt. drawThread is not cleared, so a later call joins the finished thread and returns
   * at once.
   */
  public void stopAndJoin() {
    this.pause();
    
    boolean retry = true;
    while(retry) {
        try {
        	if(drawThread!=null){
        		drawThread.join();
        		retry = false;
        	}
        	else
        		retry = false;
        } catch (InterruptedException e) { // Do nothing
        }
    }    
  }

  public void resume() {
    running = true;
    audioPending = false;
  }
  
  public void pause() {
    running = false;
    audioPending = false;
  }

  public void run() {
    // The loop ends once pause clears running.
    while(running)
    {
      try {

        
        if (running) {
          this.drawOnce();
        }
        else {
          Thread.sleep(30);
        }
       } 
      catch (InterruptedException e) {
        running = false;
        e.printStackTrace();
      }
      // An exception while decoding or playing clears audioPending, so audio stops until the flag
      // is set again.
      if (audioPending) {
    	  try {
    		  errorCount = 0;
    		  
    		    pendingAudio.add(pendingAudio.size(),decodeAudio());
  	    	 
  	    	  playAudio();
  	    	  
    	    }
    	  catch (Exception e) {
    		  audioPending = false;
    		  e.printStackTrace();
    	  }
      }
      else {
    	  errorCount++;
      }
    }
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
  {
	  
  }
  
  @Override
  public void
  surfaceCreated(SurfaceHolder holder) 
  {
    
  }
  
  @Override
  public void
  surfaceDestroyed(SurfaceHolder holder) 
  {
	  // Joins the draw thread before the surface goes away, so drawOnce no longer locks its canvas
	  // afterwards.
	  stopAndJoin();
  }
  
}
