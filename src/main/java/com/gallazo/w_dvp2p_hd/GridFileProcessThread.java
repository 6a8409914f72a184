package com.gallazo.w_dvp2p_hd;

/**
 * Runs g.readFileList() on its own thread instead of the caller's.
 */
public class GridFileProcessThread extends Thread
{
	GridFile g;
	public GridFileProcessThread(GridFile g)
	{
		super();
		this.g=g;
	}
	public void run()
	{
		g.readFileList();
	}
}
