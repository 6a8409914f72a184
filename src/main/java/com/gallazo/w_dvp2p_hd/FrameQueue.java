/*
 * Unbounded first-in, first-out list of Frame objects used for both audio and video. It has no
 * locking of its own; the threads shown here call it inside view.audioLock or view.videoLock. On
 * an empty queue the peek methods return null, -1 or 0 instead of throwing.
 */
package com.gallazo.w_dvp2p_hd;

import java.util.ArrayList;

public class FrameQueue {
	
	public ArrayList frames = null; 
	
	public FrameQueue(){
		frames = new ArrayList();
	}
	
	/**
	 * Copies len bytes from msg, starting at offset, into a new tail frame; type 0 frames are
	 * skipped, yet true is returned either way.
	 */
	public boolean addFrame(byte msg[], int offset, int len, long ts, int type){
		if (type != 0) {
			Frame f1 = new Frame(this, len, ts, type);
			System.arraycopy(msg, offset, f1.data, 0, len);
			frames.add(f1);
		}
		return true;		
	}	
	
	public boolean addFrame(byte msg[], int len, long ts, int type){
		if (type != 0) {
			Frame f1 = new Frame(this, len, ts, type);
			System.arraycopy(msg, 0, f1.data, 0, len);
			frames.add(f1);
		}
		return true;		
	}	
	public void removeFirst(){
		if (frames.size() > 0)
			frames.remove(0);
	}	
	
	/**
	 * Leaves the last remaining frame in place, since removal needs at least two frames.
	 */
	public void removeLast(){
		if (frames.size() > 1)
			frames.remove(frames.size()-1);
	}	
	
	public Frame peekFrame(){
		if (frames.size() > 0)
			return (Frame) frames.get(0);
		return null;	
	}		
	public long peekTimestamp(){
		if (frames.size() > 0)
			return ((Frame) frames.get(0)).timestamp;
		return -1;	
	}	
	public int peekLength(){
		if (frames.size() > 0)
			return ((Frame) frames.get(0)).length;
		return 0;	
	}	
	
	public int size(){
		if (frames != null)
			return frames.size();
		return 0;	
	}	
	public int totalLength(){
		int i, total = 0;
		if (frames != null) {
			for(i=0; i<frames.size(); i++)
				total += ((Frame)(frames.get(i))).length;
			return total;
		}
		return 0;	
	}	
}
