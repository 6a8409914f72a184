/*
 * Acts on the row at selectedPosition once the per-file menu is chosen. Downloads resume: partial
 * data goes into a .tmp file named from the title and the size in hex, opened in the shared
 * outputFile, and then FileDownloader and refreshRunnable take over. Viewing and sharing first
 * check that a full-size copy sits directly in rootPath plus subFolder. They then pass a
 * FileShareProvider URI, with read permission, to another app.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Per-file menu for the row at selectedPosition. Item 0 downloads, 1 sends a command through
 * cameraCommand, 2 opens dialog 2, 3 opens the local copy in a viewer, 4 shares a local JPG.
 */
class MenuItemClickListener implements DialogInterface.OnClickListener{
	final ListFile listFile;

	MenuItemClickListener(ListFile listFile) {
		this.listFile = listFile;
	}

	/**
	 * True only when name is one path component inside folder. "sub/x.JPG" fails because getName
	 * gives "x.JPG", and ".." fails because its canonical parent is not folder. An I/O error
	 * during canonicalisation also gives false.
	 */
	private static boolean isFolderEntry(File folder, String name) {
		File file = new File(folder, name);
		if (!name.equals(file.getName())) {
			return false;
		}
		try {
			return folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// selectedPosition is set from the tapped row's id in ItemClickListener.
		HashMap perNode = (HashMap) ListFile.fileItems.get((int)ListFile.selectedPosition);
		boolean searching;
		if (which == 0)
        {
			listFile.logMessage(3, "download= " + perNode.get("ItemTitle"));
            try
            {
                // mkdir makes only one level, so the root is made before the subfolder. Neither
                // result is checked.
                File rootDir = new File(ListFile.rootPath);
                if (!rootDir.exists()) {
                    rootDir.mkdir();
                }
                File folder = new File(ListFile.rootPath + ListFile.subFolder);
                if (!folder.exists()) {
                    folder.mkdir();
                }
                if (!isFolderEntry(folder, "" + perNode.get("ItemTitle"))) {
                    listFile.showToast(listFile.getString(R.string.downerr_sdcard));
                    return;
                }
                File localCopy = new File(ListFile.rootPath + ListFile.subFolder + "/" + perNode.get("ItemTitle"));
                // A finished copy carries the plain title. Its length, which is 0 when the file is
                // absent, is compared with ItemIntSize to see whether it is complete.
                ListFile.bytesDone = localCopy.length();
                ListFile.totalBytes = Long.parseLong("" + perNode.get("ItemIntSize"));
                if (ListFile.bytesDone != ListFile.totalBytes)
                {
                    // move an existing copy of a different size out of the way
                    searching = true;
                    int i = 0;
                    String freeName = null;
                    // At most ten suffixes, _1 to _10, are tried. If every one exists, the old
                    // copy is deleted instead of renamed.
                    while ((searching) && (i < 10))
                    {
                        int j = i + 1;
                        String title = "" + perNode.get("ItemTitle");
                        // The title must be at least 12 characters, or substring throws into the
                        // catch. For example, "ABCDEFGH.JPG" tries "ABCDEFGH_1.JPG" up to
                        // "ABCDEFGH_10.JPG" in the same folder.
                        String candidate = title.substring(0, 8) + "_" + j + title.substring(8, 12);
                        File candidateFile = new File(folder, candidate);
                        if (!candidateFile.exists())
                        {
                            searching = false;
                            freeName = candidate;
                        }
                        i = j;
                    }
                    if (freeName != null) {
                        localCopy.renameTo(new File(folder, freeName));
                    } else {
                        localCopy.delete();
                    }
                }
                // Example: ItemIntSize 1,048,576 gives sizeHex "100000" and the part file
                // "IMG_0001.JPG_100000.tmp", so a part file only resumes for the same remote size.
                String sizeHex = String.format("%x", ListFile.totalBytes);
                ListFile.partFile = new File(ListFile.rootPath + ListFile.subFolder + "/" + perNode.get("ItemTitle") + "_" + sizeHex + ".tmp");
                ListFile.bytesDone = ListFile.partFile.length();
                ListFile. totalBytes = Long.parseLong("" + perNode.get("ItemIntSize"));
                // A part file longer than the remote file cannot be resumed, so it is deleted and
                // the count restarts at 0.
                if (ListFile.bytesDone > ListFile.totalBytes)
                {
                	ListFile.partFile.delete();
                	ListFile.partFile = new File(ListFile.rootPath + ListFile.subFolder + "/" + perNode.get("ItemTitle") + "_" + sizeHex + ".tmp");
                	ListFile.bytesDone = 0L;
                }
                // After the reset above, bytesDone is 0, so a download starts unless totalBytes is
                // 0. Equal lengths only show the done toast.
                if (ListFile.bytesDone < ListFile.totalBytes)
                {
                	ListFile.outputFile = new RandomAccessFile(ListFile.partFile, "rw");
                	// Seeking to the current length appends after the bytes already on disk,
                	// carrying on where the last attempt stopped.
                	ListFile.outputFile.seek(ListFile.partFile.length());
                    String itemTitle = "" + perNode.get("ItemTitle");
                    // Uses the same 11-character, dot-free form of the title as the delete
                    // requests.
                    ListFile.downloadName = (itemTitle.substring(0, 8) + itemTitle.substring(9, 12));
                    listFile.logMessage(3, "total= " + ListFile.totalBytes);
                    // destroyed must be 0 before the worker starts, because RefreshRunnable treats
                    // 1 as an interrupted download.
                    ListFile.destroyed = 0;
                    ListFile.downloadRow = (int)ListFile.selectedPosition;
                    listFile.showDownloadNotification();
                    // refreshRunnable reads bytesDone and totalBytes for the progress bar and
                    // reposts itself every 200 ms until the download is done or destroyed is 1.
                    listFile.uiHandler.post(listFile.refreshRunnable);

                    // While downloadThread is non-null, MoreClickListener refuses to open the more
                    // menu.
                    listFile.downloadThread = new FileDownloader(listFile);
                    listFile.downloadThread.start();
                }
                else if (ListFile.bytesDone == ListFile.totalBytes) {
                	listFile.showToast(listFile.getFileBaseName(ListFile.partFile) + " " + listFile.getString(R.string.downok));
                }
            }
            catch (Exception e)
            {
            	// Any exception here ends with the SD card error toast, including a title shorter
            	// than 12 characters in substring or a non-numeric ItemIntSize in parseLong.
            	listFile.showToast(listFile.getString(R.string.downerr_sdcard));
                e.printStackTrace();
            }
        }
        else if (which == 1)
        {
            String strFileName = "" + perNode.get("ItemTitle");
            // Only titles of exactly 12 characters with the dot at index 8 are sent; any other
            // title does nothing.
            if ((strFileName.length() == 12) && (strFileName.indexOf(".") == 8))
            {
                String name11 = strFileName.substring(0, 8) + strFileName.substring(9, 12);
                listFile.cameraCommand.setFileName(name11);
                // Command 2560 is sent for a row marked "R" and 2304 otherwise. lastCommand keeps
                // the value that was sent.
                if (perNode.get("ItemProtect").equals("R"))
                {
                    listFile.cameraCommand.setFileName(name11);
                    listFile.lastCommand = 2560;
                    listFile.cameraCommand.sendCommand(listFile.lastCommand);
                }
                else
                {
                    listFile.cameraCommand.setFileName(name11);
                    listFile.lastCommand = 2304;
                    listFile.cameraCommand.sendCommand(listFile.lastCommand);
                }
            }
        }
        else if (which == 2) {
            // Rows marked "R" are refused. Otherwise currentFile holds the title before dialog 2
            // opens.
            if (perNode.get("ItemProtect").equals("R"))
            {
            	Toast.makeText(listFile.getApplicationContext(), "File is locked!", Toast.LENGTH_SHORT).show();
                return;
            }
            listFile.currentFile = ("" + perNode.get("ItemTitle"));
            listFile.showDialog(2);
        }
        else if (which == 3) {
            String strLocalFileName = ListFile.rootPath + ListFile.subFolder + "/" + perNode.get("ItemTitle");
            File fileObj = new File(strLocalFileName);
            // The copy must sit directly in the folder, exist and match ItemIntSize exactly, so a
            // partial or renamed copy counts as not downloaded.
            if ((!isFolderEntry(new File(ListFile.rootPath + ListFile.subFolder), "" + perNode.get("ItemTitle"))) || (!fileObj.exists()) || (fileObj.length() != Long.parseLong("" + perNode.get("ItemIntSize"))))
            {
            	Toast.makeText(listFile.getApplicationContext(), "File not Download!",  Toast.LENGTH_LONG).show();
                return;
            }
            String strType = "" + perNode.get("ItemExt");
            if ((strType.equals("AVI")) || (strType.equals("MOV")) || (strType.equals("MP4")) || (strType.equals("WAV")))
            {
                Intent videoIntent = new Intent("android.intent.action.VIEW");
                videoIntent.addCategory("android.intent.category.DEFAULT");
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                videoIntent.setDataAndType(FileShareProvider.getUri(new File(strLocalFileName)), "video/*");
                listFile.startActivity(videoIntent);
            }
            else
            {
                Intent imageIntent = new Intent("android.intent.action.VIEW");
                imageIntent.addCategory("android.intent.category.DEFAULT");
                imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageIntent.setDataAndType(FileShareProvider.getUri(new File(strLocalFileName)), "image/*");
                listFile.startActivity(imageIntent);
            }
        }
        else if (which == 4) {
            String strLocalFileName = ListFile.rootPath + ListFile.subFolder + "/" + perNode.get("ItemTitle");
            File fileObj = new File(strLocalFileName);
            if ((!isFolderEntry(new File(ListFile.rootPath + ListFile.subFolder), "" + perNode.get("ItemTitle"))) || (!fileObj.exists()) || (fileObj.length() != Long.parseLong("" + perNode.get("ItemIntSize"))))
            {
            	Toast.makeText(listFile.getApplicationContext(), "File not Download!",  Toast.LENGTH_LONG).show();
                return;
            }
            String strType = "" + perNode.get("ItemExt");

            listFile.logMessage(3, "share :" + strType);
            if (strType.equals("JPG"))
            {
            	// localFile is set before the network check, so it is already set when dialog 6
            	// opens.
            	listFile.localFile = fileObj;
                // Result 1 opens dialog 6 only when wifiRouter is 0. Results 2 and 3 open the
                // share chooser, 0 shows the mobile-data toast, and any other value does nothing.
                int nNetType = NetworkHelper.getNetworkType(ListFile.appContext);
                listFile.logMessage(3, "apntype=" + nNetType);
                if (nNetType == 1)
                {
                    if (listFile.wifiRouter == 0)
                        listFile.showDialog(6);
                }
                else
                {
                    if ((nNetType == 2) || (nNetType == 3))
                    {
                        Intent sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("image/jpeg");
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The stream is a FileShareProvider content URI, which the read grant
                        // above lets the chosen app open.
                        sendIntent.putExtra("android.intent.extra.STREAM", FileShareProvider.getUri(listFile.localFile));
                        sendIntent.putExtra("android.intent.extra.SUBJECT", "Demo Camera");
                        listFile.startActivity(Intent.createChooser(sendIntent, listFile.getResources().getString(R.string.tip_send)));
                        return;
                    }
                    if (nNetType == 0)
                    	Toast.makeText(listFile.getApplicationContext(), listFile.getResources().getString(R.string.tip_openmobiledata),  Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
            	Toast.makeText(listFile.getApplicationContext(), listFile.getResources().getString(R.string.tip_shareonlyjpg),  Toast.LENGTH_SHORT).show();
            }
        }

	}

}
