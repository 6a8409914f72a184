/*
 * Downloads a file over the shared ListFile sockets and can resume from an offset. It sends a
 * request carrying the file name and the current ListFile.bytesDone, reads one reply, appends that
 * reply's data chunks to ListFile.outputFile, and repeats with the new offset. It ends when
 * bytesDone reaches ListFile.totalBytes, after more than 10 short replies, or when
 * ListFile.destroyed turns nonzero. It then closes the file, renames a complete one and sends
 * message 18 to listFile.messageHandler. Any exception instead calls listFile.finish() without
 * sending that message.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

import java.io.File;

/**
 * Streams the file named by ListFile.downloadName into ListFile.outputFile, asking for each next
 * piece by the byte offset reached so far.
 */
public class FileDownloader extends Thread {
	final ListFile listFile;
	public FileDownloader(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void run() {
		try {
			int recoverCount = 0;
			byte header[] = new byte[21];
			header[0] = 0x00;
			header[1] = (byte) 0xA5;
			header[2] = 0x00;
			header[3] = 0x11;
			header[4] = 0x00;
			header[5] = 0x0B;
			// Request layout: 6 fixed bytes, then the first 11 bytes of downloadName at 6-16, then
			// bytesDone big-endian at 17-20, so 70000 gives 00 01 11 70. A name shorter than 11
			// bytes makes arraycopy throw.
			System.arraycopy(ListFile.downloadName.getBytes(), 0, header, 6, 11);
			header[17] = (byte) (ListFile.bytesDone >> 24);
			header[18] = (byte) (ListFile.bytesDone >> 16);
			header[19] = (byte) (ListFile.bytesDone >> 8);
			header[20] = (byte) (ListFile.bytesDone);
			ListFile.socketOut.write(header);
			ListFile.socketOut.flush();
			while(true){
				byte[] replyHeader = new byte[4];
				ListFile.socketIn.readFully(replyHeader);
				listFile.replyLength = listFile.readUint16(replyHeader, 2);
				// A reply under 20 bytes has no chunk header; its body is read and dropped, and
				// after more than 10 of these the download stops.
				if(listFile.replyLength >= 20){
					byte[] readBuffer = new byte[listFile.replyLength];
					ListFile.socketIn.readFully(readBuffer);
					int part1 = listFile.readUint16(readBuffer, 18);
					// A reply holds up to three chunks, each with a 20-byte header whose second
					// byte must be 0x0C and whose data length sits at header offset 18. For
					// example, with replyLength 1000 and part1 480, data occupies 20-499 and the
					// next header starts at 500.
					if(part1 > 0 && (20+part1) <= listFile.replyLength && readBuffer[1] == 0x0C){
						ListFile.bytesDone += part1;
						ListFile.outputFile.write(readBuffer, 20, part1);
						if(ListFile.bytesDone >= ListFile.totalBytes)
							break;
						if((20+part1+20) <= listFile.replyLength) {
							int part2 = listFile.readUint16(readBuffer, 20+part1+18);
							if(part2 > 0 && (20+part1+20+part2) <= listFile.replyLength && readBuffer[20+part1+1] == 0x0C){
								ListFile.bytesDone += part2;
								ListFile.outputFile.write(readBuffer, 20+part1+20, part2);
								if(ListFile.bytesDone >= ListFile.totalBytes)
									break;
								if((20+part1+20+part2+20) <= listFile.replyLength) {
									int part3 = listFile.readUint16(readBuffer, 20+part1+20+18+part2);
									if(part3 > 0 && (20+part1+20+part2+20+part3) <= listFile.replyLength && readBuffer[20+part1+20+part2+1] == 0x0C){
										ListFile.bytesDone += part3;
										ListFile.outputFile.write(readBuffer, 20+part1+20+part2+20, part3);
										if(ListFile.bytesDone >= ListFile.totalBytes)
											break;
									}
								}
							}
						}
					}  
					if(ListFile.bytesDone >= ListFile.totalBytes)
						break;
				}
				else{
					ListFile.socketIn.readFully(new byte[listFile.replyLength]);
					// recoverCount is never reset, so the limit counts short replies over the
					// whole download, not in a row.
					recoverCount++;
					if(recoverCount > 10)
						break;
				}
				if(ListFile.destroyed != 0)
					break;
				byte buffer[] = new byte[21];
				buffer[0] = 0x00;
				buffer[1] = (byte) 0xA5;
				buffer[2] = 0x00;
				buffer[3] = 0x11;
				buffer[4] = 0x00;
				buffer[5] = 0x0B;
				System.arraycopy(ListFile.downloadName.getBytes(), 0, buffer, 6, 11);
				buffer[17] = (byte) (ListFile.bytesDone >> 24);
				buffer[18] = (byte) (ListFile.bytesDone >> 16);
				buffer[19] = (byte) (ListFile.bytesDone >> 8);
				buffer[20] = (byte) (ListFile.bytesDone);
				ListFile.socketOut.write(buffer);
				ListFile.socketOut.flush();
			}
			ListFile.outputFile.close();
			// The rename only happens when every byte arrived; a partial file keeps its .tmp
			// name.
			if(ListFile.bytesDone >= ListFile.totalBytes){
	    		Log.e(ListFile.logTag, "rename, downfile:" + ListFile.partFile.getName());
				ListFile.partFile.renameTo(new File(ListFile.rootPath + ListFile.subFolder + "/" + listFile.getFileBaseName(ListFile.partFile)));
			}
			listFile.messageHandler.obtainMessage(18).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			listFile.finish();
		}
	}
}
