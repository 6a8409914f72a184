package com.gallazo.w_dvp2p_hd;

/**
 * One entry of the player's status poll: the full command code and the parameter it sends.
 */
public class TouchPoint {

    final Socket_Player player;

    int code;

    int param;

    public TouchPoint(final Socket_Player player, final int code, final int param) {
        this.player = player;
        this.code = code;
        this.param = param;
    }
}
