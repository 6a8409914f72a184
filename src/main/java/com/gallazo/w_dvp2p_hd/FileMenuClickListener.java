/*
 * Handles the file menu for the selected camera file. Item 0 downloads the file, 1 sends a command
 * that depends on its lock flag, 2 asks to delete it and 3 opens the local copy in a viewer. Local
 * files live under GridFile.baseDir in a folder named after the camera's uid. A download stores
 * its file, sizes and RandomAccessFile in GridFile's static fields, then starts FileReceiveThread
 * and the progress runnable, which both read that shared state.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

class FileMenuClickListener implements DialogInterface.OnClickListener {
	final GridFile gridFile;

	
	FileMenuClickListener(GridFile gridfile) {
		gridFile = gridfile;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		// Folder name: a null or empty uid gives the ip, uid "sportdv000" gives "mymedia", and any
		// other uid is used as is.
		String dirName = gridFile.netConfig.getIp();
		if (gridFile.netConfig.getUid() != null
				&& !gridFile.netConfig.getUid().isEmpty()) {

			if (gridFile.netConfig.getUid().equals("sportdv000")) {
				dirName = "mymedia";
			} else {
				dirName = gridFile.netConfig.getUid();
			}
		}
		// GridItemClickListener sets selectedIndex from the tapped item's id, and it is narrowed
		// to int here.
		HashMap item = (HashMap) GridFile.fileList.get((int) GridFile.selectedIndex);
		// Only one download runs at a time; a second request just shows a toast and leaves the
		// running download's file and sizes alone.
		if (which == 0 && gridFile.downloadThread != null) {
			Toast.makeText(gridFile.getApplicationContext(),
					"Download is running!", Toast.LENGTH_LONG).show();
		} else if (which == 0) {
			Log.d("com.rtspactivity", "download= "
					+ item.get("ItemTitle"));
			try {
				File file = new File(GridFile.baseDir);
				if (!file.exists())
					file.mkdir();
				file = new File(GridFile.baseDir + dirName);
				if (!file.exists())
					file.mkdir();
				File target = new File(GridFile.baseDir + dirName + "/"
						+ item.get("ItemTitle"));
				// The canonical path check rejects titles such as "../x" that resolve outside the
				// device folder. The exception falls into the catch below and shows the storage
				// error toast.
				if (!isInsideDir(GridFile.baseDir + dirName, target)) {
					throw new IOException("Invalid file name: " + item.get("ItemTitle"));
				}
				GridFile.storageFile = target;
				// The length of an existing partial file is the resume point. With 300 of 1000
				// bytes present, seek puts the write position at byte 300, and writing continues
				// after it.
				GridFile.lastFileSize = GridFile.storageFile.length();
				GridFile.totalBytes = Long.parseLong("" + item.get("ItemIntSize"));
				if (GridFile.lastFileSize < GridFile.totalBytes) {
					String title = "" + item.get("ItemTitle");
					// Drops the dot at index 8: "12345678.ABC" becomes "12345678ABC". A title
					// shorter than 12 chars throws before the file is opened, and the exception is
					// caught below.
					GridFile.currentName = title.substring(0, 8) + title.substring(9, 12);
					GridFile.fileAccess = new RandomAccessFile(GridFile.storageFile, "rw");
					GridFile.fileAccess.seek(GridFile.storageFile.length());
					Log.d("com.rtspactivity", "total= " + GridFile.totalBytes);
					// destroyed must be cleared before the progress runnable first runs, or its
					// first pass would cancel the notification at once.
					ListFile.destroyed = 0;
					gridFile.notifyProgress();
					gridFile.uiHandler.post(gridFile.progressRunnable);
					gridFile.downloadThread = new FileReceiveThread(gridFile);
					gridFile.downloadThread.start();
				} else if (GridFile.lastFileSize >= GridFile.totalBytes) {
					gridFile.showToast(GridFile.storageFile.getName() + " "
							+ gridFile.getString(R.string.downok));
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				gridFile.showToast(gridFile.getString(R.string.downerr_sdcard));
			}
		} else {
			if (which == 1) {
				String title = "" + item.get("ItemTitle");
				// Commands go out only for titles of 8 chars, a dot and 3 chars; any other title
				// is ignored without a message.
				if (title.length() == 12 && title.indexOf(".") == 8) {
					title = title.substring(0, 8) + title.substring(9, 12);
					gridFile.cameraCommand.setFileName(title);
					// "R" in ItemProtect selects 2560 and any other value 2304. The value is kept
					// in lastCommand so that GridFileHandler reads the reply against it.
					if (item.get("ItemProtect").equals("R")) {
						gridFile.cameraCommand.setFileName(title);
						gridFile.lastCommand = 2560;
						gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
					} else {
						gridFile.cameraCommand.setFileName(title);
						gridFile.lastCommand = 2304;
						gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
					}
				}
			} else if (which == 2) {
				if (item.get("ItemProtect").equals("R"))
					Toast.makeText(gridFile.getApplicationContext(), "File is locked!",
							Toast.LENGTH_SHORT).show();
				else {
					gridFile.deleteName = "" + item.get("ItemTitle");
					// Deletion waits for confirmation in dialog 2, which uses deleteName.
					gridFile.showDialog(2);
				}
			} else if (which == 3) {
				String path = GridFile.baseDir + dirName + "/" + item.get("ItemTitle");
				File localFile = new File(path);
				// The file opens only when its local length equals the size the camera reported,
				// so a partial download gets "File not Download!".
				if (isInsideDir(GridFile.baseDir + dirName, localFile)
						&& localFile.exists()
						&& localFile.length() == Long.parseLong(""
								+ item.get("ItemIntSize"))) {
					String ext = "" + item.get("ItemExt");
					if (ext.equals("AVI") || ext.equals("WAV")) {
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(FileShareProvider.getUri(new File(path)),
								"video/*");
						gridFile.startActivity(intent);
					} else {
						Intent intent1 = new Intent(
								"android.intent.action.VIEW");
						intent1.addCategory("android.intent.category.DEFAULT");
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent1.setDataAndType(FileShareProvider.getUri(new File(path)),
								"image/*");
						gridFile.startActivity(intent1);
					}
				} else {
					Toast.makeText(gridFile.getApplicationContext(),
							"File not Download!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns true only when the file's canonical path lies under dir's canonical path plus a
	 * trailing separator. So "/a/b" does not match a sibling such as "/a/bc/x". An IOException
	 * while resolving counts as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
