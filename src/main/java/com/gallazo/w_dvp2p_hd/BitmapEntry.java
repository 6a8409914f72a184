package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;

/**
 * Pairs a row's bitmap with the drawable id of the mask drawn over it.
 */
public class BitmapEntry
{
	final ListFile listFile;
	public Bitmap bitmap;
	public int maskId;

	public BitmapEntry(ListFile listFile, Bitmap bitmap, int maskId)
	{
		this.listFile = listFile;
		this.bitmap = bitmap;
		this.maskId = maskId;
	}
}
