/*
 * Consumes view.audioQueue on its own thread and writes frames to view.audioTrack, holding
 * view.audioLock for each step. The track is started on entry and stopped once audioStopRequested
 * ends the loop. With bufferedPlayback on, audio follows the video: it waits while
 * MyTextureView.prebuffering is set, and it compares each frame's timestamp with
 * view.lastTimestamp, which H264DecoderThread updates as it feeds frames.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;

/**
 * Plays audio frames from view.audioQueue until audioStopRequested is set. Frames are written to
 * the track only while the player's audioOn is 1; otherwise they are dequeued silently.
 */
public class AudioPlayThread extends Thread {
	final MyTextureView view;

	public AudioPlayThread(MyTextureView textureView) {
		this.view = textureView;
	}
	@Override
	public void run() {
		Log.e("SocketView:", "run audio thread");
		view.audioTrack.play();
		while (true)
		{
			try {
				if (!view.audioStopRequested){
					synchronized (view.audioLock) {
					// An empty queue also resets video prebuffering.
					if (view.audioQueue.size() > 0){

						if (!MyTextureView.bufferedPlayback)
						{
							if (view.playerHost.audioOn == 1)
								view.audioTrack.write(view.audioQueue.peekFrame().data, 0, view.audioQueue.peekLength());
							view.audioQueue.removeFirst();
						}
						else
						{
							if (MyTextureView.prebuffering) {
								Thread.sleep(5);
							} else {
								if ((view.audioQueue.peekTimestamp() == 0) || (view.lastTimestamp == 0)){
									if (view.playerHost.audioOn == 1)
										view.audioTrack.write(view.audioQueue.peekFrame().data, 0, view.audioQueue.peekLength());
									view.audioQueue.removeFirst();
								} 
								else
								{
									// Frames more than 200 timestamp units ahead of the video
									// wait, those more than 200 behind are dropped, and the rest
									// play. For example, with lastTimestamp 10000, a frame at
									// 10300 waits, 9700 is dropped and 10150 plays.
									if ((view.audioQueue.peekTimestamp() - view.lastTimestamp) > 200) {
										Thread.sleep(5);
									} 
									else 
									{
										if ((view.lastTimestamp - view.audioQueue.peekTimestamp()) > 200) {
											view.audioQueue.removeFirst();
											Thread.sleep(5);
										}
										else
										{
											if (view.playerHost.audioOn == 1)
												view.audioTrack.write(view.audioQueue.peekFrame().data, 0, view.audioQueue.peekLength());
											view.audioQueue.removeFirst();
										}
									}
								}
							}
						}
						
						
					}
					else
						MyTextureView.prebuffering = true;
					}

				}
				else
					break;

			} catch (Exception exception) {
				// Any exception drops the head frame and the loop carries on; only
				// audioStopRequested ends it.
				view.audioQueue.removeFirst();
				exception.printStackTrace();
			}
		}
		view.audioTrack.stop();
	}
}
