/*
 * Sends a four-byte request on the shared output stream and reads a five-byte reply. It posts 248
 * when reply byte 1 is 7 and byte 4 is 48, otherwise 249. An exception is only printed, so no
 * message is posted in that case.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;

class RootCheckTask
implements Runnable {
    final Socket_Player player;

    RootCheckTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void run() {
        try {
            byte[] packet = new byte[]{-1, 7, 0, 0};
            Socket_Player.outputStream.write(packet);
            Socket_Player.outputStream.flush();
            packet = new byte[5];
            // readFully blocks until all five bytes arrive, and it throws if the stream ends
            // first.
            Socket_Player.inputStream.readFully(packet);
            if (packet[1] == 7 && packet[4] == 48) {
                this.player.logMessage(3, "0x7, 0x30, hasRootRight");
                Message message = new Message();
                message.what = 248;
                this.player.messageHandler.sendMessage(message);
                return;
            } else {
                this.player.logMessage(3, "0x7, 0x31, noRootRight");
                Message message = new Message();
                message.what = 249;
                this.player.messageHandler.sendMessage(message);
                return;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
