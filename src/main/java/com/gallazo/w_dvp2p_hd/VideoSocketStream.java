package com.gallazo.w_dvp2p_hd;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Every instance reads and writes through the one socket held in static fields, so connect and
 * disconnect affect all readers.
 */
public class VideoSocketStream extends DataInputStream {
    private static Socket socket;
    private static OutputStream outputStream;
    private static int connectState = 0;
    public static int channel = 0;
    private static Handler handler=null;
    public int payloadLength = -1;
    public long videoTimestamp = 0;
    public long audioTimestamp = 0;
    public int packetType = 1;

    public VideoSocketStream(InputStream in) {
        // The buffer size matches the mark limit and the payload bound in readFrame.
        super(new BufferedInputStream(in, 200012));
    }

    /**
     * A 12-byte header whose bytes 2-3 equal 8 carries a big-endian length in bytes 8-11, e.g. 00
     * 00 10 00 gives 4096; any other value gives 0. A top byte of 0x80 or more wraps negative,
     * which readFrame rejects.
     */
    private int parseLength(byte[] head) {
        int marker = (head[2] & 0xFF) * 256 + (head[3] & 0xFF) * 1;
        if (marker == 8) {
            return (head[8] & 0xFF) * 0x1000000 + (head[9] & 0xFF) * 0x10000 + (head[10] & 0xFF) * 0x100 + (head[11] & 0xFF) * 0x1;
        } else {
            return 0;
        }
    }

    /**
     * Same rule as parseLength, reading bytes 4-7; a top byte of 0x80 or more gives a negative
     * timestamp.
     */
    private int parseTimestamp(byte[] head) {
        int marker = (head[2] & 0xFF) * 256 + (head[3] & 0xFF) * 1;
        if (marker == 8) {
            return (head[4] & 0xFF) * 0x1000000 + (head[5] & 0xFF) * 0x10000 + (head[6] & 0xFF) * 0x100 + (head[7] & 0xFF) * 0x1;
        } else {
            return 0;
        }
    }

    /**
     * Opens the shared socket if needed and requests the video and audio streams.
     *
     * @return a stream reading from the socket, or null on failure
     */
    public static VideoSocketStream connect(String host, int port, int channel, Handler handler) {
        VideoSocketStream stream = null;
        try {
            // Only the first call, while connectState is 0, opens the socket and sends the
            // requests; later calls just wrap the existing input stream.
            if (connectState == 0) {
                VideoSocketStream.handler=handler;
                socket = new Socket();
                // Reads time out after 3000 ms and the connect after 5000 ms.
                socket.setSoTimeout(3000);
                SocketAddress socAddress = new InetSocketAddress(host, port);
                socket.connect(socAddress, 5000);
                outputStream = socket.getOutputStream();
                connectState = 1;

                //TCP case
                byte[] first_frame ={ (byte) 0xff, 0x05, 0x00, 0x01, 0x01 };
                //other transports
                byte[] first_frame_rt = {(byte) 0xff, 0x05, 0x00, 0x03, 0x01, '<', (byte) 0xce};
                // Any transport other than "TCP" uses the 7-byte form. Byte 1 is 0x05 here and
                // 0x06 below, the same values readFrame maps to video and audio packets.
                if (Socket_Player.transport.equals("TCP"))
                    outputStream.write(first_frame);
                else
                    outputStream.write(first_frame_rt);
                outputStream.flush();

                //TCP case
                byte[] second_frame = { (byte) 0xff, 0x06, 0x00, 0x01, 0x01 };
                //other transports
                byte[] second_frame_rt = {(byte) 0xff, 0x06, 0x00, 0x03, 0x01, '<', (byte) 0xce};
                if (Socket_Player.transport.equals("TCP"))
                    outputStream.write(second_frame);
                else
                    outputStream.write(second_frame_rt);
                outputStream.flush();



                // channel changes only when a new socket is opened.
                VideoSocketStream.channel = channel;
            }
            stream = new VideoSocketStream(socket.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            // disconnect only closes a connected socket, so one whose connect failed is closed here
            if (connectState == 0 && socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return stream;
    }

    /**
     * Resends the video request; FrameReceiveThread calls this about every 5 s. Errors, including
     * a closed stream, are only logged.
     */
    public void sendKeepAlive() {
        try {
            byte[] first_frame = {(byte) 0xff, 0x05, 0x00, 0x01, 0x01 };

            byte[] first_frame_rt = {(byte) 0xff, 0x05, 0x00, 0x03, 0x01, '<', (byte) 0xce };

            if(Socket_Player.transport.equals("TCP"))
            outputStream.write(first_frame);
            else
            outputStream.write(first_frame_rt);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts while connected; resetting connectState makes the next connect open a new socket.
     */
    public static void disconnect() {
        try {
            if (socket != null && connectState == 1) {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                socket.close();
                connectState = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Peeks the 12-byte header, then reads the payload only when its length is between 1 and
     * 200011; otherwise skips the unit and returns null. A read error or the end of the stream
     * while reading the unit rewinds to the header's start and is thrown to the caller.
     */
    public byte[] readFrame() throws IOException {
        try {
            byte[] head12 = new byte[12];
            long timestamp = 0;
            // The mark covers the header peek; the reset after it rewinds to the header start, so
            // skipBytes(12) below steps over it.
            this.mark(200012);
            this.reset();
            this.readFully(head12);
            // Header byte 1: 0x05 is video (type 1), 0x06 is audio (type 2), anything else is type
            // 0 with timestamps zeroed; its payload is read too, and the callers drop it.
            if (head12[1] == 0x05) {
                packetType = 1;
            } else if (head12[1] == 0x06) {
                packetType = 2;
            } else {
                packetType = 0;
            }
            if (packetType != 0) {
                payloadLength = parseLength(head12);
                timestamp = parseTimestamp(head12);
                if (head12[1] == 0x05) {
                    videoTimestamp = timestamp;
                } else if (head12[1] == 0x06) {
                    audioTimestamp = timestamp;
                }
            } else {
                payloadLength = parseLength(head12);
                videoTimestamp = 0;
                audioTimestamp = 0;
            }

            this.reset();

        } catch (Exception e) {
            payloadLength = 0;
            packetType = 0;
            this.reset();
            throw e;
        }
        byte[] frame = null;
        if (payloadLength > 0 && payloadLength < 200012) {
            frame = new byte[payloadLength];
            try {
                this.skipBytes(12);
                this.readFully(frame);
            } catch (IOException e) {
                // as for the header: the next call reads the whole unit again
                this.reset();
                throw e;
            }
        } else {
            // a unit too long to take (or of length 0) is stepped over, header and payload
            this.skipBytes(12 + Math.max(payloadLength, 0));
        }
        return frame;
    }
}
