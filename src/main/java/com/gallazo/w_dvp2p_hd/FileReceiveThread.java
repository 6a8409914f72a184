package com.gallazo.w_dvp2p_hd;

/**
 * Downloads one file over gridFile's streams by asking for data from the current byte offset and
 * appending each received block to gridFile.fileAccess, until totalBytes have arrived.
 */
public class FileReceiveThread extends Thread
{
	GridFile gridFile;
	public FileReceiveThread(GridFile gridFile)
	{
		this.gridFile=gridFile;
	}
	public void run()
	{
		try
		{
			int shortReplies = 0;
			
		    // request header: 0x00 0xA5, length 17, name length 11, name, offset
		    byte[]queryHead=new byte[21];
		    queryHead[0]=0;
		    queryHead[1]=(byte)0xA5;
		    queryHead[2]=0;
		    queryHead[3]=17;
		    
		    queryHead[4]=0;
		    queryHead[5]=11;

		    // Copies exactly 11 bytes of the name. A shorter name makes arraycopy throw, which
		    // lands in the catch and calls gridFile.finish().
		    System.arraycopy(gridFile.currentName.getBytes(), 0, queryHead, 6, 11);
		    
			// the first request starts at the bytes already in the file
			queryHead[17]=(byte)(gridFile.lastFileSize>>24);
			queryHead[18]=(byte)(gridFile.lastFileSize>>16);
			queryHead[19]=(byte)(gridFile.lastFileSize>>8);
			queryHead[20]=(byte)(gridFile.lastFileSize);
			
		    gridFile.outStream.write(queryHead);
		    gridFile.outStream.flush();

			for(;;)
			{
				byte[]replyHead=new byte[4];
				gridFile.inStream.readFully(replyHead);
				// Bytes 2-3 of the 4-byte header give the length of the body that follows. A body
				// under 20 bytes cannot hold a block header, so it is read and dropped.
				gridFile.replyLength=gridFile.readShort(replyHead, 2);

				if(gridFile.replyLength>=20)
				{
					byte[]reply=new byte[gridFile.replyLength];
					gridFile.inStream.readFully(reply);

					// Each block has a 20-byte header whose bytes 18-19 hold the data length. The
					// bound check keeps the write inside reply.
					int recved=gridFile.readShort(reply, 18);

					if(recved>0 && 20+recved<=gridFile.replyLength)
					{
						if(reply[1]==12)
						{
							gridFile.lastFileSize+=recved;
							gridFile.fileAccess.write(reply, 20,recved);
							if(gridFile.lastFileSize>=gridFile.totalBytes)
								break;

							// a packet may carry up to three data blocks
							if(20+recved+20<=gridFile.replyLength)
							{
								// A second block starts right after the first. For example, with
								// recved 1000 its header is at 1020, its length at 1038 and its
								// data at 1040.
								int recved2=gridFile.readShort(reply, 20+recved+18);
								if(recved2>0 && 20+recved+20+recved2<=gridFile.replyLength)
								{
									if(reply[20+recved+1]==12)
									{
										gridFile.lastFileSize+=recved2;
										gridFile.fileAccess.write(reply, 20+recved+20,recved2);
										if(gridFile.lastFileSize>=gridFile.totalBytes)
												break;
									
										if(20+20+recved+recved2+20<=gridFile.replyLength)
										{
											int recved3=gridFile.readShort(reply, 20+20+recved+18+recved2);
											if(recved3>0 && 20+20+recved+recved2+20+recved3<=gridFile.replyLength)
											{
												if(reply[20+20+recved+recved2+1]==12)
												{
													gridFile.lastFileSize+=recved3;
													gridFile.fileAccess.write(reply, 20+20+recved+recved2+20,recved3);
												}
											}
										}
									}
								}
							}
						}
					}
					if(gridFile.lastFileSize>=gridFile.totalBytes)
						break;
				}
				else
				{
					gridFile.inStream.readFully(new byte[gridFile.replyLength]);
					// Short replies are counted, and the count is never reset, so the 11th one in
					// total ends the download.
					shortReplies++;
					if(shortReplies>10)
						break;
				}

				if(ListFile.destroyed!=0)
					break;

			    // Every request repeats the same header. Only the offset in bytes 17-20 changes,
			    // sent big-endian, so 70000 becomes 00 01 11 70.
			    queryHead=new byte[21];
			    queryHead[0]=0;
			    queryHead[1]=(byte)0xA5;
			    queryHead[2]=0;
			    queryHead[3]=17;
			    
			    queryHead[4]=0;
			    queryHead[5]=11;

			    System.arraycopy(gridFile.currentName.getBytes(), 0, queryHead, 6, 11);
			    
				// continue from the bytes received so far
				queryHead[17]=(byte)(gridFile.lastFileSize>>24);
				queryHead[18]=(byte)(gridFile.lastFileSize>>16);
				queryHead[19]=(byte)(gridFile.lastFileSize>>8);
				queryHead[20]=(byte)(gridFile.lastFileSize);
				
			    gridFile.outStream.write(queryHead);
			    gridFile.outStream.flush();
				
			}
			// Only a normal exit closes the file here. An exception goes to gridFile.finish() instead.
			gridFile.fileAccess.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			gridFile.finish();
		}
	}
}
