package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ItemDeleteListener
    implements android.content.DialogInterface.OnClickListener
{

    ItemDeleteListener(GridFile gridfile)
    {
        file = gridfile;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        String s;
        if(file.deleteName.length() == 12 && file.deleteName.indexOf(".") == 8)
        {
            s = (new StringBuilder(String.valueOf(file.deleteName.substring(0, 8)))).append(file.deleteName.substring(9, 12)).toString();
            file.cameraCommand.setFileName(s);
            file.lastCommand = 2048;
            file.cameraCommand.sendCommand(file.lastCommand);
        }
        return;
    }

    final GridFile file;
}
