/*
 * Dialog click listener whose onClick does nothing, so the click causes no action of its own.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;

class CancelClickListener
    implements android.content.DialogInterface.OnClickListener
{

    CancelClickListener(GridFile gridfile)
    {
        gridFile = gridfile;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }

    final GridFile gridFile;
}
