/*
 * Holds the shared state of a relay client: endpoints, the UDP socket, transaction ids, frame
 * queues and handlers, which its worker threads read and write directly. startFind runs a
 * FindThread that asks about the ids queued by addId, while start2 opens the socket on localPort
 * and starts the stun and receive threads, plus a DisplayThread when displayMode is 1. The Handler
 * constructor and openSocket each start a ServerResolver on its own thread to fill
 * resolvedAddress, which getServer reports. stopFind and stopAll close the socket, then stop and
 * join their threads.
 */
package com.gallazo.stun;

import android.os.Handler;
import android.util.Log;

import com.gallazo.w_dvp2p_hd.FrameQueue;
import com.gallazo.w_dvp2p_hd.Socket_Player;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class StunClient {
	/**
	 * Set to 1 once a socket is open; stopAll sets it to 24 if it had reached 19 or more, else to
	 * 8.
	 */
	public int state;
	public int frameType;
	public int nalHeader;
	private int channel = 0;
	public int displayMode = 0;

	public boolean debugEnabled = true;
	public Object videoLock;
	public Object audioLock;
	public FrameQueue source;
	public FrameQueue sink;
	public Handler handler;
	public Handler uiHandler;
	public int status = 0;
	public Endpoint stunEndpoint = new Endpoint(this);
	public int localPort = 8888;
	public int findPort = 8989;
	public Endpoint localEndpoint = new Endpoint(this);
	public Endpoint relayEndpoint = new Endpoint(this);
	public Endpoint mappedEndpoint = new Endpoint(this);
	public Endpoint peerEndpoint = new Endpoint(this);
	/**
	 * Filled by enqueuePacket with copies cut to the given length.
	 */
	List<PendingPacket> packetQueue = new ArrayList<PendingPacket>();
	/**
	 * Replaced only when the constructor receives a key of 16 or 20 characters.
	 */
	public String sessionKey = "123456789ABCDEF0";
	public String serverHost = "";
	public int passesSinceSend;
	public int pendingCount = 0;
	
	InetAddress serverAddress = null;
	/**
	 * Written by ServerResolver on its own thread; it stays null until that thread succeeds.
	 */
	InetAddress resolvedAddress = null;
	
	
	private StunThread stunThread = null;
	private ReceiveThread receiveThread = null;
	private FindThread findThread = null;
	private DisplayThread displayThread = null;

	/**
	 * FindThread takes ids from the front, so each id queued by addId is asked about once per
	 * search.
	 */
	public ArrayList idList = new ArrayList();
	/**
	 * FindThread rewrites this for each request and compares it with bytes 4 to 19 of the reply.
	 */
	byte[] transactionId = new byte[16];
	byte sessionTransactionId[] = new byte[16];

	final int count = 4;
	byte[][] buffers = new byte[count][];
	int index = 0;
	int[] receivedBytes = new int[count];
	int[] lastSeen = new int[count];
	int[] bufferSizes = new int[count];
	int[] frameLengths = new int[count];
	
	
	byte[] data = null;
	
	int dataReceived=0,dataFrameNo=0;
	
	byte[] buffer = null;
	
	int bufferReceived=0,bufferFrameNo=0;
	
	int currentIndex=-1;//当前的序号
	int round=0;//当前轮数
	public int curuser;
	int resendCount;
	int seq;
	
	Socket_Player player;

	/**
	 * A 16-character key is kept and a 20-character key is cut to characters 2 to 17; any other
	 * length keeps the default. player must not be null, because its messageHandler becomes
	 * handler.
	 */
	public StunClient(String sessionKey, FrameQueue source, FrameQueue sink,
			int channel, Object videoLock, Object audioLock, Socket_Player player) {
		this.serverHost = System.getProperty("stun.server", "203.0.113.10");
		if (sessionKey.length() == 16) {
			this.sessionKey = sessionKey;
		} else if (sessionKey.length() == 20) {
			this.sessionKey = sessionKey.substring(2, 18);
		}
		this.source = source;
		this.sink = sink;
		this.channel = channel;
		this.player = player;
		this.handler = player.messageHandler;
		this.videoLock = videoLock;
		this.audioLock = audioLock;
	}

	/**
	 * Starts resolving at once, so getServer can return a result without openSocket being called.
	 */
	public StunClient(Handler h) {
		this.serverHost = System.getProperty("stun.server", "203.0.113.10");
		this.handler = h;
		resolvedAddress = null;
		new Thread(resolveTask).start();
		this.player = null;
	}

	

	/**
	 * Packs the first four address bytes big-endian: bytes 10, 1, 2, 3 give 0x0A010203, which is
	 * 167838211. A first byte of 128 or more gives a negative int.
	 */
	public int addressToInt(InetAddress addr) {
		int v = 0;
		v = (v << 8) + (addr.getAddress()[0] & 0xff);
		v = (v << 8) + (addr.getAddress()[1] & 0xff);
		v = (v << 8) + (addr.getAddress()[2] & 0xff);
		v = (v << 8) + (addr.getAddress()[3] & 0xff);
		return v;
	}

	/**
	 * Returns 0 when the 16 bytes from ida[adr] equal the 16 from idb[bdr], and -1 at the first
	 * difference; both arrays need 16 bytes past their offsets.
	 */
	public int compareIds(byte ida[], int adr, byte idb[], int bdr) {
		int rt = 0;
		int i = 0;
		for (i = 0; i < 16; i++) {
			if (ida[i + adr] != idb[i + bdr]) {
				rt = -1;
				break;
			}
		}
		return rt;
	}

	/**
	 * Uses the index field as its loop variable, so index equals count when it returns.
	 */
	public void reset() {
		for (index = 0; index < count; index++) {
			buffers[index] = null;
			receivedBytes[index] = 0;
			lastSeen[index] = 0;
			frameLengths[index] = 0;
			bufferSizes[index]=0;
		}
		dataReceived=0;
		dataFrameNo=0;
		bufferReceived=0;
		bufferFrameNo=0;
		videoRate=0;
	    audioRate=0;
	    currentIndex=-1;
	    
	}
	public float videoRate;
    float audioRate;

    public void startFind(int mode)
    {
    	findThread = new FindThread(this,mode);
    	findThread.start();
    }
   
    
    // level: 1 debug, 2 info, 3 warn, 4 error
    public void log(int level, String text) {
    	// Nothing is logged while debugEnabled is false, and levels outside 1 to 4 are dropped.
    	if(!debugEnabled){
    		return;
    	}else{
    		switch(level){
    		    case 1:
    		    	Log.d("STUNClient", text);
    		    	break;
    		    case 2:
    		    	Log.i("STUNClient", text);
    		    	break;
    		    case 3:
    		    	Log.w("STUNClient", text);
    		    	break;
    		    case 4:
    		    	Log.e("STUNClient", text);
    		    	break;
    		}    		
    	}
    }
    
    
    public String[] getServer(){
    	if(resolvedAddress == null){
    		return null;
    	}
    	// Gives the configured host and the resolved address text, or null until a ServerResolver
    	// has succeeded.
    	return new String[] { serverHost, resolvedAddress.getHostAddress() };
    }

    public void addId(String id){
    	idList.add(id);
    }
    
    

	
	/**
	 * Logs at warn level, eight bytes per line, then one line for the len % 8 leftover bytes; a
	 * len of 19 prints two full lines and one line of 3 bytes.
	 */
	public void dumpHex(byte[] data, int len) {
		
		int lines = len / 8;
		int i = 0;
		for (i = 0; i < lines; i++) {
			log(3, String.format("%02x %02x %02x %02x , %02x %02x %02x %02x\n", data[i * 8],
					data[i * 8 + 1], data[i * 8 + 2], data[i * 8 + 3],data[i * 8 + 4], data[i * 8 + 5], data[i * 8 + 6],data[i * 8 + 7]));
		}
		if (len % 8 > 0) {
			String line = "";
			for (i = 0; i < len % 8; i++) {
				line += String.format("%02x ", data[lines * 8 + i]);
			}
			log(3, line);
		}
	}

	/**
	 * packet must hold at least length bytes; the stored copy is exactly length long.
	 */
	public void enqueuePacket(byte[] packet, int length, int replyLength) {
		byte[] data = new byte[length];
		System.arraycopy(packet, 0, data, 0, length);
		packetQueue.add(new PendingPacket(this,data, replyLength));
	}

	DatagramSocket socket;
	private ServerResolver resolveTask = new ServerResolver(this);

	/**
	 * Returns 0 on success, or -1 if resolving serverHost or binding localPort throws. The
	 * 5-second timeout differs from the 3 seconds a search uses.
	 */
	public int openSocket() {
		InetAddress inetAddress;
		int rt = 0;
		try {
			// Narrowed to a short; the & 0xFFFF below restores it as an unsigned port.
			localEndpoint.port = (short) localPort;
			status = 1;

			resolvedAddress = null;
			new Thread(resolveTask).start();
			inetAddress = InetAddress.getByName(serverHost);
			serverAddress = inetAddress;
			stunEndpoint.address = addressToInt(inetAddress);
			relayEndpoint.address = addressToInt(inetAddress);
			Log.i("STUNClient","relay addr:"+relayEndpoint.address);
			stunEndpoint.port = 3478;

			// Any earlier socket, including one a search opened, is closed and replaced, which
			// makes a receive that is waiting on it throw.
			if (socket != null) {
				socket.close();
				socket = null;
			}
			socket = new DatagramSocket(localEndpoint.port & 0xFFFF);
			socket.setSoTimeout(5000);
			state = 1;
		} catch (Exception e) {
			e.printStackTrace();
			log(3, e.getClass().toString());
			rt = -1;
		}
		return rt;
	}

	
	/**
	 * The threads start only if openSocket returned 0.
	 */
	public void start2(){
		if(openSocket()==0){
			round = 0;
			
			stunThread = new StunThread(this);
			stunThread.start();
			
			receiveThread = new ReceiveThread(this);
			receiveThread.start();
			
			if(this.displayMode==1){        		
	    		displayThread = new DisplayThread(this);
	    		displayThread.start();
	    	}			
		}
	}

	/**
	 * Closing the socket first breaks a waiting receive in the find thread, and the 500 ms pause
	 * gives it time to finish before interrupt and join. If socket is null, the exception is
	 * logged and requestStop is skipped, but the join still runs.
	 */
	public void stopFind() {
		Log.e("STUNClient", "stop Find");
		try {
			socket.close();
			if(findThread!=null){
				findThread.requestStop();
			}
			Thread.sleep(500);
		} catch (Exception e) {
			log(3, e.toString());
		}
		if (findThread != null) {
			try {
				findThread.interrupt();
				findThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			findThread = null;
		}
	}
	
	public void stopAll()
    {
    	// The new state is set before the one-second pause and the socket close.
    	if(this.state>=19){
    		this.state = 24;
    	}else{
    		this.state = 8;
    	}        
        try {
        	Thread.sleep(1000);
        	socket.close();
		} catch (Exception e) {
			log(2,e.toString());
		}
        // Each thread is asked to stop, interrupted to break any sleep or wait, and joined, in the
        // order stun, receive, display.
        if (stunThread != null) {
            stunThread.stopRunning();
        }
        if (stunThread != null) {
        	try {
        		stunThread.interrupt();
        		stunThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	stunThread = null;
        }
        if (receiveThread != null) {
        	receiveThread.stopReceiving();
        }
        if (receiveThread != null) {
        	try {
        		receiveThread.interrupt();
        		receiveThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	receiveThread = null;
        }
        if (displayThread != null) {
        	displayThread.requestStop();
        }
        if (displayThread != null) {
        	try {
        		displayThread.interrupt();
        		displayThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	displayThread = null;
        }
     }

	

}
