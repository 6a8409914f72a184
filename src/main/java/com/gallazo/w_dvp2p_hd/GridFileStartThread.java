package com.gallazo.w_dvp2p_hd;

/**
 * Runs g.connect() on its own thread instead of the caller's.
 */
public class GridFileStartThread extends Thread
{
	GridFile g;
	public GridFileStartThread(GridFile g)
	{
		super();
		this.g=g;
	}
	public void run()
	{
		g.connect();
	}
}
