package com.gallazo.w_dvp2p_hd;

public class AudioPlayThread2 extends Thread {


    SocketView view;

    AudioPlayThread2(SocketView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // The loop plays nothing unless sessionState is 2 or 4 and audio is queued; it then
        // retries at once without sleeping.
        view.audioTrack.play();
        while (!view.stopAudioRequested) {
            try {
                if(!(view.player.sessionState == 2 || view.player.sessionState == 4) ||
                        view.outputSink.size()<=0) continue;


                // Audio is released once its timestamp is at least 10 behind the last video frame
                // time, or when no video time is known yet. Only audioOn 1 writes it out;
                // otherwise it is dropped.
                if (view.outputSink.peekTimestamp() <= (view.lastFrameTime - 10) || view.lastFrameTime == 0) {
                    if (view.player.audioOn == 1) {
                        view.audioTrack.write(view.outputSink.peekFrame().data, 0,view.outputSink.peekLength());

                    }
                    view.outputSink.removeFirst();
                } else if (Math.abs(view.outputSink.peekTimestamp() - view.lastFrameTime) > 5000) {
                    // audio is far ahead of the video: drop it
                    view.outputSink.removeFirst();
                }


            } catch (Exception e) {
                // The head entry is dropped on failure so it is not retried.
                view.outputSink.removeFirst();

                e.printStackTrace();

            }
        }
        view.audioTrack.stop();

    }

}
