/*
 * Tears down the player's shared connection. It resets currentCommand to 192, stops the timer,
 * then closes and clears the output stream, the input stream and the socket, in that order. When
 * albumRequested is 1 it afterwards posts message 513 to messageHandler.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;

class CloseConnectionsTask
implements Runnable {
    final Socket_Player player;

    CloseConnectionsTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void run() {
        try {
            this.player.currentCommand = 192;
            this.player.stopTimer();
            // Each field is set to null after closing it. SocketConnectTask only opens a new
            // socket when the socket field is null, so a reconnect depends on this.
            if (Socket_Player.outputStream != null) {
                Socket_Player.outputStream.close();
                Socket_Player.outputStream = null;
            }
            if (Socket_Player.inputStream != null) {
                Socket_Player.inputStream.close();
                Socket_Player.inputStream = null;
            }
            if (Socket_Player.socket != null) {
                Socket_Player.socket.close();
                Socket_Player.socket = null;
            }
            if (this.player.albumRequested == 1) {
                Message message = new Message();
                message.what = 513;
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
