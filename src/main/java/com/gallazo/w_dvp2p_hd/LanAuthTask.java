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
            byte[] byArray = new byte[11 + this.player.p2pPassword.length()];
            byArray[0] = -1;
            byArray[1] = 3;
            byArray[2] = 0;
            byArray[3] = (byte)(byArray.length - 4);
            byArray[4] = 5;
            byArray[5] = 97;
            byArray[6] = 100;
            byArray[7] = 109;
            byArray[8] = 105;
            byArray[9] = 110;
            byArray[10] = (byte)this.player.p2pPassword.length();
            int n = 0;
            do {
                if (n >= this.player.p2pPassword.length()) {
                    Socket_Player.outputStream.write(byArray);
                    Socket_Player.outputStream.flush();
                    byArray = new byte[5];
                    Socket_Player.inputStream.readFully(byArray);
                    if (byArray[1] == 3 && byArray[4] == 48) {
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
                byArray[n + 11] = (byte)this.player.p2pPassword.charAt(n);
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
