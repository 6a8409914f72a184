package com.gallazo.w_dvp2p_hd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Applies updates to l's webcam list on the handler's thread, keyed by msg.what. Codes without a
 * case change nothing here.
 */
class ListMessageHandler extends Handler
{
	List1 l;
	ListMessageHandler(List1 l)
	{
		super();
		this.l=l;
	}

	@Override
	public void handleMessage(final Message msg)
	{
		switch(msg.what)
		{
		case 21:
		{
			WebcamInfo info=(WebcamInfo)msg.obj;
			// foundWebcams only grows. Every webcam is re-matched against all found entries by
			// remark, and each match gets state 1 and that entry's ip.
			l.foundWebcams.add(info);
			for(int i=0;i<l.webcams.size();i++)
			{
				for(int j=0;j<l.foundWebcams.size();j++)
				{
					if(l.webcams.get(i).remark.equals(l.foundWebcams.get(j).remark))
					{
						l.webcams.get(i).onlineState=1;
						l.webcams.get(i).ip=l.foundWebcams.get(j).getIp();
					}
				}
			}
			l.adapter.notifyDataSetChanged();
			break;
		}
		case 253:
			(new Thread(l.reloadRunnable)).start();
			break;
		case 24834:
			String snrmt=(String)msg.obj;
			for(int i=0;i<l.webcams.size();i++)
			{
				// Matches when the remark equals snrmt or first contains it at index 2.
				if(l.webcams.get(i).remark.equals(snrmt)||l.webcams.get(i).remark.indexOf(snrmt)==2)
				{
					l.webcams.get(i).onlineState=2;
				}
			}
			l.adapter.notifyDataSetChanged();
			break;
		case 24578:
			String snrmt1=(String)msg.obj;
			for(int i=0;i<l.webcams.size();i++)
			{
				if(l.webcams.get(i).remark.equals(snrmt1)||l.webcams.get(i).remark.indexOf(snrmt1)==2)
				{
					l.webcams.get(i).onlineState=3;
				}
			}
			l.adapter.notifyDataSetChanged();
			break;
		case 24579:
			// The search has ended: the stun loop is stopped, and any webcam still at state 0 is
			// set to 3.
			l.searching=false;
			l.pendingSearch=null;
			if(l.stunLoop!=null)
			{
				l.stunLoop.stop();
				l.stunLoop=null;
			}
			for(int i=0;i<l.webcams.size();i++)
			{
				if(l.webcams.get(i).onlineState==0)
				{
					l.webcams.get(i).onlineState=3;
				}
			}
			l.adapter.notifyDataSetChanged();
			break;
		case 24580:
			Log.i(List1.TAG, "ip address error , stun loop start from dns");
			if(l.stunLoop!=null)
			{
				for(int i=0;i<l.webcams.size();i++)
				{
					// Only webcams not at state 1 are queued for the stun loop. If there is no
					// loop, the search simply ends.
					if(l.webcams.get(i).onlineState!=1)
					{
						l.stunLoop.addSerial(l.webcams.get(i).remark);
					}
				}
				l.stunLoop.start(2);
			}
			else
			{
				l.searching=false;
			}
			break;
		case 37:
		{
			Log.i(List1.TAG, "Search over, stun loop start");
			if(l.stunLoop!=null)
			{
				for(int i=0;i<l.webcams.size();i++)
				{
					if(l.webcams.get(i).onlineState!=1)
					{
						l.stunLoop.addSerial(l.webcams.get(i).remark);
					}
				}
				l.stunLoop.start(1);
			}
			else
			{
				l.searching=false;
			}
			break;
		}
		
		case 238:
			(new Thread(l.reloadRunnable)).start();
			break;
		case 239:
			(new Thread(l.reloadRunnable)).start();
			break;
		case 240:
			l.commandCode=65298;
			(new Thread(l.sendRunnable)).start();
			l.configPending=false;
			break;
		case 249:
			l.configAcked=false;
			l.commandCode=192;
			break;
		case 248:
			l.responseCode=65298;
			l.configHelper.begin();
			l.configAcked=true;
			break;
		}
		// Every message, whether handled or not, is also passed on to super.
		super.handleMessage(msg);
	}
}
