/*
 * Manages a UDP socket bound to a fixed local port and a UdpReceiver thread that gets this object.
 * start opens the socket with a 3-second receive timeout and an enlarged receive buffer, resets
 * the per-slot and counter state, and only then starts the receiver. If opening fails, no thread
 * starts. stop waits one second, closes the socket, then stops, interrupts and joins the receiver,
 * so a later start begins with a fresh socket and thread.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

public class UdpClient {
    DatagramSocket socket;
    public float videoRate;
    public float audioRate;
    public int state=0;
    public int port=15566;
    public int nalHeader;
    public int frameType;
    public String key ="123456789ABCDEF0";
    public String host ="";
    public FrameQueue videoQueue;
    public FrameQueue audioQueue;
    private UdpReceiver receiveThread = null;
    byte[] recvBuffer = new byte[16];
    byte[] sendBuffer = new byte[16];
    public Object videoLock;
    public Object audioLock;
    /**
     * Four slots. slotData, receivedBytes, lastSeen, bufferSizes and frameLengths each hold one
     * entry per slot, and resetState clears them together.
     */
    final int slotCount = 4;
    byte[][] slotData = new byte[slotCount][];
    int slotIndex = 0;
    int[] receivedBytes = new int[slotCount];
    int[] lastSeen = new int[slotCount];
    int[] bufferSizes = new int[slotCount];
    int[] frameLengths = new int[slotCount];
    int lastSeq = -1;

    byte[] data = null;
    int dataReceived = 0;
    int dataFrameNo = 0;
    byte[] buffer = null;
    int bufferReceived=0;
    int bufferFrameNo=0;
    private int lostCount=0;

    private int channel = 0;
    public int lastCmd = 0;
    public final int maxRetry = 15;
    public final int timeoutLimit = 5;
    public int sendIndex = 0;
    public int recvIndex = 0;
    Socket_Player player;


    public boolean debug = true;
    private List queue = new ArrayList();

    public UdpClient(String host, FrameQueue videoQueue, FrameQueue audioQueue,int channel, Object videoLock,Object audioLock, Socket_Player player) {
        this.videoQueue = videoQueue;
        this.audioQueue = audioQueue;
        this.channel = channel;
        this.player = player;
        // Debug logging follows the player's debugMode, so player must not be null here.
        this.debug = this.player.debugMode;
        this.videoLock = videoLock;
        this.audioLock = audioLock;
        Log.e("UDPClient",""+videoQueue);
    }

    /**
     * Host, port, channel and the queues stay as they are. Only the per-slot entries, frame
     * counters, rates and indexes go back to their starting values.
     */
    public void resetState() {
        // slotIndex serves as the loop counter and is left at slotCount afterwards
        slotIndex = 0;

        while (slotIndex < slotCount) {
            slotData[slotIndex] = null;
            receivedBytes[slotIndex] = 0;
            lastSeen[slotIndex] = 0;
            frameLengths[slotIndex] = 0;
            bufferSizes[slotIndex] = 0;
            slotIndex++;
        }
        dataReceived = 0;
        dataFrameNo = 0;
        bufferReceived=0;
        bufferFrameNo=0;
        videoRate=0;
        audioRate=0;
        sendIndex = 0;
        recvIndex = 0;
        lastSeq = -1;
    }

    /**
     * Levels 1 to 4 map to debug, error, warn and info as labelled. Any other level, or debug
     * turned off, logs nothing.
     */
    public void log(int level, String text) {
        if (!debug) {
            return;
        }
        switch (level) {
            case 1: // d
                Log.d("UDPClient", text);
                break;
            case 4: // e
                Log.e("UDPClient", text);
                break;
            case 3: // w
                Log.w("UDPClient", text);
                break;
            case 2: // i
                Log.i("UDPClient", text);
                break;
        }

    }


    public int openSocket() {
        int result = 0;
        try {
            // An existing socket is closed first so that the new one can bind the same port.
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
            this.socket = new DatagramSocket(this.port);
            socket.setSoTimeout(3000);
            socket.setReceiveBufferSize(1024 * 255);
            Log.e("UDPClient","recv buf:" + socket.getReceiveBufferSize());
        } catch (Exception ex) {
            ex.printStackTrace();
            log(3, ex.getClass().toString());
            // A result of -1 makes start skip creating the receiver.
            result = -1;
        }
        return result;
    }

    public void start() {
        if (openSocket() == 0) {
            lostCount = 0;
            // State is reset before the receiver starts, so it never sees counters from an earlier
            // session.
            resetState();
            receiveThread = new UdpReceiver(this);
            receiveThread.start();
        }
    }

    public void stop() {
        try {
            // Closing a DatagramSocket makes a receive blocked on it throw, so the receiver does
            // not wait out its 3-second timeout.
            Thread.sleep(1000);
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        } catch (Exception ex) {
            log(2, ex.toString());
        }

        if (receiveThread != null) {
            receiveThread.stopReceiving();
        }

        if (receiveThread != null) {
            try {
                receiveThread.interrupt();
                // join blocks the caller until the receiver thread ends, so stop returns only
                // after that thread has finished.
                receiveThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            receiveThread = null;
        }
    }
}
