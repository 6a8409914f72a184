package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ItemDeleteListener
    implements android.content.DialogInterface.OnClickListener
{

    ItemDeleteListener(GridFile gridfile)
    {
        gridFile = gridfile;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        String s;
        if(gridFile.deleteName.length() == 12 && gridFile.deleteName.indexOf(".") == 8)
        {
            s = (new StringBuilder(String.valueOf(gridFile.deleteName.substring(0, 8)))).append(gridFile.deleteName.substring(9, 12)).toString();
            gridFile.cameraCommand.setFileName(s);
            gridFile.lastCommand = 2048;
            gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
        }
        return;
    }

    final GridFile gridFile;
}
