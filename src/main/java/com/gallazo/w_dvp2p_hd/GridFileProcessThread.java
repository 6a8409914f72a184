package com.gallazo.w_dvp2p_hd;

/**
 * Runs gridFile.readFileList() on its own thread instead of the caller's.
 */
public class GridFileProcessThread extends Thread
{
	GridFile gridFile;
	public GridFileProcessThread(GridFile gridFile)
	{
		this.gridFile=gridFile;
	}
	public void run()
	{
		gridFile.readFileList();
	}
}
