/*
 * Runs on the handler's thread: for `what` 1 it casts the message object to a Bitmap and shows it
 * in the activity's imageView. A failed cast or update is only printed, and other codes are
 * ignored.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class AboutHandler extends Handler
{

    AboutHandler(AboutActivity aboutactivity)
    {
        activity = aboutactivity;
    }

    public void handleMessage(Message message)
    {
        switch(message.what)
        {
        case 1:
            try
            {
                activity.imageView.setImageBitmap((Bitmap)message.obj);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        default:
            break;
        }
        super.handleMessage(message);
    }

    final AboutActivity activity;
}
