/*
 * Opens the shared socket to deviceIp and devicePort with a 5000 ms connect timeout, then wraps
 * its streams in the static data streams. It posts 240 on success and 239 on any failure. If a
 * socket already exists, it only logs and returns, with no message posted.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketConnectTask
implements Runnable {
    final Socket_Player player;

    SocketConnectTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void run() {
        try {
            if (Socket_Player.socket != null) {
                this.player.logMessage(4, "resume error");
                return;
            } else {
                Socket_Player.socket = new Socket();
                // A devicePort that is not numeric makes parseInt throw. That is caught below and
                // reported as 239, the same as a failed connect.
                Socket_Player.socket.connect(new InetSocketAddress(this.player.deviceIp, Integer.parseInt(this.player.devicePort)), 5000);
                Socket_Player.outputStream = new DataOutputStream(Socket_Player.socket.getOutputStream());
                Socket_Player.inputStream = new DataInputStream(Socket_Player.socket.getInputStream());
                Message message = new Message();
                message.what = 240;
                this.player.messageHandler.sendMessage(message);
                return;
            }
        }
        catch (Exception exception) {
            Message message = new Message();
            message.what = 239;
            this.player.messageHandler.sendMessage(message);
            exception.printStackTrace();
            return;
        }
    }
}
