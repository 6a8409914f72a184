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
			l.mSearchDeviceList.add(info);
			for(int i=0;i<l.myWebcamList.size();i++)
			{
				for(int j=0;j<l.mSearchDeviceList.size();j++)
				{
					if(l.myWebcamList.get(i).remark.equals(l.mSearchDeviceList.get(j).remark))
					{
						l.myWebcamList.get(i).onlineState=1;
						l.myWebcamList.get(i).ip=l.mSearchDeviceList.get(j).getIp();
					}
				}
			}
			l.adapterWebcam.notifyDataSetChanged();
			break;
		}
		case 253:
			(new Thread(l.Refreshlist)).start();
			break;
		case 24834:
			String snrmt=(String)msg.obj;
			for(int i=0;i<l.myWebcamList.size();i++)
			{
				// Matches when the remark equals snrmt or first contains it at index 2.
				if(l.myWebcamList.get(i).remark.equals(snrmt)||l.myWebcamList.get(i).remark.indexOf(snrmt)==2)
				{
					l.myWebcamList.get(i).onlineState=2;
				}
			}
			l.adapterWebcam.notifyDataSetChanged();
			break;
		case 24578:
			String snrmt1=(String)msg.obj;
			for(int i=0;i<l.myWebcamList.size();i++)
			{
				if(l.myWebcamList.get(i).remark.equals(snrmt1)||l.myWebcamList.get(i).remark.indexOf(snrmt1)==2)
				{
					l.myWebcamList.get(i).onlineState=3;
				}
			}
			l.adapterWebcam.notifyDataSetChanged();
			break;
		case 24579:
			// The search has ended: the stun loop is stopped, and any webcam still at state 0 is
			// set to 3.
			l.bSearchClient=false;
			l.searchClient=null;
			if(l.helper!=null)
			{
				l.helper.stopFind();
				l.helper=null;
			}
			for(int i=0;i<l.myWebcamList.size();i++)
			{
				if(l.myWebcamList.get(i).onlineState==0)
				{
					l.myWebcamList.get(i).onlineState=3;
				}
			}
			l.adapterWebcam.notifyDataSetChanged();
			break;
		case 24580:
			Log.i(List1.logTag, "ip address error , stun loop start from dns");
			if(l.helper!=null)
			{
				for(int i=0;i<l.myWebcamList.size();i++)
				{
					// Only webcams not at state 1 are queued for the stun loop. If there is no
					// loop, the search simply ends.
					if(l.myWebcamList.get(i).onlineState!=1)
					{
						l.helper.addId(l.myWebcamList.get(i).remark);
					}
				}
				l.helper.startFind(2);
			}
			else
			{
				l.bSearchClient=false;
			}
			break;
		case 37:
		{
			Log.i(List1.logTag, "Search over, stun loop start");
			if(l.helper!=null)
			{
				for(int i=0;i<l.myWebcamList.size();i++)
				{
					if(l.myWebcamList.get(i).onlineState!=1)
					{
						l.helper.addId(l.myWebcamList.get(i).remark);
					}
				}
				l.helper.startFind(1);
			}
			else
			{
				l.bSearchClient=false;
			}
			break;
		}
		
		case 238:
			(new Thread(l.Refreshlist)).start();
			break;
		case 239:
			(new Thread(l.Refreshlist)).start();
			break;
		}
		// Every message, whether handled or not, is also passed on to super.
		super.handleMessage(msg);
	}
}
