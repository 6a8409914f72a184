/*
 * Polls the owner's source queue in a loop, decodes each frame's bytes as an image and posts each
 * decoded bitmap to the owner's UI handler with what set to 1. It runs until requestStop clears
 * the flag, and frames that decode to null are dropped quietly.
 */
package com.gallazo.stun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.gallazo.w_dvp2p_hd.Frame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class DisplayThread extends Thread{
	final StunClient owner;
	/**
	 * Volatile so that a requestStop call made on another thread is seen by the loop in run.
	 */
	private volatile boolean running=false;
	public DisplayThread(StunClient owner){
		this.owner = owner;
	}
	
	public void requestStop(){
		running = false;
	}
		
	public void run(){
		running = true;
		while (running) {
			if (owner.source.size() > 0) {
				Frame frame = owner.source.peekFrame();
				// The frame leaves the queue before decoding, so a frame that fails to decode is
				// never retried.
				owner.source.removeFirst();
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
				    opts.inSampleSize = 1;
				    opts.inScaled = false;
					InputStream inStream;
					Bitmap bitmap;
					inStream = new ByteArrayInputStream(frame.data);
					//调用decodeStream()方法来生成Bitmap对象			    				    
				    bitmap = BitmapFactory.decodeStream(inStream);     
				    if (bitmap!=null) {
						// 显示图象
						owner.log(2,"display width:"+bitmap.getWidth()+",height:"+bitmap.getHeight());					
						Message msg = new Message(); 
						msg.what = 1;
						msg.obj = bitmap;
						owner.uiHandler.sendMessage(msg); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
