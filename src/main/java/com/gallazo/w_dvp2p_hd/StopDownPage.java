/*
 * Sets ListFile.destroyed to 1 as soon as it is created, then finishes without showing any layout.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class StopDownPage extends Activity
{

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Log.i("StopDownPage", "do heare");
        ListFile.destroyed = 1;
        finish();
    }
}
