/*
 * On each timer tick, sends the next commandQueue entry while currentCommand is 192. It uses
 * sendCommandIfIdle or sendCommand depending on connectionType. pollCount is the shared cursor
 * that advances on every tick past the queue end and wraps later.
 */
package com.gallazo.w_dvp2p_hd;

import java.util.TimerTask;

class CommandSendTimerTask
extends TimerTask {
    final Socket_Player player;

    CommandSendTimerTask(Socket_Player socket_Player) {
        this.player = socket_Player;
    }

    @Override
    public void run() {
        if (this.player.currentCommand != 192) {
            return;
        }
        if (this.player.pollCount >= 10 + this.player.commandQueue.size()) {
            this.player.tapCount = 0;
        }
        // Example with 4 queued entries: ticks 0 to 3 send entries, tapCount is cleared from 14
        // on, and at 34 pollCount goes back to 0 without being incremented. At that point command
        // 16544 is removed if autoCommandFlag is nonzero.
        if (this.player.pollCount >= 30 + this.player.commandQueue.size()) {
            this.player.pollCount = 0;
            if (Socket_Player.autoCommandFlag == 0) return;
            {
                this.player.removeCommand(16544);
                return;
            }
        }
        if (this.player.pollCount >= 0 && this.player.pollCount < this.player.commandQueue.size()) {
            if (this.player.connectionType == 1) {
                this.player.sendCommandIfIdle(((TouchPoint)this.player.commandQueue.get(this.player.pollCount)).code, ((TouchPoint)this.player.commandQueue.get(this.player.pollCount)).param);
            } else if (this.player.connectionType == 2) {
                this.player.sendCommand(((TouchPoint)this.player.commandQueue.get(this.player.pollCount)).code, ((TouchPoint)this.player.commandQueue.get(this.player.pollCount)).param);
            }
        }
        ++this.player.pollCount;
    }
}
