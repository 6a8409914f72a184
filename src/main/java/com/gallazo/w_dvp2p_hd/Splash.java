/*
 * Draws a static splash screen. On each surface size change it decodes the splash_480x800
 * drawable, stretches it over the whole surface and writes the version string near the lower left.
 * surfaceCreated draws nothing, so the first image appears on surfaceChanged. setVersion must be
 * called before then, because the text is read only at draw time.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;

public class Splash extends SurfaceView
    implements SurfaceHolder.Callback
{

    public Splash(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        holder = null;
        viewWidth = 1;
        viewHeight = 1;
        mVersion = "";
        mContext = context;
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Decodes the raw resource and closes the stream even when decoding throws; a close error is
     * ignored. decodeStream returns null for data it cannot decode.
     */
    public static Bitmap loadBitmap(Context context, int resId)
    {
        InputStream inputstream = context.getResources().openRawResource(resId);
        Bitmap bitmap;
        try
        {
            bitmap = BitmapFactory.decodeStream(inputstream);
        }
        finally
        {
            try
            {
                inputstream.close();
            }
            catch(IOException ioexception) { }
        }
        return bitmap;
    }

    public void setVersion(String version)
    {
        mVersion = version;
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
        TextPaint textpaint = new TextPaint();
        textpaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textpaint.setTextSize(20F);
        textpaint.setAntiAlias(true);
        textpaint.setARGB(200, 255, 255, 255);
        // The bitmap is decoded again on every size change and is not kept between calls.
        Bitmap bitmap1 = loadBitmap(mContext, R.drawable.splash_480x800);
        Rect rect = new Rect(0, 0, viewWidth, viewHeight);
        // lockCanvas returns null when the surface cannot be drawn on, and the frame is then
        // skipped.
        Canvas canvas = holder.lockCanvas(null);
        if(canvas != null)
        {
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap1, null, rect, paint);
            // The text baseline sits 20 px from the left and 30 px above the bottom, e.g. y = 770
            // on an 800-pixel-high surface.
            canvas.drawText(mVersion, 20F, viewHeight - 30, textpaint);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
    }

    private String mVersion;
    private SurfaceHolder holder;
    private int viewWidth;
    private int viewHeight;
    private Context mContext;
}
