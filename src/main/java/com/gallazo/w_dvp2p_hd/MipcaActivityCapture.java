/*
 * Lays out a full-screen preview with a close button, asks for camera permission if needed, and
 * starts frameSource on resume and stops it on pause. Each frame the source delivers reaches
 * decode, which runs a QR reader over a binarized luminance image; frames without a code are
 * dropped silently. On the first success it plays the notification sound, returns the text and
 * finishes, and the isFinishing check then makes later frames do nothing. Because frameSource is
 * static and replaceable, another supplier can feed bitmaps through decode(Bitmap).
 */
package com.gallazo.w_dvp2p_hd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code from the frames of frameSource (the phone's camera unless replaced) and returns
 * its text as extra "result" with RESULT_OK.
 */
public class MipcaActivityCapture extends Activity {

	/** Hands camera frames to the scanner (decode) while started. */
	public interface FrameSource {
		void start(MipcaActivityCapture capture, SurfaceHolder holder);

		void stop();
	}

	/**
	 * Static, so it is shared across instances, and each start hands it the current activity.
	 */
	public static FrameSource frameSource = new CameraFrameSource();

	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	private MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		layout.addView(preview);
		Button back = new Button(this);
		back.setText(R.string.close);
		back.setOnClickListener(new FinishClickListener(this));
		layout.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
		holder = preview.getHolder();
		// This is null when no notification sound can be loaded, which is why every use checks it.
		mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new CompletionListener(this));
		}
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// The source is restarted after a grant, because an earlier start could not open the
			// camera without permission.
			frameSource.stop();
			frameSource.start(this, holder);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Started on every resume and paired with stop in onPause, so the camera is released while
		// the activity is in the background.
		frameSource.start(this, holder);
	}

	@Override
	protected void onPause() {
		frameSource.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/** Decodes one frame; the first QR code found ends the scan. */
	public void decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		// getPixels fills ARGB ints row by row with a stride of width. For example, a 640x480
		// frame needs 307200 ints.
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		decode(new RGBLuminanceSource(width, height, pixels));
	}

	void decode(LuminanceSource source) {
		// Frames that arrive after a result was found are ignored, so the result is set only once.
		if (isFinishing()) {
			return;
		}
		String text;
		try {
			// HybridBinarizer turns luminance into black and white using local thresholds.
			// ReaderException covers not-found, checksum and format failures alike.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return; // no QR code in this frame
		}
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		// Frames keep arriving until onPause stops the source.
		finish();
	}

	/** Preview frames of the phone's camera, shown on the holder's surface. */
	static class CameraFrameSource implements FrameSource, SurfaceHolder.Callback, Camera.PreviewCallback {
		private MipcaActivityCapture capture;
		private Camera camera;

		public void start(MipcaActivityCapture capture, SurfaceHolder holder) {
			this.capture = capture;
			// Registers for surface events. If the surface already exists, the camera is opened
			// right away, because surfaceCreated will not fire again for it.
			holder.addCallback(this);
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				surfaceCreated(holder);
			}
		}

		public void stop() {
			if (camera != null) {
				// The callback is removed before stopping and releasing, so no frame is delivered
				// for a released camera.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// Repeated calls do nothing: an open camera is kept, and nothing opens before start
			// has set capture.
			if (camera != null || capture == null) {
				return;
			}
			try {
				camera = Camera.open();
				// Only the on-screen preview is rotated; the frame data handed to decode keeps the
				// sensor's orientation.
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(this);
				camera.startPreview();
			} catch (Exception e) {
				// no camera, or no permission yet
				stop();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			stop();
		}

		public void onPreviewFrame(byte[] data, Camera camera) {
			// The preview size is read for each frame, and the whole Y plane is passed with no
			// crop and no mirroring (false).
			Camera.Size size = camera.getParameters().getPreviewSize();
			capture.decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false));
		}
	}
}
