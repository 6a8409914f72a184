/*
 * One queued media frame: the constructor allocates data at the given length, and callers such as
 * FrameQueue copy the bytes in.
 */
package com.gallazo.w_dvp2p_hd;

public class Frame     
{
	public byte[] data;
	public int length;
	public long timestamp;
	public int type;
	final FrameQueue queue; 

	public Frame(FrameQueue frameQueue, int dataLength, long frameTimestamp, int frameType)
	{
		queue = frameQueue;
		data = null;
		length = 0;
		timestamp = 0;
		type = 0;
		data = new byte[dataLength];
		length = dataLength;
		timestamp = frameTimestamp;
		type = frameType;
	}
}
