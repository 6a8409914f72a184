/*
 * Runs the two UDP camera searches. startSearch and startReverseSearch each start a fresh thread
 * only when the previous thread of that kind has not started or has finished, and each gives it a
 * new WifiAdmin for reading network state. The threads call back here for byte parsing, logging,
 * and posting results as Handler messages. The message's what code names the event, and its obj
 * carries a WebcamInfo or null. responseReceived and searchState are plain fields written from the
 * search threads and from callers.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SearchController {
	/**
	 * This 40-byte buffer is only the first storage of each search packet; the threads replace it
	 * with their message bytes through setData.
	 */
	static byte[] searchBuffer = new byte[40];

	private Context context;
	private Handler handler;
	WifiAdmin networkHelper = null;
	public boolean debugEnabled = false;
	public boolean responseReceived = false;
	private String helloMessage = "hellop2p";
	private BroadcastSearchThread broadcastThread;
	private ReverseSearchThread reverseThread = null;

	private List localAddresses = new ArrayList();

	public int searchState = 0;

	/**
	 * With this constructor the context stays null and is passed to WifiAdmin as null, and the
	 * Handler binds to the calling thread's Looper.
	 */
	public SearchController() {
		broadcastThread = new BroadcastSearchThread(this, helloMessage);
		reverseThread = new ReverseSearchThread(this, helloMessage);
		handler = new Handler();
	}

	public SearchController(Context context, Handler handler) {
		broadcastThread = new BroadcastSearchThread(this, helloMessage);
		reverseThread = new ReverseSearchThread(this, helloMessage);
		this.context = context;
		this.handler = handler;
	}

	String skipToDigits(String text) {
		for (int i = 0;; i++) {
			if (i >= text.length())
				return "";
			if ((text.charAt(i) < '0') || (text.charAt(i) > '9'))
				continue;
			return text.substring(i);
		}
	}

	/**
	 * Synchronized so that both search threads post through one lock. With no handler the event is
	 * dropped.
	 */
	synchronized void postEvent(int what) {
		if (this.handler != null) {
			Message aMsg = this.handler.obtainMessage(what);
			aMsg.obj = null;
			aMsg.sendToTarget();
		}
	}

	synchronized void postEventWithData(int what,
			WebcamInfo info) {
		if (this.handler != null) {
			Message aMsg = this.handler.obtainMessage(what);
			aMsg.obj = info;
			aMsg.sendToTarget();
		}
	}

	// big-endian 16-bit value at offset, 0 when the buffer is too short
	final int readUint16(byte[] data, int offset) {
		// Each byte is masked with 0xFF so a negative byte does not sign-extend. Bytes 0x13 and
		// 0xC4 give 0x13C4, which is 5060.
		int i = 0;
		if (data.length >= offset + 2)
			i = 0 | (0xFFFF & data[offset] & 0xFF) << 8
					| (0xFFFF & data[(offset + 1)] & 0xFF) << 0;
		return i;
	}

	/**
	 * Adds every non-loopback address of every interface to localAddresses and returns how many
	 * this call added. The list is not cleared, so it grows across calls. A SocketException stops
	 * the scan and returns the count so far. A loopback address counts when camera.broadcast names it.
	 */
	final int collectLocalAddresses() {
		int i = 0;
		try {
			Enumeration interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				Enumeration addresses = ((NetworkInterface) interfaces
						.nextElement()).getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = (InetAddress) addresses
							.nextElement();
					// Loopback addresses are skipped unless one equals the camera.broadcast
					// property.
					if (address.isLoopbackAddress() && !address.getHostAddress().equals(System.getProperty("camera.broadcast")))
						continue;
					i++;
					byte[] bytes = address.getAddress();
					this.localAddresses.add(bytes);
				}
			}
		} catch (SocketException e) {
		}
		return i;
	}

	public void startSearch() {
		Log.e("SearchSocket", "" + this.broadcastThread.getState());
		// A call made while the previous broadcast thread is running, in any state other than NEW
		// or TERMINATED, does nothing.
		if ((this.broadcastThread.getState() != Thread.State.TERMINATED)
				&& (this.broadcastThread.getState() != Thread.State.NEW))
			return;
		this.networkHelper = new WifiAdmin(this.context);
		this.broadcastThread = new BroadcastSearchThread(this, this.helloMessage);
		this.broadcastThread.start();
	}

	public void log(int priority, String message) {
		// Priorities 1 to 4 map to debug, info, warn and error. Any other priority, or
		// debugEnabled being false, writes nothing.
		if (this.debugEnabled) {
			switch (priority) {
			case 1:
				Log.d("SearchSocket", message);
				break;
			case 2:
				Log.i("SearchSocket", message);
				break;
			case 3:
				Log.w("SearchSocket", message);
				break;
			case 4:
				Log.e("SearchSocket", message);
				break;

			}
		}
	}

	public void logHexDump(byte[] data, int length) {
		// Eight bytes are written per line, so 20 bytes give two full lines plus a last line of 4
		// bytes. %02x prints a negative byte as its unsigned two-digit value, so -60 prints as c4.
		int lines = length / 8;
		for (int i = 0; i < lines; i++) {
			log(3,
					String.format("%02x %02x %02x %02x , %02x %02x %02x %02x\n",
							data[i * 8], data[i * 8 + 1], data[i * 8 + 2],
							data[i * 8 + 3], data[i * 8 + 4], data[i * 8 + 5],
							data[i * 8 + 6], data[i * 8 + 7]));
		}
		if (length % 8 > 0) {
			String string = "";
			for (int i = 0; i < length % 8; i++)
				string += String.format("%02x ", data[(lines * 8 + i)]);
			log(3, string);
		}
	}

	public void startReverseSearch() {
		if ((this.reverseThread.getState() != Thread.State.TERMINATED)
				&& (this.reverseThread.getState() != Thread.State.NEW))
			return;
		// Resets searchState, which the previous reverse thread left at 1; otherwise the new
		// thread's loop would not run.
		this.searchState = 0;
		this.networkHelper = new WifiAdmin(this.context);
		this.reverseThread = new ReverseSearchThread(this, this.helloMessage);
		this.reverseThread.start();
	}

}
