/*
 * Broadcasts a text probe over UDP in three rounds, turns each reply into a WebcamInfo posted to
 * the owner as event 16, and posts event 32 once all rounds end. Each round reads the owner's
 * networkHelper to pick a broadcast address, binds a new socket to local port 5060, sends, tries
 * up to three receives and then closes the socket. The owner's responseReceived flag is reset
 * before each receive and set by the parsing below. The system properties camera.broadcast and
 * camera.discovery.port, when set, replace the target address and port.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BroadcastSearchThread extends Thread {
    final SearchController owner;
    private DatagramSocket socket;
    private String message;

    public BroadcastSearchThread(SearchController parent, String message) {
        owner = parent;
        this.message = message;
    }

    @Override
    public void run() {
        DatagramPacket packet = null;
        String broadcastAddress = null;
        // The outer loop runs 3 times and the inner one once per outer pass, so there are three
        // send-and-receive rounds in total.
        int i = 3;
        while (i > 0) {
            i--;
            int j = 1;
            while (j > 0) {
                j--;
                try {
                    // The limited broadcast address is the fallback when neither the hotspot
                    // branch nor the connected-network branch below applies. A set
                    // camera.broadcast property wins in every branch.
                    broadcastAddress = System.getProperty("camera.broadcast", "255.255.255.255");
                    owner.networkHelper.refreshConnectionInfo();
                    if (owner.networkHelper.isWifiApEnabled()) {
                        broadcastAddress = System.getProperty("camera.broadcast", "192.168.43.255");
                    } else if ((owner.networkHelper.getConnectedSsid() != null) && (owner.networkHelper.getIpAddress() != 0)) {
                        int broadcastIp = owner.networkHelper.getIpAddress() | (0xFFFFFFFF ^ owner.networkHelper.getNetmask());

                        broadcastAddress = System.getProperty("camera.broadcast", (broadcastIp & 0xFF) + "." + (0xFF & broadcastIp >> 8) + "." + (0xFF & broadcastIp >> 16) + "." + (0xFF & broadcastIp >> 24));
                    }
                    // A failure anywhere in this block is only logged. The send below then fails
                    // inside its own try, and the receives still run.
                    socket = new DatagramSocket(5060);
                    socket.setSoTimeout(1000);

                    // The packet starts on the shared 40-byte buffer, but setData swaps in the
                    // message bytes before anything is sent.
                    packet = new DatagramPacket(SearchController.searchBuffer, 40);
                    byte[] bytes = message.getBytes();
                    packet.setData(bytes);
                    packet.setLength(bytes.length);
                    packet.setPort(Integer.parseInt(System.getProperty("camera.discovery.port", "5060")));
                    InetAddress address = InetAddress.getByName(broadcastAddress);
                    Log.e("SearchSocket", broadcastAddress);
                    packet.setAddress(address);
                } catch (Exception e) {
                    Log.e("Search broadcast", e.toString());
                }
                try {
                    socket.send(packet);
                    sleep(100L);
                } catch (Exception e) {

                }

                // Each receive blocks for at most 1 s because of the socket timeout. A timeout
                // lands in the empty catch and moves on to the next attempt.
                int replies = 3;
                while (replies > 0) {
                    replies--;
                    owner.responseReceived = false;
                    try {
                        byte[] buf = new byte[1024];
                        DatagramPacket response = new DatagramPacket(buf, 1024);
                        socket.receive(response);

                        WebcamInfo info = new WebcamInfo();

                        // Reply layout: bytes 4-5 hold the port and 6-7 the media port, both
                        // big-endian. Bytes 8-71 hold a NUL-terminated address, byte 72 the stream
                        // type and byte 74 the mode.
                        if (response.getLength() >= 74) {
                            info.setPort(owner.readUint16(buf, 4));
                            info.setMediaPort(owner.readUint16(buf, 6));
                            byte[] ip = new byte[64];
                            System.arraycopy(buf, 8, ip, 0, 64);
                            int nIpLength = 0;
                            for (nIpLength = 0; nIpLength < 64; nIpLength++) {
                                if (ip[nIpLength] == 0) {
                                    break;
                                }
                            }
                            // no terminator found: the address is left empty
                            if (nIpLength >= 64) {
                                nIpLength = 0;
                            }
                            info.setIp(new String(ip, 0, nIpLength));
                            info.setStreamType(buf[72]);
                            info.setMode(buf[74]);
                            owner.responseReceived = true;
                        }

                        // Replies of 88 bytes or more also carry a 10-byte uid at offset 76.
                        if (response.getLength() >= 88) {
                            byte[] uid = new byte[10];
                            System.arraycopy(buf, 76, uid, 0, 10);
                            info.setUid(new String(uid));
                            owner.responseReceived = true;
                        }

                        // Replies of 108 bytes or more also carry a 20-byte remark at offset 87.
                        if (response.getLength() >= 108) {
                            byte[] remark = new byte[20];
                            System.arraycopy(buf, 87, remark, 0, 20);
                            info.setRemark(new String(remark));
                            owner.responseReceived = true;
                        }

                        // A reply under 74 bytes is not posted. Its first four bytes are logged,
                        // and the thread waits 500 ms before the next receive.
                        if (!owner.responseReceived) {
                            owner.log(3, ";len=" + response.getLength() + ",value=" + ((buf[0]) & 0xFF) + ","
                                    + ((buf[1]) & 0xFF) + "," + ((buf[2]) & 0xFF) + "," + (buf[3] & 0xFF));
                            Thread.sleep(500);
                            continue;
                        } else {
                            owner.log(3, "len=" + response.getLength() + ",from:" + response.getAddress().toString());
                            info.ip = response.getAddress().toString();
                            owner.postEventWithData(16, info);
                        }
                    } catch (Exception e) {
                    }
                }

                try {
                    socket.close();
                } catch (Exception e) {
                }

                // j is 0 at this point, so every round ends with a 500 ms pause.
                if (j >= 0)
                    try {
                        sleep(500L);
                    } catch (Exception e) {
                    }
            }

        }

        // Sent after the last round whether or not any camera replied.
        owner.postEvent(32);
    }

}
