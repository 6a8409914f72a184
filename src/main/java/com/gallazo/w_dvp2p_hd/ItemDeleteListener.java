/*
 * Confirmation handler for GridFile's delete. When deleteName is an 8.3 name, it drops the dot and
 * sends command 2048 through gridFile.cameraCommand.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class ItemDeleteListener
    implements android.content.DialogInterface.OnClickListener
{

    ItemDeleteListener(GridFile gridfile)
    {
        gridFile = gridfile;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Any name not 12 characters long with a dot at index 8 is ignored without a message.
        if(gridFile.deleteName.length() == 12 && gridFile.deleteName.indexOf(".") == 8)
        {
            gridFile.cameraCommand.setFileName(gridFile.deleteName.substring(0, 8) + gridFile.deleteName.substring(9, 12));
            gridFile.lastCommand = 2048;
            gridFile.cameraCommand.sendCommand(gridFile.lastCommand);
        }
    }

    final GridFile gridFile;
}
