package com.gallazo.w_dvp2p_hd;

/**
 * Mutable x/y pair whose package-visible fields can be updated in place.
 */
public class TouchPoint {

    final Socket_Player player;

    int x;

    int y;

    public TouchPoint(final Socket_Player player, final int startX, final int startY) {
        this.player = player;
        this.x = startX;
        this.y = startY;
    }
}
