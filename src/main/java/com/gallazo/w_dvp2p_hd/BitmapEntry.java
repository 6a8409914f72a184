package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;

/**
 * Pairs a bitmap with the list position it belongs to.
 */
public class BitmapEntry
{
	final ListFile listFile;
	public Bitmap bitmap;
	public int position; 

	public BitmapEntry(ListFile listFile, Bitmap m1, int m2)
	{
		this.listFile = listFile;
		bitmap = m1;
		position = m2;
	}
}
