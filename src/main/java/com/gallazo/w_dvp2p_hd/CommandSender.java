/*
 * Each send starts a new CommandThread, which performs the player's pending command exchange.
 */
package com.gallazo.w_dvp2p_hd;

public class CommandSender {

    final Socket_Player player;

    public CommandSender(final Socket_Player player) {
        this.player = player;
    }

    public synchronized void send() {
        final CommandThread task = new CommandThread(this);
        task.start();
    }
}
