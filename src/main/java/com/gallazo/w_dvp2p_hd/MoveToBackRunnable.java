/*
 * Moves the listener's List1 task to the background when run, for posting to the UI thread.
 */
package com.gallazo.w_dvp2p_hd;

class MoveToBackRunnable implements Runnable {
    final MoveToBackClickListener listener;

    MoveToBackRunnable(MoveToBackClickListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.list.moveTaskToBack(true);
    }
}
