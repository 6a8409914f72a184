/*
 * Activity holding one static socket and its streams to the camera, opened on a new thread at each
 * resume. Once the socket is open, onStreamStarted starts a timer for periodic status queries and
 * schedules the controls to hide. The current and next steps live in curStep and nextStep, and
 * statusQueryTask hands each run to stepRunner. Messages 241 and 244 to PlaybackHandler link a
 * request to its reply. Pause cancels the timer and the hide task and then closes the socket, so
 * nothing keeps polling in the background.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Timer;

/**
 * Single-socket player: one command socket to the camera (port 5566), polled for its status, with
 * record and snapshot requests run as steps 195-199 after a control-right check.
 */
public class RTSP_AV_Playback extends Activity {

	/**
	 * Static, so these are shared by every instance and reachable by the socket helper classes.
	 */
	static Socket socket;
	static DataOutputStream outputStream;
	static DataInputStream inputStream;
	String tag = "RTSP_AV_Playback";
	String host;
	/**
	 * Fixed here; onCreate sets only the host.
	 */
	int port = 5566;
	// 192 idle, 194 status query, 195 snapshot, 196 record start, 197 record stop requested.
	int curStep = 192;
	int nextStep = 194;
	boolean noSdCard = false;
	boolean noSpace = false;
	boolean snapping = false;
	boolean recording = false;
	boolean blinking = false;
	boolean notifyRecordState = false;
	boolean hideTaskStopped = true;
	Handler handler = new PlaybackHandler(this);
	AlphaAnimation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
	View controlsView;
	View menuLayout;
	View menuView;
	ImageButton recordButton;
	ImageView statusIcon;
	Timer timer;
	TransferTaskStarter stepRunner = new TransferTaskStarter(this);
	Runnable transferRunnable = new RootRightChecker(this);
	Runnable startTask = new SocketResetter(this);
	Runnable hideTask = new HideControlsTask(this);
	Runnable statusQueryTask = new Runnable() {
		public void run() {
			stepRunner.runStep();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rtsp_av_playback);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			host = extras.getString("ipaddr");
		if (host == null)
			host = new WifiAdmin(this).getGatewayAddress();
		if (host == null) {
			// With no address nothing can connect, so the activity ends before any view is wired.
			// The return keeps the unset views from being used.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_wifinotfound), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		controlsView = findViewById(R.id.controlsView);
		menuLayout = findViewById(R.id.menuLayout);
		menuView = findViewById(R.id.menuView);
		statusIcon = findViewById(R.id.statusIcon);
		recordButton = findViewById(R.id.btnRecord);
		recordButton.setOnClickListener(new RecordClickListener(this));
		findViewById(R.id.btnSnap).setOnClickListener(new SnapClickListener(this));
		blinkAnimation.setDuration(600L);
		// An endless reversing fade of 600 ms each way makes the status icon blink.
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		statusIcon.setAnimation(blinkAnimation);
	}

	@Override
	public void onResume() {
		super.onResume();
		new Thread(new SocketOpener(this)).start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The hide task and the timer are stopped before the socket closes, and the timer is
		// nulled so the next start builds a new one.
		hideTaskStopped = true;
		handler.removeCallbacks(hideTask);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The closer runs directly on this thread, not on a worker.
		new SocketCloser(this).run();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap brings the controls back; the hide task takes them away again.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			controlsView.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.VISIBLE);
		}
		return true;
	}

	/**
	 * Runs once the socket is open: polls the status every 5 s and hides the controls every 5 s.
	 */
	void onStreamStarted() {
		// The null check keeps a repeated start from adding a second timer. The first query runs
		// with no delay.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new StatusTimerTask(this), 0L, 5000L);
		}
		hideTaskStopped = false;
		// Removing and then reposting makes the controls hide 5 s after the latest start, not
		// after an earlier one.
		handler.removeCallbacks(hideTask);
		handler.postDelayed(hideTask, 5000L);
	}

	/**
	 * The next transfer is a status query (0x12); its reply ends in message 244.
	 */
	void prepareStatusQuery() {
		// Both are set to 194 so later runs keep querying status until another step is chosen.
		curStep = 194;
		nextStep = 194;
	}

	/**
	 * Asks for a status query after delay ms, through message 241.
	 */
	void requestStatus(int delay) {
		handler.sendEmptyMessageDelayed(241, delay);
	}
}
