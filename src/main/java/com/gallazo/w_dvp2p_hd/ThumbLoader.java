/*
 * Works through the visible rows of ListFile.fileItems. For each title in 8.3 form whose first
 * eight characters no other item shares, it requests a companion thumbnail over the shared
 * ListFile sockets, collecting chunks into listFile.recvBuffer until an empty chunk ends the
 * image. Requests repeat with the byte count reached so far, as in FileDownloader. A failure for
 * one item is caught and the loop moves on to the next. At the end, message 16 goes to
 * listFile.messageHandler whether or not any image was stored.
 */
package com.gallazo.w_dvp2p_hd;

import java.util.HashMap;

/**
 * Fetches thumbnails for up to visibleRows items starting at firstVisibleRow. Each image's bytes are
 * stored in thumbnails under the item index as a string.
 */
public class ThumbLoader extends Thread {
	final ListFile listFile;

	public ThumbLoader(ListFile listFile) {
		this.listFile = listFile;
	}
	@Override
	public void run() {
		for(int i=listFile.firstVisibleRow;i<listFile.firstVisibleRow+listFile.visibleRows;i++){
			if(i >= ListFile.fileItems.size())
				break;
			if(ListFile.destroyed == 1)
				break;
			// Items already in thumbnails are skipped, so a rerun only requests the missing ones.
			if(listFile.thumbnails.get("" + i) != null)
				continue;
			String strName = "" + ((HashMap) ListFile.fileItems.get(i)).get("ItemTitle");
			// Only 12-character titles with the dot at index 8 qualify; ABCDEFGH.JPG, for example,
			// asks for ABCDEFGHTHN, exactly the 11 bytes the request copies.
			if(strName.length() == 12 && strName.indexOf(".") == 8){
				String strThumb = strName.substring(0, 8) + "THN";
				boolean duplicated = false;
				// Any other item starting with the same eight characters marks this one
				// duplicated, so neither of a matching pair gets a thumbnail.
				for (int j = 0; j < ListFile.fileItems.size(); j++) {
					String temp = "" + ((HashMap) ListFile.fileItems.get(j)).get("ItemTitle");
					if (temp.startsWith(strName.substring(0, 8)) && (j != i))
					{
						duplicated = true;
						listFile.logMessage(3, "dup:" + temp);
						break;
					}
				}
				if (duplicated)
					continue;
				listFile.logMessage(3, strThumb);
				try {
					byte buffer[] = new byte[21];
					buffer[0] = 0x00;
					buffer[1] = (byte) 0xA5;
					buffer[2] = 0x00;
					buffer[3] = 0x11;
					buffer[4] = 0x00;
					buffer[5] = 0x0B;
					System.arraycopy(strThumb.getBytes(), 0, buffer, 6, 11);
					buffer[17] = 0;
					buffer[18] = 0;
					buffer[19] = 0;
					buffer[20] = 0;
					ListFile.socketOut.write(buffer);
					ListFile.socketOut.flush();
					int bytesDone = 0;
					int errorCount = 0;
					while(true){
						byte[] replyHeader = new byte[4];
						ListFile.socketIn.readFully(replyHeader);
						listFile.logMessage(3, "readFileList -- header = " + replyHeader[0] + ";" + replyHeader[1] + ";" + replyHeader[2] + ";" + replyHeader[3]);
						listFile.replyLength = listFile.readUint16(replyHeader, 2);
						listFile.logMessage(3, "downfile -- len = " + listFile.replyLength);
						if(listFile.replyLength >= 20){
							byte[] readBuffer = new byte[listFile.replyLength];
							ListFile.socketIn.readFully(readBuffer);
							int part1 = listFile.readUint16(readBuffer, 18);
							listFile.logMessage(3, "downthumb -- part1 = " + part1);
							// A chunk over 204800 bytes, one running past the reply, or one beyond
							// recvBuffer's free space abandons the image without storing anything.
							if (part1 > 204800 || (20 + part1) > listFile.replyLength
									|| part1 > listFile.recvBuffer.length - bytesDone) {
								break;
							} else if ((part1 > 0) && (readBuffer[1] == 0x0C)) {
								System.arraycopy(readBuffer, 20, listFile.recvBuffer, bytesDone, part1);
								bytesDone += part1;
							} else {
								// an empty part marks the end of the thumbnail
								if (part1 == 0) {
									if (bytesDone >= listFile.recvBuffer.length)
										bytesDone = listFile.recvBuffer.length;
									byte[] imgByte = new byte[bytesDone];
									System.arraycopy(listFile.recvBuffer, 0, imgByte, 0, bytesDone);
									listFile.thumbnails.put("" + i, imgByte);
								}
								// A nonempty chunk whose second byte is not 0x0C also ends here,
								// with nothing stored.
								break;
							}
						} else {
							ListFile.socketIn.readFully(new byte[listFile.replyLength]);
							listFile.logMessage(3, "downthumb -- error = " + listFile.replyLength);
							// errorCount restarts at zero for each thumbnail; more than 5 short
							// replies give up on that item.
							errorCount++;
							if(errorCount > 5)
								break;
						}
						byte buffer1[] = new byte[21];
						buffer1[0] = 0x00;
						buffer1[1] = (byte) 0xA5;
						buffer1[2] = 0x00;
						buffer1[3] = 0x11;
						buffer1[4] = 0x00;
						buffer1[5] = 0x0B;
						System.arraycopy(strThumb.getBytes(), 0, buffer1, 6, 11);
						// The follow-up request asks from bytesDone, the count of image bytes
						// already copied into recvBuffer.
						buffer1[17] = (byte) (bytesDone >> 24);
						buffer1[18] = (byte) (bytesDone >> 16);
						buffer1[19] = (byte) (bytesDone >> 8);
						buffer1[20] = (byte) (bytesDone);
						ListFile.socketOut.write(buffer1);
						ListFile.socketOut.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		listFile.logMessage(3, "all thumb complete");
		listFile.messageHandler.obtainMessage(16).sendToTarget();
	}
}
