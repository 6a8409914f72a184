/*
 * Runs P2P_Player through Robolectric against AVAPIs, whose static devicePassword is set by setUp
 * and whose damagedFrame is reset by tearDown, and checks EditHotspots' results. showOn plants a
 * bitmap-backed holder in the view's overlay thread and reports the surface, so shownFrame can
 * read the frame number drawn as 16 cells. A ShadowAudioTrack listener collects every written
 * audio byte into played, which a test compares with a 440 Hz tone. tearDown destroys the surface
 * before the activity and removes the listener.
 */
package com.gallazo.w_dvp2p_hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.widget.EditText;

import com.tutk.IOTC.AVAPIs;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The TUTK viewer P2P_Player against the SDK stand-in, and the hotspot editor. */
@RunWith(RobolectricTestRunner.class)
public class TutkViewerTest {
    /**
     * The password AVAPIs accepts; opening with any other must fail.
     */
    static final String PASSWORD = "tutk5566";
    ActivityController<P2P_Player> controller;
    StreamView view;
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends every byte any AudioTrack writes, locked on played because the audio thread writes
     * while the test reads.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        AVAPIs.devicePassword = PASSWORD;
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        if (view != null) view.surfaceDestroyed(view.getHolder());
        if (controller != null) controller.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(listener);
        // damagedFrame is static, so it goes back to -1, its value when no test asks for a damaged
        // frame.
        AVAPIs.damagedFrame = -1;
    }

    /** P2P_Player started with its P2PID and P2PPASS extras (no code of the app starts it). */
    P2P_Player open(String password) {
        // The extras P2P_Player reads: a P2PID and P2PPASS.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), P2P_Player.class)
                .putExtra("P2PID", "ABCD-123456-EFGHI").putExtra("P2PPASS", password);
        controller = Robolectric.buildActivity(P2P_Player.class, intent).setup();
        view = controller.get().p2pVideoView;
        return controller.get();
    }

    /** Robolectric's SurfaceView holder gives no canvas: hand the overlay thread one on a bitmap, then report the surface as Android does. */
    SurfaceHolder showOn(Bitmap screen) throws Exception {
        // The overlay thread's private holder is replaced by reflection before surfaceCreated and
        // surfaceChanged, so the thread draws into the bitmap from its start.
        SurfaceHolder surface = AppStartTest.drawingOn(screen);
        Field overlay = StreamView.class.getDeclaredField("overlayThread");
        overlay.setAccessible(true);
        Field holder = OverlayRenderThread.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(overlay.get(view), surface);
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, 0, screen.getWidth(), screen.getHeight());
        return surface;
    }

    /** The frame number the stand-in drew as 16 white/black cells at (8 + 12 * i, 8), read off the screen. */
    static int shownFrame(Bitmap screen, Object lock) {
        // Reading under the lock passed in keeps the 16 samples together with any drawing done
        // under the same lock.
        synchronized (lock) {
            int n = 0;
            for (int bit = 0; bit < 16; bit++) {
                // Each cell is sampled 6 px in from its corner, most significant bit first, and
                // counts as white when red + green + blue exceeds 384. Example: if only the last
                // two cells are white, n is 3.
                int c = screen.getPixel(14 + 12 * bit, 14);
                n = n << 1 | (Color.red(c) + Color.green(c) + Color.blue(c) > 384 ? 1 : 0);
            }
            return n;
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle and 20 ms sleep, and the loop fails after 10 s
        // of real time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void showsTheDevicesFramesAndPlaysItsSound() throws Exception {
        P2P_Player player = open(PASSWORD);
        assertFalse(player.isFinishing());
        // A non-negative avIndex means the AV channel opened during setup.
        assertTrue(view.avIndex >= 0);
        Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        SurfaceHolder surface = showOn(screen);

        // A number above 0 and then one more than 2 past the first show that frames keep arriving.
        waitFor(() -> shownFrame(screen, surface) > 0);
        int first = shownFrame(screen, surface);
        waitFor(() -> shownFrame(screen, surface) > first + 2);

        waitFor(() -> { synchronized (played) { return played.size() >= 640; } });
        byte[] tone = new byte[640];
        // Expected: 320 samples of a 440 Hz sine at 8000 samples per second and amplitude 8000, in
        // 16-bit little-endian form, which is 640 bytes or 40 ms. Example: sample 1 is 2710,
        // giving the bytes 0x96 and 0x0A.
        for (int i = 0; i < 320; i++) {
            int s = (int) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        synchronized (played) {
            assertArrayEquals(tone, Arrays.copyOf(played.toByteArray(), 640));
        }
    }

    @Test
    public void aDamagedFrameIsSkipped() throws Exception {
        // With frame 2 marked damaged, the shown number must still get past 2.
        AVAPIs.damagedFrame = 2;
        open(PASSWORD);
        Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        SurfaceHolder surface = showOn(screen);
        waitFor(() -> shownFrame(screen, surface) > 2);
    }

    /** Leaving the viewer and coming back destroys its surface and makes it again, as Android does; each callback returns. */
    @Test
    public void theSurfaceCanBeMadeAgainAfterItWasDestroyed() throws Exception {
        open(PASSWORD);
        SurfaceHolder surface = showOn(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Each callback must return after a destroy, including a second create and change on the
        // same holder.
        view.surfaceDestroyed(surface);
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, 0, 320, 240);
        view.surfaceDestroyed(surface);
    }

    @Test
    public void aWrongPasswordShowsP2PFailedAndFinishes() {
        P2P_Player player = open("wrong");
        // The failure shows during setup: avIndex is negative, "P2P failed!" is toasted, and the
        // activity finishes.
        assertTrue(view.avIndex < 0);
        assertEquals("P2P failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void editHotspotsReturnsTheEnteredNetworkOnSaveAndCancelsOnClose() {
        // Save returns the typed SSID and password; Cancel returns the ssid it was started with
        // ("Old"), not the typed "Other".
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditHotspots.class);
        EditHotspots edit = Robolectric.buildActivity(EditHotspots.class, start).setup().get();
        ((EditText) edit.findViewById(R.id.editHotSSID)).setText("CamNet");
        ((EditText) edit.findViewById(R.id.editHotPassword)).setText("pw123456");
        edit.findViewById(R.id.btnOK).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("CamNet", shadowOf(edit).getResultIntent().getStringExtra("ssid"));
        assertEquals("pw123456", shadowOf(edit).getResultIntent().getStringExtra("pass"));

        EditHotspots cancel = Robolectric.buildActivity(EditHotspots.class, new Intent(start).putExtra("ssid", "Old")).setup().get();
        ((EditText) cancel.findViewById(R.id.editHotSSID)).setText("Other");
        cancel.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertEquals("Old", shadowOf(cancel).getResultIntent().getStringExtra("ssid"));
    }
}
