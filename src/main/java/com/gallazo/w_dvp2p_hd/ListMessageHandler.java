/*
 * Background searches report device discovery and online status to List1 by posting messages here.
 * Each status case writes onlineState or ip on entries of list.myWebcamList, then calls
 * notifyDataSetChanged so the adapter redraws. Two codes queue the webcams not yet at state 1 on
 * stunClient and start a search, and three others launch Refreshlist. The onlineState values
 * written are 1 for a match found by remark, 2 and 3, and 24579 turns any webcam still at 0 into
 * 3.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Applies updates to the list's webcams on the handler's thread, keyed by msg.what. Codes without a
 * case change nothing here.
 */
class ListMessageHandler extends Handler
{
	/**
	 * The List1 whose lists, adapter, search flags and runnables the cases read or change.
	 */
	List1 list;
	ListMessageHandler(List1 list)
	{
		this.list=list;
	}

	@Override
	public void handleMessage(final Message msg)
	{
		switch(msg.what)
		{
		case 21:
		{
			// For code 21, msg.obj must be a WebcamInfo, or this cast throws.
			WebcamInfo info=(WebcamInfo)msg.obj;
			// mSearchDeviceList only grows. Every webcam is re-matched against all found entries by
			// remark, and each match gets state 1 and that entry's ip.
			list.mSearchDeviceList.add(info);
			for(int i=0;i<list.myWebcamList.size();i++)
			{
				for(int j=0;j<list.mSearchDeviceList.size();j++)
				{
					if(list.myWebcamList.get(i).remark.equals(list.mSearchDeviceList.get(j).remark))
					{
						list.myWebcamList.get(i).onlineState=1;
						list.myWebcamList.get(i).ip=list.mSearchDeviceList.get(j).getIp();
					}
				}
			}
			list.adapterWebcam.notifyDataSetChanged();
			break;
		}
		// Codes 253, 238 and 239 each start a new thread running Refreshlist, one thread per
		// message.
		case 253:
			(new Thread(list.Refreshlist)).start();
			break;
		case 24834:
			String onlineKey=(String)msg.obj;
			for(int i=0;i<list.myWebcamList.size();i++)
			{
				// Matches when the remark equals onlineKey or first contains it at index 2.
				if(list.myWebcamList.get(i).remark.equals(onlineKey)||list.myWebcamList.get(i).remark.indexOf(onlineKey)==2)
				{
					list.myWebcamList.get(i).onlineState=2;
				}
			}
			list.adapterWebcam.notifyDataSetChanged();
			break;
		case 24578:
			String offlineKey=(String)msg.obj;
			for(int i=0;i<list.myWebcamList.size();i++)
			{
				if(list.myWebcamList.get(i).remark.equals(offlineKey)||list.myWebcamList.get(i).remark.indexOf(offlineKey)==2)
				{
					list.myWebcamList.get(i).onlineState=3;
				}
			}
			list.adapterWebcam.notifyDataSetChanged();
			break;
		// Ends the search: clears bSearchClient and searchClient, stops and drops any stunClient,
		// and marks each webcam still at state 0 as state 3.
		case 24579:
			list.bSearchClient=false;
			list.searchClient=null;
			if(list.stunClient!=null)
			{
				list.stunClient.stopFind();
				list.stunClient=null;
			}
			for(int i=0;i<list.myWebcamList.size();i++)
			{
				if(list.myWebcamList.get(i).onlineState==0)
				{
					list.myWebcamList.get(i).onlineState=3;
				}
			}
			list.adapterWebcam.notifyDataSetChanged();
			break;
		// Queues the remark of each webcam not at state 1 on stunClient and starts it with mode 2.
		// The 37 case does the same with mode 1. Without a stunClient, only bSearchClient is
		// cleared.
		case 24580:
			Log.i(List1.logTag, "ip address error , stun loop start from dns");
			if(list.stunClient!=null)
			{
				for(int i=0;i<list.myWebcamList.size();i++)
				{
					if(list.myWebcamList.get(i).onlineState!=1)
					{
						list.stunClient.addId(list.myWebcamList.get(i).remark);
					}
				}
				list.stunClient.startFind(2);
			}
			else
			{
				list.bSearchClient=false;
			}
			break;
		case 37:
		{
			Log.i(List1.logTag, "Search over, stun loop start");
			if(list.stunClient!=null)
			{
				for(int i=0;i<list.myWebcamList.size();i++)
				{
					if(list.myWebcamList.get(i).onlineState!=1)
					{
						list.stunClient.addId(list.myWebcamList.get(i).remark);
					}
				}
				list.stunClient.startFind(1);
			}
			else
			{
				list.bSearchClient=false;
			}
			break;
		}
		
		case 238:
			(new Thread(list.Refreshlist)).start();
			break;
		case 239:
			(new Thread(list.Refreshlist)).start();
			break;
		}
		// Runs for every code after the switch, including codes with no case.
		super.handleMessage(msg);
	}
}
