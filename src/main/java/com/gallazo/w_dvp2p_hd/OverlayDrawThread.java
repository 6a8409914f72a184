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
	private IconView iconView;
	private SurfaceHolder surfaceHolder;
	public OverlayDrawThread(IconView iconView,SurfaceHolder surfaceHolder,Context context)
	{
		this.iconView=iconView;
		this.surfaceHolder=surfaceHolder;
	}
	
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
		Canvas c1=null;
		PorterDuffXfermode mode=new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
		Rect dstbb=new Rect(0,0,0,0);
		Paint p1=new Paint();
		
		long t=System.currentTimeMillis();
		while (iconView.rendering) 
		{
			
			// Draws nothing until surfaceReady is set.
			if(!iconView.surfaceReady)
				continue;
			
			try
			{
				// A null canvas makes the first draw throw into the empty catch, and the finally
				// then skips unlockCanvasAndPost.
				c1 = surfaceHolder.lockCanvas();
				Rect r=new Rect(0, 0, iconView.viewWidth, iconView.viewHeight);
				try
				{
					// CLEAR wipes every pixel to transparent. SRC then makes each icon replace the
					// pixels under it.
					c1.drawColor(0);
					p1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));  
					c1.drawPaint(p1);
					
					p1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); 
				    p1.setAntiAlias(true);
				    p1.setDither(true);

				    p1.setColor(Color.WHITE);
				    p1.setTextSize(25);
					
					int batteryId=R.drawable.battery_5;
					// A level above 100 shows the charging icon. Otherwise 20-point bands choose
					// battery_5 down to battery_1, so 65 gives battery_4.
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
					Bitmap b=bd.getBitmap();
					
					int w=b.getWidth();
					// The battery icon sits 20 px from the right and top edges. h is set to its
					// bottom plus 20 so a centered icon can stack below it.
					int left=r.right-w-20;
					int top=20;
					
					Rect r1= new Rect(left, top,left+w,top+b.getHeight());
					int h=r1.bottom+top;
					c1.drawBitmap(b, null, r1, p1);
					
					bd=((BitmapDrawable)iconView.getResources().getDrawable(R.drawable.online));
					b=bd.getBitmap();
					
					// The online box is 40×40, left of the battery. With an 800 px view and a 60
					// px battery, left = 800-40-60-30-150 = 520.
					left=r.right-40-w-30-150;

					r1= new Rect(left, 20,left+40,60);
					if(iconView.player.connectionType==2)
						c1.drawBitmap(b, null, r1, p1);
					
					if(iconView.player.netLinkMode==1)
					{
						bd=((BitmapDrawable)iconView.getResources().getDrawable(R.drawable.dualconnect));
						b=bd.getBitmap();
						
						w=b.getWidth();
						// Centers the icon horizontally in the view.
						int cell_left=r.left+r.width()/2-w/2;
						int cell_top=h+20;
						
						r1= new Rect(cell_left, cell_top,cell_left+w,cell_top+b.getHeight());
						h=r1.bottom+20;
						c1.drawBitmap(b, null, r1, p1);
						

					}
					
					int cell_left=r.left+30;

					if(iconView.player.connectionType==2)
					{
						if(iconView.player.videoView.stunClient.state==23)
							c1.drawText("Relay", r.left+(r.right-r.left)/2-20, 40, p1);
						
						if(iconView.player.videoView.stunClient.state==7)
							c1.drawText("P2P", r.left+(r.right-r.left)/2-20, 40, p1);
						
						// Places the link status text 10 px to the right of the online box,
						// reusing left from above.
						c1.drawText(":"+iconView.player.videoView.stunClient.curuser, left+40+10, 55, p1);
					}
					else if(iconView.player.connectionType==1)
					{
						c1.drawText("LAN", r.left+(r.right-r.left)/2-20, 40, p1);
					}

					if(iconView.player.secondaryMode)
					{
						if(iconView.player.connectionType==1)
							c1.drawText("Rx:"+iconView.player.videoView.receiveRate, cell_left, r.bottom-60, p1);
						else if(iconView.player.connectionType==2)
							c1.drawText("Rx:"+iconView.player.videoView.stunClient.videoRate, cell_left, r.bottom-60, p1);
						// The counters are placed upward from the bottom edge: Rx at 60 px, Dec at
						// 90 px.
						c1.drawText("Dec:"+iconView.player.videoView.hwDecodeRate, cell_left, r.bottom-90, p1);
					}
					
					if(iconView.player.captureMode==1)
					{
						String remain="";
						
						// There is no hour part below 3600 seconds. For example, 3725 gives
						// "01:02:05" and 125 gives "02:05".
						int seconds=Socket_Player.secondsRemaining;
						if(seconds>=3600)
						{
							int h1=seconds/3600;
							if(h1>=10)
								remain+=h1+":";
							else
								remain+="0"+h1+":";
							seconds-=h1*3600;
						}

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
						
						// When no seconds are left, the string ends with " 0 " instead of two
						// digits.
						if(seconds==0)
							remain+=" 0 ";
						
						int drawableId=R.drawable.video_remain;
						bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableId));
						b=bd.getBitmap();
						w=b.getWidth();

						int left1=r.left+30;
						int top1=10;

						Rect r2= new Rect(left1, top1,left1+w,top1+b.getHeight());
						c1.drawBitmap(b, null, r2, p1);
						
						c1.drawText(remain, left1+w, 40, p1);
						if(iconView.player.connectionType==3)
						{

							String maxTime="";
							String unit=iconView.getResources().getString(R.string.tip_timeunitsec);
							// Exactly 300, 600 or 1800 is shown in minutes. Above 60000 it shows
							// the "always" unit with no number. Any other value shows "30"
							// seconds.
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
							int top2=r.bottom-30;
							c1.drawText( maxTime,  left1, top2, p1);

							Rect bound=new Rect();
							p1.getTextBounds(maxTime, 0, maxTime.length(), bound);

							c1.drawText( unit,  left1+bound.width()+5, top2, p1);
						}



						int drawableIdStatus=0;
						// Later checks overwrite earlier ones, so sdCardFull wins over
						// sdCardUnavailable, which wins over recordingStatus.
						if(iconView.player.recordingStatus)
							drawableIdStatus=R.drawable.rec;
						if(iconView.player.sdCardUnavailable)
							drawableIdStatus=R.drawable.nosd;
						if(iconView.player.sdCardFull)
							drawableIdStatus=R.drawable.cardfull;
						
						if(drawableIdStatus!=0)
						{
							bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableIdStatus));
							b=bd.getBitmap();
							int left3=r.right-20-b.getWidth();
							
							int top3=20+b.getHeight();

							Rect r3= new Rect(left3, top3,left3+b.getWidth(),top3+b.getHeight());

							// blink the status icon
							long now=System.currentTimeMillis();
							// The icon is drawn only in the second half of each wall-clock second,
							// so it blinks at 1 Hz.
							if(now%1000>500)
							{
								c1.drawBitmap(b, null, r3, p1);
							}
						}

					}
					else
					{
						int drawableId=R.drawable.pic_remain;
						bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableId));
						b=bd.getBitmap();
						w=b.getWidth();

						int left1=r.left+30;
						int top1=10;

						Rect r2= new Rect(left1, top1,left1+w,top1+b.getHeight());
						c1.drawBitmap(b, null, r2, p1);
						

						String remain="";
						
						int seconds=Socket_Player.pictureCount;
						
						if(seconds>0)
						{
							remain+=seconds;
						}
						else
							remain+=" 0 ";
						
						c1.drawText(remain, left1+w, 40, p1);
						
						int drawableIdStatus=0;
						if(iconView.player.recordingStatus)
							drawableIdStatus=R.drawable.rec;
						if(iconView.player.sdCardUnavailable)
							drawableIdStatus=R.drawable.nosd;
						if(iconView.player.sdCardFull)
							drawableIdStatus=R.drawable.cardfull;
						if(iconView.player.snapping)
							drawableIdStatus=R.drawable.snapshot;
						
						if(drawableIdStatus!=0)
						{

							bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableIdStatus));
							b=bd.getBitmap();

							
							int left3=r.right-20-b.getWidth();
							
							int top3=40+b.getHeight()*2;

							Rect r3= new Rect(left3, top3,left3+b.getWidth(),top3+b.getHeight());

							// blink the status icon
							long now=System.currentTimeMillis();
							if(now%1000>500)
							{
								c1.drawBitmap(b, null, r3, p1);
							}
						}
						else
						{

							// Falls back to burst_1 when snapQuality is not 1, 3 or 10. This icon
							// appears only when no status icon is shown.
							drawableId=R.drawable.burst_1;
							
					        if ( iconView.player.snapQuality == 1 )
					        {
								drawableId=R.drawable.burst_1;
					        }
					        else if ( iconView.player.snapQuality == 3 )
					        {
								drawableId=R.drawable.burst_3;
					        }
					        else if ( iconView.player.snapQuality == 10 )
					        {
								drawableId=R.drawable.burst_10;
					        }

							bd=((BitmapDrawable)iconView.getResources().getDrawable(drawableId));
							b=bd.getBitmap();
							w=b.getWidth();
							int left2=r.right-w-20;
							int top2=r.bottom-b.getHeight()-30;

							Rect r2_= new Rect(left2, top2,left2+w,r.bottom-30);
							c1.drawBitmap(b, null, r2_, p1);
						}
					}
					// The pause gives about 30 frames per second and happens before the finally
					// posts the canvas.
					Thread.sleep(33);
				}catch(Exception e){}
			}
			finally
			{
				// Posting in finally makes sure a locked canvas is released even after a drawing
				// exception.
				if (c1 != null)
				{
					surfaceHolder.unlockCanvasAndPost(c1);
				}
			}
		}
	}
}
