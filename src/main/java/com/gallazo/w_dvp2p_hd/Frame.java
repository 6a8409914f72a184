package com.gallazo.w_dvp2p_hd;

/**
 * Owns a newly allocated buffer; length always equals data.length.
 */
public class Frame     
{
	public byte[] data;
	public int length;
	public long timestamp;
	public int type;
	final FrameQueue queue; 

	public Frame(FrameQueue frameQueue, int m2, long m3, int m4)
	{
		queue = frameQueue;
		data = null;
		length = 0;
		timestamp = 0;
		type = 0;
		data = new byte[m2];
		length = m2;
		timestamp = m3;
		type = m4;
	}
}
