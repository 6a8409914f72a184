/*
 * Sets currentCommand back to 192 and posts a message whose code depends on connectionType: 240
 * for type 1, 129 for anything else. 240 is also the code SocketConnectTask posts after a
 * successful connect.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;

class ResetStateTask
implements Runnable {
    final Socket_Player player;

    ResetStateTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void run() {
        try {
            this.player.currentCommand = 192;
            Message message = new Message();
            if (this.player.connectionType == 1) {
                message.what = 240;
            } else {
                message.what = 129;
            }
            this.player.messageHandler.sendMessage(message);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
