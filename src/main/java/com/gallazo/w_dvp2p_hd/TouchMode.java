/*
 * Three touch states for the player's view: none, drag and zoom.
 */
package com.gallazo.w_dvp2p_hd;

enum TouchMode {
    NONE,
    DRAG,
    ZOOM
}
