/*
 * Draws video frames from the view's videoQueue onto the SurfaceView in a loop that runs while
 * overlayRunning is set, drawing only while surfaceReady is true. Each pass locks the canvas and,
 * under the holder lock, decodes the head frame into a bitmap and publishes its timestamp as
 * videoTimestamp for the audio player. It then places the bitmap with getDisplayRect, optionally
 * stamps an fps label and removes the frame. setSize takes the same holder lock, so the surface
 * size never changes mid-frame.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.ByteArrayInputStream;

public class OverlayRenderThread extends Thread {
    /**
     * Cached fps label image, rebuilt once per elapsed second; it stays null until the first
     * second has passed, so no label appears before then.
     */
    private Bitmap fpsBitmap;
    private int frameCount;
    private long fpsStartTime;
    private SurfaceHolder holder;
    StreamView view;

    OverlayRenderThread(StreamView view, SurfaceHolder holder) {
        this.view = view;
        this.holder = holder;
    }

    /**
     * Mode 1 centres the bitmap unscaled, mode 4 scales it to fit with its aspect ratio kept and
     * centres it, and mode 8 stretches it over the surface; any other mode returns null. Mode 4
     * example, a 640x480 frame on a 1920x1080 surface: scale 1.333 gives a height of about 1440,
     * which exceeds 1080. The size therefore becomes 1440x1080, and the rect is (240, 0, 1680,
     * 1080).
     */
    private Rect getDisplayRect(int width, int height) {
        Rect rect = null;
        int bitmapWidth = width;
        int bitmapHeight = height;
        if (this.view.displayMode == 1) {
            int x = (this.view.surfaceWidth / 2) - (bitmapWidth / 2);
            int y = (this.view.surfaceHeight / 2) - (bitmapHeight / 2);
            rect = new Rect(x, y, x + bitmapWidth, y + bitmapHeight);
        } else if (this.view.displayMode == 4) {
            float scale = (float) bitmapWidth / bitmapHeight;
            int scaleWidth = this.view.surfaceWidth;
            int scaleHeight = (int) (this.view.surfaceWidth / scale);
            if (scaleHeight > this.view.surfaceHeight) {
                scaleHeight = this.view.surfaceHeight;
                scaleWidth = (int) (this.view.surfaceHeight * scale);
            }
            int x2 = (this.view.surfaceWidth / 2) - (scaleWidth / 2);
            int y2 = (this.view.surfaceHeight / 2) - (scaleHeight / 2);
            rect = new Rect(x2, y2, scaleWidth + x2, scaleHeight + y2);
        } else if (this.view.displayMode == 8) {
            rect = new Rect(0, 0, this.view.surfaceWidth, this.view.surfaceHeight);
        }
        return rect;
    }

    public void setSize(int width, int height) {
        synchronized (this.holder) {
            this.view.surfaceWidth = width;
            this.view.surfaceHeight = height;
        }
    }

    @Override
    public void run() {
        Canvas c = null;
        this.fpsStartTime = System.currentTimeMillis();
        PorterDuffXfermode setMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
        Paint paint = new Paint();
        Bitmap bmp = null;
        while (this.view.overlayRunning) {
            if (this.view.surfaceReady) {
                try {
                    // The canvas is locked before the holder lock is taken, and it is posted in
                    // finally whenever lockCanvas returned one, even after a drawing exception.
                    c = this.holder.lockCanvas();
                    synchronized (this.holder) {
                        try {
                            // With an empty queue the else branch reuses bmp from an earlier pass;
                            // bmp is null until a frame has decoded, so those early passes throw
                            // and post a canvas with nothing drawn.
                            if (this.view.videoQueue.peekLength() > 0) {
                                this.view.videoTimestamp = this.view.videoQueue.peekTimestamp();
                                bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(this.view.videoQueue.peekFrame().data));
                                // A frame that cannot be decoded is dropped here; drawing the null
                                // bitmap then throws, which is caught.
                                if (bmp == null) {
                                    this.view.videoQueue.removeFirst();
                                }
                                Rect video_dst = getDisplayRect(bmp.getWidth(), bmp.getHeight());
                                // Opaque black clears the letterbox areas.
                                c.drawColor(Color.BLACK);
                                c.drawBitmap(bmp, null, video_dst, paint);
                                if (this.view.showFps) {
                                    paint.setXfermode(setMode);
                                    if (this.fpsBitmap != null) {
                                        // Bit 1 of overlayPosition picks the top edge over the
                                        // bottom and bit 8 picks the left edge over the right;
                                        // position 9 puts the label top-left, and 0 puts it
                                        // bottom-right.
                                        int top = (this.view.overlayPosition & 1) == 1 ? video_dst.top : video_dst.bottom - this.fpsBitmap.getHeight();
                                        int left = (this.view.overlayPosition & 8) == 8 ? video_dst.left : video_dst.right - this.fpsBitmap.getWidth();
                                        c.drawBitmap(this.fpsBitmap, left, top, null);
                                    }
                                    paint.setXfermode(null);
                                    this.frameCount++;
                                    // Frames are counted over windows of at least 1000 ms: 25
                                    // frames counted by the time 1004 ms have passed give the
                                    // label "25fps" and restart the count.
                                    if (System.currentTimeMillis() - this.fpsStartTime >= 1000) {
                                        String string = this.frameCount + "fps";
                                        this.frameCount = 0;
                                        this.fpsStartTime = System.currentTimeMillis();
                                        this.fpsBitmap = drawTextBitmap(this.view.overlayPaint, string);
                                    }
                                }
                                // A decoded head frame is removed only after it was drawn without an
                                // exception.
                                this.view.videoQueue.removeFirst();
                            } else {
                                // no new frame: redraw the last one
                                Rect video_dst2 = getDisplayRect(bmp.getWidth(), bmp.getHeight());
                                c.drawColor(Color.BLACK);
                                c.drawBitmap(bmp, null, video_dst2, paint);
                            }
                        } catch (Exception e) {
                            // an undecodable frame was dropped above; one that fails to draw is tried again
                        }
                    }
                } finally {
                    if (c != null) {
                        this.holder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    /**
     * Renders str into a bitmap sized to its text bounds plus 2 pixels each way and filled with
     * overlayBackgroundColor, so a label measuring 40x12 gives a 42x14 bitmap. It changes the
     * color of the shared overlay paint and leaves it at overlayTextColor.
     */
    private Bitmap drawTextBitmap(Paint textPaint, String str) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(str, 0, str.length(), bounds);
        int width = bounds.width() + 2;
        int height = bounds.height() + 2;
        Bitmap blankBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blankBitmap);
        textPaint.setColor(this.view.overlayBackgroundColor);
        canvas.drawRect(0.0f, 0.0f, width, height, textPaint);
        textPaint.setColor(this.view.overlayTextColor);
        // Shifting x by -bounds.left + 1 puts the text's left edge one pixel in. The y baseline
        // centres the span between ascent and descent on the bitmap's middle, plus one pixel.
        canvas.drawText(str, (-bounds.left) + 1, ((height / 2) - ((textPaint.ascent() + textPaint.descent()) / 2.0f)) + 1.0f, textPaint);
        return blankBitmap;
    }
}
