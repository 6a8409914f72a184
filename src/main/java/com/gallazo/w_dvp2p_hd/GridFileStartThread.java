package com.gallazo.w_dvp2p_hd;

/**
 * Runs gridFile.connect() on its own thread instead of the caller's.
 */
public class GridFileStartThread extends Thread
{
	GridFile gridFile;
	public GridFileStartThread(GridFile gridFile)
	{
		this.gridFile=gridFile;
	}
	public void run()
	{
		gridFile.connect();
	}
}
