/*
 * Applies, on ListFile's UI thread, the results posted by its worker threads and by CameraCommand.
 * A successful connect builds cameraCommand on the static socket streams already opened. Each
 * successful file command restarts FileListThread so the list matches the camera again. Connection
 * and command failures finish the activity.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.HashMap;

/**
 * ListFile's handler: 14 connected, 15 list read, 16 thumbnails read, 18 download ended, 1 and
 * 65535 the reply of cameraCommand's command (held in lastCommand).
 */
class MessageHandler extends Handler {
	final ListFile listFile;

	MessageHandler(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case 14:
				if (ListFile.connectState == 1) {
					listFile.cameraCommand = new CameraCommand(listFile.messageHandler, listFile.webcamInfo, ListFile.socketOut, ListFile.socketIn);
					new FileListThread(listFile).start();
				} else {
					Toast.makeText(listFile.getApplicationContext(), "Connect Failed!", Toast.LENGTH_SHORT).show();
					listFile.finish();
				}
				break;
			case 15:
				// obj passes through a string, so an Integer or a String both parse. Anything
				// non-numeric throws NumberFormatException.
				listFile.showFileList(Integer.parseInt("" + message.obj));
				break;
			case 16:
				// each thumbnail read is drawn into its row once, then dropped
				for (int i = 0; i < ListFile.fileItems.size(); i++) {
					// A row whose ItemImage is not a BitmapEntry keeps its image. Bytes that fail
					// to decode leave the existing entry in place.
					byte[] image = (byte[]) listFile.thumbnails.remove("" + i);
					HashMap item = (HashMap) ListFile.fileItems.get(i);
					if (image == null || !(item.get("ItemImage") instanceof BitmapEntry)) {
						continue;
					}
					Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					if (bitmap != null) {
						// The old entry's maskId is carried over to the new one.
						item.put("ItemImage", new BitmapEntry(listFile, bitmap, ((BitmapEntry) item.get("ItemImage")).maskId));
					}
				}
				// Clearing both fields lets a later thumbnail load start.
				listFile.thumbLoader = null;
				listFile.thumbsLoading = 0;
				listFile.refreshFileList();
				break;
			case 18:
				// Only a finished download whose row still exists is marked. The suffix is added
				// once even if this message repeats.
				if (ListFile.bytesDone >= ListFile.totalBytes && ListFile.downloadRow < ListFile.fileItems.size()) {
					HashMap item = (HashMap) ListFile.fileItems.get(ListFile.downloadRow);
					String downed = listFile.getResources().getString(R.string.downed);
					if (!("" + item.get("ItemSize")).endsWith(downed)) {
						item.put("ItemSize", item.get("ItemSize") + " ---- " + downed);
					}
					item.put("ItemDowned", downed);
					listFile.refreshFileList();
				}
				break;
			case 1:
				// Only fileOpResult is read, so every command sent from this screen is treated as
				// a file operation.
				if (((CameraSettings) message.obj).fileOpResult == 1) {
					new FileListThread(listFile).start();
				} else {
					Toast.makeText(listFile.getApplicationContext(), "File Operation failed!", Toast.LENGTH_SHORT).show();
				}
				break;
			case 65535:
				// lastCommand names the failed code; for example, a failed delete shows "Error
				// 2048 occur!".
				Toast.makeText(listFile.getApplicationContext(), "Error " + listFile.lastCommand + " occur!", Toast.LENGTH_SHORT).show();
				listFile.finish();
				break;
		}
		super.handleMessage(message);
	}
}
