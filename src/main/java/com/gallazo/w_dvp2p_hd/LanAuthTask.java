/*
 * Performs the LAN login on the player's shared streams, which must already be open. It builds a
 * packet carrying cameraPassword, writes it and reads a five-byte reply. The outcome goes to
 * messageHandler as 534 for success, 535 for failure, or 239 if any write or read throws.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;

class LanAuthTask
implements Runnable {
    final Socket_Player player;

    LanAuthTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void run() {
        try {
            // Auth request: header, length-prefixed user name, then length-prefixed password
            byte[] packet = new byte[11 + this.player.cameraPassword.length()];
            packet[0] = -1;
            packet[1] = 3;
            packet[2] = 0;
            // This byte counts everything after the four-byte header. A 6-character password gives
            // a 17-byte packet and a value of 13.
            packet[3] = (byte)(packet.length - 4);
            packet[4] = 5;
            packet[5] = 97;
            packet[6] = 100;
            packet[7] = 109;
            packet[8] = 105;
            packet[9] = 110;
            // Each character is narrowed to one byte, so only the low eight bits of characters
            // above 255 are sent.
            packet[10] = (byte)this.player.cameraPassword.length();
            int n = 0;
            // Copies password characters into byte 11 onward. Once n reaches the length the packet
            // is sent, so an empty password sends the 11-byte header alone.
            do {
                if (n >= this.player.cameraPassword.length()) {
                    Socket_Player.outputStream.write(packet);
                    Socket_Player.outputStream.flush();
                    packet = new byte[5];
                    Socket_Player.inputStream.readFully(packet);
                    // Success needs reply byte 1 to be 3 and byte 4 to be 48, and anything else
                    // counts as failure. readFully blocks for all five bytes, and end of stream
                    // throws into the catch.
                    if (packet[1] == 3 && packet[4] == 48) {
                        this.player.logMessage(3, "LAN mode , Auth OK");
                        Message message = new Message();
                        message.what = 534;
                        this.player.messageHandler.sendMessage(message);
                        return;
                    } else {
                        this.player.logMessage(3, "LAN mode , Auth Fail");
                        Message message = new Message();
                        message.what = 535;
                        this.player.messageHandler.sendMessage(message);
                        return;
                    }
                }
                packet[n + 11] = (byte)this.player.cameraPassword.charAt(n);
                ++n;
            } while (true);
        }
        catch (Exception exception) {
            // A failed write or read ends the login as a failed connect does.
            Message message = new Message();
            message.what = 239;
            this.player.messageHandler.sendMessage(message);
            exception.printStackTrace();
            return;
        }
    }
}
