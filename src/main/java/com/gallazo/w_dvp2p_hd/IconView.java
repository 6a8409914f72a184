package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that tracks whether its surface exists and owns one OverlayDrawThread. The draw
 * thread is started by startRender() and stopped by stopRender() or when the surface is destroyed.
 */
public class IconView extends SurfaceView implements SurfaceHolder.Callback
{

    // fields ///////////////////////////////////////////////
    public static boolean isRunning = false;
    public Socket_Player player;
    public Handler handler;
    int viewWidth;
    int viewHeight;
    public volatile boolean surfaceReady;
    public int scale;
    public float offsetX;
    public float offsetY;
    public float zoom;
    private final String tag = "IconView:";
    private Context context;
    private SurfaceHolder holder;
    private Paint overlayPaint;
    private int overlayTextColor;
    private int overlayBackgroundColor;
    private int overlayPosition;
    private int displayMode;
    private OverlayDrawThread renderThread = null;
    private boolean paused = false;
    volatile boolean rendering = false;

    // constructors ///////////////////////////////////////////
    public IconView(Context context)
    {
        super(context);
        initView(context);
        surfaceReady = false;
        // These defaults are repeated in every constructor and must be kept in step.
        this.scale = 2;
        this.offsetX = 0;
        this.offsetY = 0;
        this.zoom = 0;
    }// end of constructor

    public IconView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
        surfaceReady = false;
        this.scale = 2;
        this.offsetX = 0;
        this.offsetY = 0;
        this.zoom = 0;
    }// end of constructor

    public IconView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
        surfaceReady = false;
        this.scale = 2;
        this.offsetX = 0;
        this.offsetY = 0;
        this.zoom = 0;
    }// end of constructor

    private void initView(Context context)
    {

        this.holder = getHolder();
        this.context = context;
        holder.addCallback(this);
        setFocusable(true);

        this.overlayPaint = new Paint();
        this.overlayPaint.setTextAlign(Paint.Align.LEFT);
        this.overlayPaint.setTextSize(12);
        this.overlayPaint.setTypeface(Typeface.DEFAULT);
        this.overlayTextColor = Color.WHITE;
        this.overlayBackgroundColor = Color.BLACK;
        this.overlayPosition = 6;
        this.displayMode = 4;

        // Before layout, getWidth() and getHeight() return 0, so both fields start at 0.
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

    }// end of initView

    /**
     * Starts the Rendering thread if it is not already started.
     */
    public void startRender()
    {

        // At most one draw thread exists. The flag is set before start() so it is already true
        // when the thread runs.
        if (renderThread == null)
        {
            rendering = true;
            renderThread = new OverlayDrawThread(this, holder, context);
            renderThread.start();
        }
    }

    /**
     * Stops the Rendering thread.
     */
    public void stopRender()
    {
        // Clears the flag, then waits for the thread to end, retrying the join on interrupt. The
        // call blocks until OverlayDrawThread returns on its own.
        rendering = false;

        boolean retry = true;
        while (retry)
        {
            try
            {
                if (renderThread != null)
                {

                    renderThread.join();
                }
                retry = false;
            }
            catch (InterruptedException e)
            {
            }
        }
        renderThread = null;
    }

    public void resumeRender()
    {
        // This checks the flag, not the thread reference. After stopRender() both are cleared, so
        // a new thread is started.
        if (!rendering)
        {
            startRender();
        }
    }

    /**
     * Sets the mode in which the video is displayed in this View.
     *
     * @param mode the mode with which the video is to be displayed.
     */
    public void setDisplayMode(int mode)
    {
        this.displayMode = mode;
    }

    /**
     * Sets the background color of the Overlay. The default color is
     * {@code Color.BLACK}
     *
     * @param color overlay background color.
     */
    public void setOverlayBackgroundColor(int color)
    {
        this.overlayBackgroundColor = color;
    }

    /**
     * Sets the Overlay's Painter.
     *
     * @param paint overlay paint.
     */
    public void setOverlayPaint(Paint paint)
    {
        this.overlayPaint = paint;
    }

    /**
     * Set position of overlay.
     */
    public void setOverlayPosition(int position)
    {
        this.overlayPosition = position;
    }

    /**
     * Sets the color of Overlay Text. The default color is {@code Color.WHITE}
     *
     * @param color overlay text color.
     */
    public void setOverlayTextColor(int color)
    {
        this.overlayTextColor = color;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

        // pass the new size to the render thread
        if (renderThread != null)
        {
            // A size change is forwarded only if a thread exists. A thread started later does not
            // get the size from here.
            renderThread.setSize(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Stopping here means the draw thread has ended before the surface is released. No drawing
        // may touch the surface after this callback returns.
        surfaceReady = false;
        stopRender();
    }

}
