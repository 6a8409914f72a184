/*
 * Drives SettingPage under Robolectric against a CameraStandIn on a free port, seeded with known
 * setting values and a password. open() passes a WebcamInfo carrying the camera's address, port
 * and matching password in the "selNc" extra. opened() also waits until no command is pending and
 * the camera's name is shown. Tests move each control the way a user would, then wait until both
 * the camera and the page's read-back hold the new value. Other tests check that a removed card is
 * reported, and that a busy camera or a wrong password closes the page with a toast.
 */
package com.gallazo.w_dvp2p_hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.gallazo.w_dvp2p_hd.FileListTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {
    CameraStandIn cam;
    ActivityController<SettingPage> controller;

    @Before
    public void startCamera() throws Exception {
        // Port 0 lets the camera take any free port, read back with getTcpPort, so tests never
        // collide on a bind.
        cam = new CameraStandIn("127.0.0.1", 0, -1);
        cam.setPassword("k7Pq21x");
        // opensAndShowsEverySettingOfTheCamera checks these seeded values. 600 under 0x15 shows as
        // interval item 5, 2 under 0x20 as mode item 1, and 120 under 0x1B as 60 Hz. 3, 4 and 5
        // under 0x1E, 0x1C and 0x1D show as brightness, contrast and saturation, and 10 under 0x21
        // shows as record-time progress 5.
        cam.setSetting(0x15, 600);
        cam.setSetting(0x20, 2);
        cam.setSetting(0x1B, 120);
        cam.setSetting(0x1E, 3);
        cam.setSetting(0x1C, 4);
        cam.setSetting(0x1D, 5);
        cam.setSetting(0x21, 10);
        cam.start();
    }

    @After
    public void stop() {
        // The activity is torn down before the camera. controller is null only if open() was never
        // called.
        if (controller != null) controller.pause().stop().destroy();
        cam.stop();
    }

    // the camera as the list saved it, with its own password
    SettingPage open() {
        WebcamInfo info = new WebcamInfo();
        info.setIp("127.0.0.1");
        info.setMediaPort(cam.getTcpPort());
        // Must equal the camera's password; wrongPasswordClosesThePage changes the camera's
        // password instead.
        info.setSecret("k7Pq21x");
        controller = Robolectric.buildActivity(SettingPage.class, new Intent().putExtra("selNc", info)).setup();
        return controller.get();
    }

    SettingPage opened() {
        SettingPage page = open();
        // A currentCmd of 0 with the camera's name on screen means the first reads have arrived
        // and nothing is outstanding.
        waitFor(() -> page.currentCmd == 0 && "STANDIN001".equals(page.nameView.getText().toString()));
        return page;
    }

    @Test
    public void opensAndShowsEverySettingOfTheCamera() {
        SettingPage page = opened();
        assertEquals(5, page.recordIntervalSpinner.getSelectedItemPosition());
        assertEquals(1, page.modeSpinner.getSelectedItemPosition());
        assertEquals(R.id.radioButton_60Hz, page.frequencyGroup.getCheckedRadioButtonId());
        assertEquals(3, page.brightnessBar.getProgress());
        assertEquals(4, page.contrastBar.getProgress());
        assertEquals(5, page.saturationBar.getProgress());
        assertEquals(5, page.recordTimeBar.getProgress());
        assertTrue(page.brightnessBar.isEnabled());
        assertEquals(View.GONE, page.errorView.getVisibility());
    }

    /** The user puts a finger on the bar's left end, drags it to progress and lets go. */
    static void drag(SeekBar bar, int progress) {
        // Maps progress to an x position across the track between the two paddings. For example,
        // with no padding, width 200 and max 20, progress 12 lands at x = 120. The finger goes
        // down at the left end, moves halfway, moves to the target and lifts there.
        int left = bar.getPaddingLeft();
        float x = left + (bar.getWidth() - left - bar.getPaddingRight()) * progress / (float) bar.getMax();
        float[][] moves = {{MotionEvent.ACTION_DOWN, left}, {MotionEvent.ACTION_MOVE, (left + x) / 2},
                {MotionEvent.ACTION_MOVE, x}, {MotionEvent.ACTION_UP, x}};
        long now = SystemClock.uptimeMillis();
        for (float[] move : moves) {
            // the finger's moves end with the window the bar is in, e.g. when its dialog closes
            if (bar.isAttachedToWindow()) {
                // Every event reuses one timestamp and the bar's vertical middle.
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) move[0], move[1], bar.getHeight() / 2f, 0));
            }
        }
    }

    void change(SettingPage page, Runnable action, int getCode, int value, IntSupplier readBack) {
        action.run();
        // Returns only when three things agree: nothing is pending on the page, the camera holds
        // value under getCode, and the page's settings field has read the same value back. A write
        // that is never read back therefore still times out.
        waitFor(() -> page.currentCmd == 0 && cam.getSetting(getCode) == value && readBack.getAsInt() == value);
    }

    @Test
    public void eachControlReachesTheCameraAndIsReadBack() {
        SettingPage page = opened();
        // Brightness travels under 0x1E. The key press then moves it one increment beyond 12.
        change(page, () -> drag(page.brightnessBar, 12), 0x1E, 12, () -> page.settings.brightness);
        int step = page.brightnessBar.getKeyProgressIncrement(); // a key moves the bar with no touch
        change(page, () -> page.brightnessBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)),
                0x1E, 12 + step, () -> page.settings.brightness);
        change(page, () -> drag(page.contrastBar, 13), 0x1C, 13, () -> page.settings.contrast);
        change(page, () -> drag(page.saturationBar, 14), 0x1D, 14, () -> page.settings.saturation);
        // For record time, progress and stored value differ: a drag to progress 20 must reach 25
        // both on the camera and in settings.
        change(page, () -> drag(page.recordTimeBar, 20), 0x21, 25, () -> page.settings.recordTime);
        // Spinner and radio choices are checked as camera values: interval item 6 as 1800, mode
        // item 0 as 1, and 50 Hz as 100.
        change(page, () -> page.recordIntervalSpinner.setSelection(6), 0x15, 1800, () -> page.settings.recordInterval);
        change(page, () -> page.modeSpinner.setSelection(0), 0x20, 1, () -> page.settings.modeValue);
        change(page, () -> page.frequencyGroup.check(R.id.radioButton_50Hz), 0x1B, 100, () -> page.settings.frequency);
    }

    @Test
    public void buttonsSendQualityAndSnapshotAndOpenTheWifiPage() {
        SettingPage page = opened();
        page.qualitySwitch.performClick();
        // the stand-in keeps setter 0x65 under getter code 0x25
        waitFor(() -> page.currentCmd == 0 && cam.getSetting(0x25) == 2);
        page.snapshotButton.performClick();
        // Exactly one file must appear, the one made by this click.
        waitFor(() -> page.currentCmd == 0 && cam.getFileNames().size() == 1);
        assertEquals("SnapShot OK", ShadowToast.getTextOfLatestToast());
        page.wifiSettingsButton.performClick();
        // The Wi-Fi button is only checked for the view intent it starts, a fixed page at the
        // camera's address.
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/wireless/apcli.asp", browser.getDataString());
    }

    @Test
    public void pollingShowsARemovedCard() {
        SettingPage page = opened();
        // The card is removed after opening, so the page's own polling must notice it and show the
        // tip_nosd text while the page stays open.
        cam.setCardPresent(false);
        waitFor(() -> page.errorView.getVisibility() == View.VISIBLE);
        assertEquals(page.getString(R.string.tip_nosd), page.errorView.getText().toString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void busyCameraClosesThePage() throws Exception {
        // The other client sends its request and reads the full 5-byte reply before the page
        // opens, so that request has been answered before the page connects. The socket stays open
        // until the page finishes.
        try (Socket other = new Socket("127.0.0.1", cam.getTcpPort())) {
            new DataOutputStream(other.getOutputStream()).write(new byte[]{(byte) 0xFF, 0x07, 0, 0});
            new DataInputStream(other.getInputStream()).readFully(new byte[5]);
            SettingPage page = open();
            waitFor(page::isFinishing);
            assertEquals("Other application is operating!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void wrongPasswordClosesThePage() {
        // Only the camera's password changes; open() still gives the page the old one.
        cam.setPassword("other");
        SettingPage page = open();
        waitFor(page::isFinishing);
        assertEquals("Error Password!", ShadowToast.getTextOfLatestToast());
    }
}
