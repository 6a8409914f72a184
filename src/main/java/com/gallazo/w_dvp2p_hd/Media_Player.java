/*
 * Prepares a MediaPlayer asynchronously for the Uri in the launching intent and shows its video on
 * the SurfaceView once the surface exists. The player is released when the activity is destroyed.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a downloaded file, given as the intent's data Uri; its listeners start playback once the
 * player is prepared.
 */
public class Media_Player extends Activity implements SurfaceHolder.Callback {

	MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media__player);
		((SurfaceView) findViewById(R.id.mediaView1)).getHolder().addCallback(this);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
		mediaPlayer.setOnPreparedListener(new PreparedListener(this));
		try {
			// If setDataSource or prepareAsync fails, the error is only printed and the screen
			// stays empty.
			mediaPlayer.setDataSource(this, getIntent().getData());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Without a display surface the player has nowhere to draw its video.
		mediaPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
