/*
 * Paints a status overlay onto a SurfaceHolder from its own thread. Each pass locks a canvas,
 * wipes it to transparent and draws battery, connection and debug-rate items. It then draws either
 * a recording-time block (captureMode 1) or a picture-count block, and posts the canvas in finally
 * when one was obtained. It reads the view size set through setSize, flags on iconView.player and
 * static values on Socket_Player. surfaceReady gates each pass.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;

/**
 * Repaints the status overlay (battery, link, counters, remaining time or picture count) about
 * every 33 ms while iconView.rendering stays true.
 */
public class OverlayDrawThread extends Thread
{
	/**
	 * Source of the view size, the rendering and surfaceReady flags, resources and the player
	 * state shown.
	 */
	private IconView iconView;
	/**
	 * Provides the canvas each pass locks and posts.
	 */
	private SurfaceHolder surfaceHolder;
	public OverlayDrawThread(IconView iconView,SurfaceHolder surfaceHolder,Context context)
	{
		this.iconView=iconView;
		this.surfaceHolder=surfaceHolder;
	}
	
	/**
	 * Stores the surface size on iconView while holding the surfaceHolder monitor. run rebuilds
	 * viewRect from these values on every pass.
	 */
	public void setSize(int width,int height)
	{
		synchronized(surfaceHolder) 
		{
		    iconView.viewWidth = width;
		    iconView.viewHeight = height;
		}
	}
	public void run()
	{
		Canvas canvas=null;
		PorterDuffXfermode mode=new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
		Rect dstbb=new Rect(0,0,0,0);
		// One Paint is reused for every pass. Its xfermode is reset each pass, to CLEAR for wiping
		// and then to SRC for drawing.
		Paint paint=new Paint();
		
		long t=System.currentTimeMillis();
		while (iconView.rendering) 
		{
			
			// No canvas is locked until the surface reports ready.
			if(!iconView.surfaceReady)
				continue;
			
			try
			{
				// If lockCanvas returns null, the first draw throws, the inner catch absorbs it
				// and finally skips the unlock.
				canvas = surfaceHolder.lockCanvas();
				// Built fresh each pass, so a setSize call takes effect on the next frame.
				Rect viewRect=new Rect(0, 0, iconView.viewWidth, iconView.viewHeight);
				try
				{
					// Wipes the previous frame so every pixel starts transparent before this pass
					// draws.
					canvas.drawColor(0);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));  
					canvas.drawPaint(paint);
					
					// With SRC, later draws replace destination pixels instead of blending with
					// them.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); 
				    paint.setAntiAlias(true);
				    paint.setDither(true);

				    paint.setColor(Color.WHITE);
				    paint.setTextSize(25);
					
					// A batteryLevel above 100 selects the charging icon. Otherwise each 20-point
					// band picks a level, e.g. 65 gives battery_4 and 19 gives battery_1.
					int batteryId=R.drawable.battery_5;
					if(Socket_Player.batteryLevel>100)
						batteryId=R.drawable.battery_charging;
					else if(Socket_Player.batteryLevel>=80)
						batteryId=R.drawable.battery_5;
					else if(Socket_Player.batteryLevel>=60)
						batteryId=R.drawable.battery_4;
					else if(Socket_Player.batteryLevel>=40)
						batteryId=R.drawable.battery_3;
					else if(Socket_Player.batteryLevel>=20)
						batteryId=R.drawable.battery_2;
					else
						batteryId=R.drawable.battery_1;
					BitmapDrawable bd=((BitmapDrawable)iconView.getResources().getDrawable(batteryId));
					Bitmap bitmap=bd.getBitmap();
					
					int iconWidth=bitmap.getWidth();
					// The battery icon sits 20 px from the right and top edges. stackBottom is set to
					// its bottom plus 20 so a centered icon can stack below it.
					int left=viewRect.right-iconWidth-20;
					int top=20;
					
					Rect iconRect= new Rect(left, top,left+iconWidth,top+bitmap.getHeight());
					// stackBottom is the battery icon's bottom plus 20, e.g. a 40 px icon gives
					// bottom 60 and stackBottom 80.
					int stackBottom=iconRect.bottom+top;
					canvas.drawBitmap(bitmap, null, iconRect, paint);
					
					bd=((BitmapDrawable)iconView.getResources().getDrawable(R.drawable.online));
					bitmap=bd.getBitmap();
					
					// The battery icon's width also sets this position. For a 1280 px wide view
					// and a 50 px battery icon, left = 1280-40-50-30-150 = 1010, and the icon
					// fills a fixed 40x40 box from y 20 to 60.
					left=viewRect.right-40-iconWidth-30-150;

					iconRect= new Rect(left, 20,left+40,60);
					// The online icon is drawn only for connectionType 2, but its box still sets
					// where the user text starts.
					if(iconView.player.connectionType==2)
						canvas.drawBitmap(bitmap, null, iconRect, paint);
					
					// With netLinkMode 1, the dualconnect icon is centered 20 px below
					// stackBottom, and stackBottom moves down to its bottom plus 20.
					if(iconView.player.netLinkMode==1)
					{
						bd=((BitmapDrawable)iconView.getResources().getDrawable(R.drawable.dualconnect));
						bitmap=bd.getBitmap();
						
						iconWidth=bitmap.getWidth();
						// For a 1280 px view and a 64 px icon, cell_left = 0+640-32 = 608.
						int cell_left=viewRect.left+viewRect.width()/2-iconWidth/2;
						int cell_top=stackBottom+20;
						
						iconRect= new Rect(cell_left, cell_top,cell_left+iconWidth,cell_top+bitmap.getHeight());
						stackBottom=iconRect.bottom+20;
						canvas.drawBitmap(bitmap, null, iconRect, paint);
						

					}
					
					// Left margin for the debug lines near the bottom-left corner.
					int cell_left=viewRect.left+30;

					if(iconView.player.connectionType==2)
					{
						// stunClient.state 23 shows "Relay" and 7 shows "P2P". Other states show
						// no mode label, only the curuser text at x left+50, baseline 55.
						if(iconView.player.videoView.stunClient.state==23)
							canvas.drawText("Relay", viewRect.left+(viewRect.right-viewRect.left)/2-20, 40, paint);
						
						if(iconView.player.videoView.stunClient.state==7)
							canvas.drawText("P2P", viewRect.left+(viewRect.right-viewRect.left)/2-20, 40, paint);
						
						canvas.drawText(":"+iconView.player.videoView.stunClient.curuser, left+40+10, 55, paint);
					}
					else if(iconView.player.connectionType==1)
					{
						canvas.drawText("LAN", viewRect.left+(viewRect.right-viewRect.left)/2-20, 40, paint);
					}

					// Rx sits 60 px above the bottom and Dec 90 px above it. Rx comes from
					// receiveRate for type 1 and from stunClient.videoRate for type 2. Other types
					// get no Rx line.
					if(iconView.player.debugMode)
					{
						if(iconView.player.connectionType==1)
							canvas.drawText("Rx:"+iconView.player.videoView.receiveRate, cell_left, viewRect.bottom-60, paint);
						else if(iconView.player.connectionType==2)
							canvas.drawText("Rx:"+iconView.player.videoView.stunClient.videoRate, cell_left, viewRect.bottom-60, paint);
						canvas.drawText("Dec:"+iconView.player.videoView.hwDecodeRate, cell_left, viewRect.bottom-90, paint);
					}
					
					if(iconView.player.captureMode==1)
					{
						String remain="";
						
						// There is no hour part below 3600 seconds. For example, 3725 gives
						// "01:02:05" and 125 gives "02:05".
						int seconds=Socket_Player.secondsRemaining;
						if(seconds>=3600)
						{
							int hours=seconds/3600;
							if(hours>=10)
								remain+=hours+":";
							else
								remain+="0"+hours+":";
							seconds-=hours*3600;
						}

						// Minutes always take two digits, and "00:" is written under a minute, so
						// 59 seconds gives "00:59".
						if(seconds>=60)
						{
							int min=seconds/60;
							if(min>=10)
								remain+=min+":";
							else
								remain+="0"+min+":";
							seconds-=min*60;
						}
						else
						{
							remain+="00:";
						}

						if(seconds>0)
						{
							if(seconds>=10)
								remain+=seconds;
							else
								remain+="0"+seconds;
						}
						
						// When no seconds remain after hours and minutes, " 0 " takes the place of
						// the seconds, so 120 gives "02: 0 " and 0 gives "00: 0 ".
						if(seconds==0)
							remain+=" 0 ";
						
						int drawableId=R.drawable.video_remain;
						bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableId));
						bitmap=bd.getBitmap();
						iconWidth=bitmap.getWidth();

						// The icon sits at (30,10), and the time text starts at its right edge on
						// baseline 40.
						int remainLeft=viewRect.left+30;
						int remainTop=10;

						Rect remainRect= new Rect(remainLeft, remainTop,remainLeft+iconWidth,remainTop+bitmap.getHeight());
						canvas.drawBitmap(bitmap, null, remainRect, paint);
						
						canvas.drawText(remain, remainLeft+iconWidth, 40, paint);
						// For connectionType 3, timeoutSeconds of 300, 600 or 1800 shows 5, 10 or
						// 30 with the minute unit. Above 60000 it shows no number with the always
						// unit. Any other value shows "30" with the second unit.
						if(iconView.player.connectionType==3)
						{

							String maxTime="";
							String unit=iconView.getResources().getString(R.string.tip_timeunitsec);
							if(Socket_Player.timeoutSeconds==5*60)
							{
								maxTime="5";
								unit=iconView.getResources().getString(R.string.tip_timeunitmin);
							}
							else if(Socket_Player.timeoutSeconds==10*60)
							{
								maxTime="10";
								unit=iconView.getResources().getString(R.string.tip_timeunitmin);
							}
							else if(Socket_Player.timeoutSeconds==30*60)
							{
								maxTime="30";
								unit=iconView.getResources().getString(R.string.tip_timeunitmin);
							}
							else if(Socket_Player.timeoutSeconds>1000*60)
							{
								maxTime="";
								unit=iconView.getResources().getString(R.string.tip_timeunitalways);
							}
							else
							{
								maxTime="30";
								unit=iconView.getResources().getString(R.string.tip_timeunitsec);
							}
							int textBaseline=viewRect.bottom-30;
							canvas.drawText( maxTime,  remainLeft, textBaseline, paint);

							Rect bound=new Rect();
							// Measures maxTime at the paint's current size so the unit starts 5 px
							// after the number. An empty maxTime gives width 0.
							paint.getTextBounds(maxTime, 0, maxTime.length(), bound);

							canvas.drawText( unit,  remainLeft+bound.width()+5, textBaseline, paint);
						}



						// Later checks overwrite earlier ones, so sdCardFull beats
						// sdCardUnavailable, which beats recordingStatus. Zero means no status
						// icon.
						int drawableIdStatus=0;
						if(iconView.player.recordingStatus)
							drawableIdStatus=R.drawable.rec;
						if(iconView.player.sdCardUnavailable)
							drawableIdStatus=R.drawable.nosd;
						if(iconView.player.sdCardFull)
							drawableIdStatus=R.drawable.cardfull;
						
						if(drawableIdStatus!=0)
						{
							bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableIdStatus));
							bitmap=bd.getBitmap();
							int statusLeft=viewRect.right-20-bitmap.getWidth();
							
							// statusTop is 20 plus the icon's height, so a 40 px icon spans y 60
							// to 100.
							int statusTop=20+bitmap.getHeight();

							Rect statusRect= new Rect(statusLeft, statusTop,statusLeft+bitmap.getWidth(),statusTop+bitmap.getHeight());

							// blink the status icon
							long now=System.currentTimeMillis();
							// Drawn only when the millisecond remainder exceeds 500, so the icon
							// shows for the second half of each second and is absent for the
							// first.
							if(now%1000>500)
							{
								canvas.drawBitmap(bitmap, null, statusRect, paint);
							}
						}

					}
					else
					{
						// Picture mode: the pic_remain icon at (30,10), followed by the picture
						// count.
						int drawableId=R.drawable.pic_remain;
						bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableId));
						bitmap=bd.getBitmap();
						iconWidth=bitmap.getWidth();

						int remainLeft=viewRect.left+30;
						int remainTop=10;

						Rect remainRect= new Rect(remainLeft, remainTop,remainLeft+iconWidth,remainTop+bitmap.getHeight());
						canvas.drawBitmap(bitmap, null, remainRect, paint);
						

						String remain="";
						
						int pictures=Socket_Player.pictureCount;
						
						// A count of zero or below shows " 0 ".
						if(pictures>0)
						{
							remain+=pictures;
						}
						else
							remain+=" 0 ";
						
						canvas.drawText(remain, remainLeft+iconWidth, 40, paint);
						
						int drawableIdStatus=0;
						if(iconView.player.recordingStatus)
							drawableIdStatus=R.drawable.rec;
						if(iconView.player.sdCardUnavailable)
							drawableIdStatus=R.drawable.nosd;
						if(iconView.player.sdCardFull)
							drawableIdStatus=R.drawable.cardfull;
						// In this mode, snapping overrides every other status icon.
						if(iconView.player.snapping)
							drawableIdStatus=R.drawable.snapshot;
						
						if(drawableIdStatus!=0)
						{

							bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableIdStatus));
							bitmap=bd.getBitmap();

							
							int statusLeft=viewRect.right-20-bitmap.getWidth();
							
							// Sits lower than in capture mode: a 40 px icon gives statusTop 40+80
							// = 120, spanning y 120 to 160.
							int statusTop=40+bitmap.getHeight()*2;

							Rect statusRect= new Rect(statusLeft, statusTop,statusLeft+bitmap.getWidth(),statusTop+bitmap.getHeight());

							// blink the status icon
							long now=System.currentTimeMillis();
							if(now%1000>500)
							{
								canvas.drawBitmap(bitmap, null, statusRect, paint);
							}
						}
						else
						{

							// Falls back to burst_1 when burstCount is not 1, 3 or 10. This icon
							// appears only when no status icon is shown.
							drawableId=R.drawable.burst_1;
							
					        if ( iconView.player.burstCount == 1 )
					        {
								drawableId=R.drawable.burst_1;
					        }
					        else if ( iconView.player.burstCount == 3 )
					        {
								drawableId=R.drawable.burst_3;
					        }
					        else if ( iconView.player.burstCount == 10 )
					        {
								drawableId=R.drawable.burst_10;
					        }

							bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableId));
							bitmap=bd.getBitmap();
							iconWidth=bitmap.getWidth();
							// Anchored bottom-right: 20 px from the right edge, with its bottom 30
							// px above the view's bottom.
							int burstLeft=viewRect.right-iconWidth-20;
							int burstTop=viewRect.bottom-bitmap.getHeight()-30;

							Rect burstRect= new Rect(burstLeft, burstTop,burstLeft+iconWidth,viewRect.bottom-30);
							canvas.drawBitmap(bitmap, null, burstRect, paint);
						}
					}
					// Paces passes at about 30 per second. The canvas stays locked during the
					// sleep and is posted afterwards in finally.
					Thread.sleep(33);
				}catch(Exception e){}
			}
			finally
			{
				// Only a canvas that was actually locked is posted. Posting it displays this
				// pass's frame.
				if (canvas != null)
				{
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
