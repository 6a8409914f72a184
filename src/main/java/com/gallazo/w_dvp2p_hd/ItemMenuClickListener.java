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

    public void onClick(DialogInterface dialoginterface, int i)
    {
        String s = gridFile.netConfig.getIp();
        if(gridFile.netConfig.getUid() != null && !gridFile.netConfig.getUid().isEmpty())
            if(gridFile.netConfig.getUid().equals("sportdv000"))
                s = "mymedia";
            else
                s = gridFile.netConfig.getUid();
        String s1 = ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemTitle") + "." + ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemExt");
        // Only one download runs at a time; a second request just shows a toast and leaves the
        // running download's file and sizes alone.
        if(i == 0 && gridFile.downloadThread != null)
            Toast.makeText(gridFile.getApplicationContext(), "Download is running!", Toast.LENGTH_LONG).show();
        else
        if(i == 0)
            try
            {
                File file1 = new File(GridFile.baseDir);
                if(!file1.exists())
                    file1.mkdir();
                File file3 = new File((new StringBuilder(String.valueOf(GridFile.baseDir))).append(s).toString());
                if(!isInside(file1, file3))
                    throw new IOException((new StringBuilder("Invalid folder name: ")).append(s).toString());
                if(!file3.exists())
                    file3.mkdir();
                File target = new File((new StringBuilder(String.valueOf(GridFile.baseDir))).append(s).append("/").append(s1).toString());
                if(!isInside(file3, target))
                    throw new IOException((new StringBuilder("Invalid file name: ")).append(s1).toString());
                GridFile.storageFile = target;
                GridFile.lastFileSize = GridFile.storageFile.length();
                GridFile.totalBytes = Long.parseLong((new StringBuilder()).append(((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemIntSize")).toString());
                if(GridFile.lastFileSize < GridFile.totalBytes)
                {
                    // a name shorter than 12 characters throws here, before the file is opened
                    GridFile.currentName = s1.substring(0, 8) + s1.substring(9, 12);
                    GridFile.fileAccess = new RandomAccessFile(GridFile.storageFile, "rw");
                    GridFile.fileAccess.seek(GridFile.storageFile.length());
                    Log.d("GridFile", (new StringBuilder("total= ")).append(GridFile.totalBytes).toString());
                    ListFile.destroyed = 0;
                    gridFile.notifyProgress();
                    gridFile.uiHandler.post(gridFile.progressRunnable);
                    gridFile.downloadThread = new FileReceiveThread(gridFile);
                    gridFile.downloadThread.start();
                } else
                if(GridFile.lastFileSize >= GridFile.totalBytes)
                {
                    gridFile.showToast((new StringBuilder(String.valueOf(GridFile.storageFile.getName()))).append(" ").append(gridFile.getString(R.string.downok)).toString());
                }
            }
            catch(Exception exception3)
            {
                exception3.printStackTrace();
                gridFile.showToast(gridFile.getString(R.string.downerr_sdcard));
            }
        else
        if(i == 1)
        {
            if(s1.length() == 12 && s1.indexOf(".") == 8)
            {
                String s3 = (new StringBuilder(String.valueOf(s1.substring(0, 8)))).append(s1.substring(9, 12)).toString();
                gridFile.cameraCommand.setFileName(s3);
                if(((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemProtect").equals("R"))
                {
                    gridFile.cameraCommand.setFileName(s3);
                    gridFile.lastCommand = 2560;
                    gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
                } else
                {
                    gridFile.cameraCommand.setFileName(s3);
                    gridFile.lastCommand = 2304;
                    gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
                }
            }
        } else
        if(i == 2)
        {
            if(((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemProtect").equals("R"))
            {
                Toast.makeText(gridFile.getApplicationContext(), "File is locked!", Toast.LENGTH_SHORT).show();
            } else
            {
                gridFile.deleteName = s1;
                gridFile.showDialog(2);
            }
        } else
        if(i == 3)
        {
            String s4 = (new StringBuilder(String.valueOf(GridFile.baseDir))).append(s).append("/").append(s1).toString();
            File file2 = new File(s4);
            if(file2.exists() && isInside(new File(GridFile.baseDir), file2) && file2.length() == Long.parseLong((new StringBuilder()).append(((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemIntSize")).toString()))
            {
                String s5 = "" + ((HashMap)GridFile.fileList.get((int)GridFile.selectedIndex)).get("ItemExt");
                if(s5.equals("AVI") || s5.equals("WAV"))
                {
                    Intent intent1 = new Intent("android.intent.action.VIEW");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent1.setDataAndType(FileShareProvider.getUri(new File(s4)), "video/*");
                    gridFile.startActivity(intent1);
                } else
                {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileShareProvider.getUri(new File(s4)), "image/*");
                    gridFile.startActivity(intent);
                }
            } else
            {
                Toast.makeText(gridFile.getApplicationContext(), "File not Download!", Toast.LENGTH_LONG).show();
            }
        }
        gridFile.dismissFileMenu();
    }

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
