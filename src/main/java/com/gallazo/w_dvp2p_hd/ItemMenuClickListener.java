/*
 * Acts on one choice from the item menu of the file entry at GridFile.selectedIndex. Choice 0
 * downloads it, 1 sends a camera command chosen by its protect flag, 2 asks to delete it, and 3
 * opens a complete local copy in a viewer. Downloads go to GridFile.baseDir plus a per-camera
 * folder. They fill static GridFile state (storageFile, fileAccess, totalBytes, lastFileSize,
 * currentName), which FileReceiveThread and progressRunnable then use. Every branch ends by
 * dismissing the menu.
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

class ItemMenuClickListener
    implements android.content.DialogInterface.OnClickListener
{

    ItemMenuClickListener(GridFile gridfile)
    {
        gridFile = gridfile;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The folder defaults to the camera IP. A non-empty UID replaces it, except the UID
        // sportdv000, which maps to the folder mymedia.
        String folderName = gridFile.netConfig.getIp();
        if(gridFile.netConfig.getUid() != null && !gridFile.netConfig.getUid().isEmpty())
            if(gridFile.netConfig.getUid().equals("sportdv000"))
                folderName = "mymedia";
            else
                folderName = gridFile.netConfig.getUid();
        // ItemTitle and ItemExt are joined with a dot, e.g. MOV00001 and AVI give MOV00001.AVI.
        // The entry must have both keys, or the name contains "null".
        String fileName = ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemTitle") + "." + ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemExt");
        // Only one download runs at a time; a second request just shows a toast and leaves the
        // running download's file and sizes alone.
        if(which == 0 && gridFile.downloadThread != null)
            Toast.makeText(gridFile.getApplicationContext(), "Download is running!", Toast.LENGTH_LONG).show();
        else
        if(which == 0)
            try
            {
                // mkdir creates only the last path level, so the parent of GridFile.baseDir must
                // already exist for the folders to be made.
                File baseFolder = new File(GridFile.baseDir);
                if(!baseFolder.exists())
                    baseFolder.mkdir();
                File folder = new File(GridFile.baseDir + folderName);
                // Folder and file names come from the camera, so each path is resolved canonically
                // and must stay under its parent. A name such as ../x throws here and ends in the
                // storage error toast.
                if(!isInside(baseFolder, folder))
                    throw new IOException("Invalid folder name: " + folderName);
                if(!folder.exists())
                    folder.mkdir();
                File target = new File(GridFile.baseDir + folderName + "/" + fileName);
                if(!isInside(folder, target))
                    throw new IOException("Invalid file name: " + fileName);
                GridFile.storageFile = target;
                // The local file's current length is where the download resumes. The file is
                // opened read-write and seeked to its end, so a partial download continues rather
                // than restarting.
                GridFile.lastFileSize = GridFile.storageFile.length();
                // ItemIntSize is parsed from its string form. A missing or non-numeric value
                // throws NumberFormatException and shows the storage error toast.
                GridFile.totalBytes = Long.parseLong("" + ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemIntSize"));
                // A local file at least as large as the reported size counts as finished. Nothing
                // is opened in that case, and only the done toast appears.
                if(GridFile.lastFileSize < GridFile.totalBytes)
                {
                    // a name shorter than 12 characters throws here, before the file is opened
                    GridFile.currentName = fileName.substring(0, 8) + fileName.substring(9, 12);
                    GridFile.fileAccess = new RandomAccessFile(GridFile.storageFile, "rw");
                    GridFile.fileAccess.seek(GridFile.storageFile.length());
                    Log.d("GridFile", "total= " + GridFile.totalBytes);
                    // All shared fields and the open file are set before FileReceiveThread starts.
                    // ListFile.destroyed is cleared here, while StopDownPage sets it back to 1.
                    ListFile.destroyed = 0;
                    gridFile.notifyProgress();
                    gridFile.uiHandler.post(gridFile.progressRunnable);
                    gridFile.downloadThread = new FileReceiveThread(gridFile);
                    gridFile.downloadThread.start();
                } else
                if(GridFile.lastFileSize >= GridFile.totalBytes)
                {
                    gridFile.showToast(GridFile.storageFile.getName() + " " + gridFile.getString(R.string.downok));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                gridFile.showToast(gridFile.getString(R.string.downerr_sdcard));
            }
        else
        if(which == 1)
        {
            // Camera commands need a 12-character name with the dot at index 8. The sent name
            // drops the dot, e.g. MOV00001.AVI becomes MOV00001AVI. Any other name sends nothing.
            if(fileName.length() == 12 && fileName.indexOf(".") == 8)
            {
                String name11 = fileName.substring(0, 8) + fileName.substring(9, 12);
                gridFile.cameraCommand.setFileName(name11);
                // The code kept in lastCommand and sent depends on ItemProtect: R selects 2560 and
                // anything else 2304. ItemProtect must be present, since equals is called on it.
                if(((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemProtect").equals("R"))
                {
                    gridFile.cameraCommand.setFileName(name11);
                    gridFile.lastCommand = 2560;
                    gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
                } else
                {
                    gridFile.cameraCommand.setFileName(name11);
                    gridFile.lastCommand = 2304;
                    gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
                }
            }
        } else
        if(which == 2)
        {
            // Files marked R are refused. Otherwise the name is stored in deleteName before dialog
            // 2 is shown.
            if(((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemProtect").equals("R"))
            {
                Toast.makeText(gridFile.getApplicationContext(), "File is locked!", Toast.LENGTH_SHORT).show();
            } else
            {
                gridFile.deleteName = fileName;
                gridFile.showDialog(2);
            }
        } else
        if(which == 3)
        {
            String path = GridFile.baseDir + folderName + "/" + fileName;
            File localFile = new File(path);
            // Opening needs a local copy under baseDir whose length equals ItemIntSize exactly. A
            // partial or larger file shows "File not Download!".
            if(localFile.exists() && isInside(new File(GridFile.baseDir), localFile) && localFile.length() == Long.parseLong("" + ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemIntSize")))
            {
                String ext = "" + ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemExt");
                if(ext.equals("AVI") || ext.equals("WAV"))
                {
                    Intent intent1 = new Intent("android.intent.action.VIEW");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The viewer gets a FileShareProvider URI with read permission granted, not a
                    // raw file path.
                    intent1.setDataAndType(FileShareProvider.getUri(new File(path)), "video/*");
                    gridFile.startActivity(intent1);
                } else
                {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileShareProvider.getUri(new File(path)), "image/*");
                    gridFile.startActivity(intent);
                }
            } else
            {
                Toast.makeText(gridFile.getApplicationContext(), "File not Download!", Toast.LENGTH_LONG).show();
            }
        }
        gridFile.dismissFileMenu();
    }

    /**
     * Resolves both paths canonically, which removes .. and follows links, then accepts a target
     * equal to base or beneath it. The separator is appended so that base /a/b does not accept
     * /a/bc. Any I/O error while resolving counts as outside.
     */
    private static boolean isInside(File base, File target)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        }
        catch(IOException ioexception)
        {
            return false;
        }
    }

    final GridFile gridFile;
}
