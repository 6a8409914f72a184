/*
 * Holds one 1280x720 ARGB_8888 bitmap, at 4 bytes per pixel 3,686,400 bytes, and a timestamp
 * starting at 0.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;
import android.util.Log;

public class DisplayBuffer {
	
	public Bitmap bitmap;
	public long timestamp;

	public DisplayBuffer() {
		Log.e("DisplayBuffer", "init");
		bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		timestamp = 0L;
	}

}
