/*
 * Runs the camera session's steps on the UI thread. Message 14 reports the connection: when
 * connState is 1, it creates CameraCommand and sends 256. Each reply then moves the session from
 * 256 to 768 to 512, and a 512 reply with sdStatus 0 starts GridFileProcessThread. Replies to
 * 2048, 2304 or 2560 rerun that thread when fileOpResult is 1. Messages 15 and 16 redraw the grid,
 * 16 after merging thumbnails, and 65535 shows the failing command and closes the screen.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * Drives the camera file-list session. lastCommand holds the last command sent, and each reply
 * (message 1) is read against it.
 */
class GridFileHandler extends Handler {
	final GridFile gridFile;

	GridFileHandler(GridFile gridfile) {
		gridFile = gridfile;
	}

	public void handleMessage(Message message) {
		switch (message.what) {
			case 65535:
				Toast.makeText(gridFile.getApplicationContext(),
						"Error " + gridFile.lastCommand + " occur!", Toast.LENGTH_SHORT).show();
				gridFile.finish();
				break;

			case 14:
				if (GridFile.connState == 1) {
					gridFile.cameraCommand = new CameraCommand(
							gridFile.fileListHandler, gridFile.netConfig,
							GridFile.outStream, GridFile.inStream);
					gridFile.lastCommand = 256;
					gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
				} else {
					Toast.makeText(gridFile.getApplicationContext(),
							"Connect Failed!", Toast.LENGTH_SHORT).show();
					gridFile.finish();
				}
				break;

			case 15:
				// message.obj carries the entry count as any object whose string form parses as an
				// int.
				gridFile.showFileList(Integer.parseInt("" + message.obj));
				break;

			case 1:
				CameraSettings settings = (CameraSettings) message.obj;
				if (gridFile.lastCommand == 256) {
					// lockStatus 0 ends the session; any other value moves on to 768.
					if (settings.lockStatus == 0) {
						Toast.makeText(gridFile.getApplicationContext(),
								"Other application is operating!", Toast.LENGTH_LONG).show();
						gridFile.finish();
						break;
					} else {
						gridFile.lastCommand = 768;
						gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
						break;
					}
				} else if (gridFile.lastCommand == 768) {
					// passwordStatus 0 shows the password error and closes; any other value moves
					// on to 512.
					if (settings.passwordStatus == 0) {
						Toast.makeText(gridFile.getApplicationContext(),
								"Error Password!", Toast.LENGTH_LONG).show();
						gridFile.finish();
						break;
					} else {
						gridFile.lastCommand = 512;
						gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
						break;
					}
				} else if (gridFile.lastCommand != 2048
						&& gridFile.lastCommand != 2304
						&& gridFile.lastCommand != 2560) {
					if (gridFile.lastCommand == 512) {
						// sdStatus 1, 2 or 6 shows the recording toast and closes, 3 and 4 close
						// with their own toasts, and 0 loads the list. Any other value does
						// nothing.
						if ((settings.sdStatus != 1) && (settings.sdStatus != 2)
								&& (settings.sdStatus != 6)) {
							if (settings.sdStatus == 3) {
								Toast.makeText(gridFile.getApplicationContext(),
										"webcamera no SD card", Toast.LENGTH_SHORT).show();
								gridFile.finish();
								break;
							} else if (settings.sdStatus == 4) {
								Toast.makeText(gridFile.getApplicationContext(),
										"webcamera no space", Toast.LENGTH_SHORT).show();
								gridFile.finish();
								break;
							} else if (settings.sdStatus == 0) {
								new GridFileProcessThread(gridFile).start();
								break;
							} else {
								break;
							}
						} else {
							Toast.makeText(gridFile.getApplicationContext(),
									"Recording,SD Card no access now!", Toast.LENGTH_SHORT).show();
							gridFile.finish();
							break;
						}
					}
				} else if (settings.fileOpResult == 1) {
					new GridFileProcessThread(gridFile).start();
					break;
				} else {
					Toast.makeText(gridFile.getApplicationContext(),
							"File Operation failed!", Toast.LENGTH_SHORT).show();
					break;
				}
				break;

			case 16: // get thumb image and show
				Log.i("Thumb", "thumbList len=" + gridFile.thumbnails.size() + ";g_thumbDownIndex=" + gridFile.thumbnailIndex);

				// Entry i of thumbnails is the thumbnail of list entry i, null where there is none.
				if (gridFile.thumbnails.size() > 0) {
					for (int i = 0; i < gridFile.thumbnails.size(); i++) {
						if (gridFile.thumbnails.get(i) == null) {
							continue;
						}
						Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
								(byte[]) gridFile.thumbnails.get(i)));
						HashMap gridItem = (HashMap) GridFile.fileList.get(i);
						// Each entry with a thumbnail gets a new map that copies every field and
						// adds ItemImage. Entries with a null thumbnail keep their old map.
						// thumbnails must not be longer than fileList, since each index is looked
						// up in both.
						HashMap gridItem2 = new HashMap();
						gridItem2.put("ItemImage", bitmap);
						gridItem2.put("ItemTitle", gridItem.get("ItemTitle"));
						gridItem2.put("ItemText", gridItem.get("ItemText"));
						gridItem2.put("ItemSize", gridItem.get("ItemSize"));
						gridItem2.put("ItemIntSize", gridItem.get("ItemIntSize"));
						gridItem2.put("ItemExt", gridItem.get("ItemExt"));
						gridItem2.put("ItemProtect", gridItem.get("ItemProtect"));
						GridFile.fileList.set(i, gridItem2);
					}
					gridFile.showFileList(GridFile.fileList.size());
				}
				break;

			}
		super.handleMessage(message);
	}
}
