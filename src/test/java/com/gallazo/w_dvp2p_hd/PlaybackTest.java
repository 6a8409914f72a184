package com.gallazo.w_dvp2p_hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.CameraStandIn;

/** RTSP_AV_Playback against the camera stand-in on 127.0.0.1:5566, and Media_Player on a downloaded file. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every test uses the same fixed port 5566. The previous test's camera may still hold that
     * port for a short time, which is why startCamera retries.
     */
    CameraStandIn cam = new CameraStandIn("127.0.0.1", 5566, -1);
    ActivityController<RTSP_AV_Playback> controller;
    RTSP_AV_Playback playback;

    @Before
    public void startCamera() throws Exception {
        // Retries only on BindException, every 100 ms. The throw comes when i reaches 101, so
        // after 102 failed binds, about 10 s in all. Any other exception fails the test at once.
        // aFailedOpenIsFollowedByAResetOfTheSocket calls this again to bring up a replacement
        // camera.
        for (int i = 0; ; i++) {
            try {
                cam.start();
                return;
            } catch (BindException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stop() {
        // controller is null when a test has already destroyed the activity itself, so it is never
        // paused twice.
        if (controller != null) controller.pause().stop().destroy();
        cam.stop();
    }

    /** Started as Socket_Player's callers start a camera on the LAN (its address in "ipaddr"), until its socket is open. */
    RTSP_AV_Playback open() throws InterruptedException {
        return open(null);
    }

    /**
     * The same with poll in place of the 5 s status timer: a test that ticks itself gives a Timer with no task, so no
     * status query of the timer is in flight when it changes the camera.
     */
    RTSP_AV_Playback open(Timer poll) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RTSP_AV_Playback.class).putExtra("ipaddr", "127.0.0.1");
        controller = Robolectric.buildActivity(RTSP_AV_Playback.class, intent).create();
        playback = controller.get();
        // Assigned between create() and start(), before the remaining lifecycle calls run.
        playback.timer = poll;
        controller.start().postCreate(null).resume().visible();
        // waitFor idles the main looper on every pass, which is what lets the posted message that
        // clears hideTaskStopped run.
        waitFor(() -> !playback.hideTaskStopped); // the socket is open (message 240)
        return playback;
    }

    /** Runs the due main-thread messages one by one until a status query (step 194) has been answered (back to 192). */
    void awaitStatus() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean asked = false;
        // Gives up after 10 s of wall time. While the looper is idle, the reply has not been
        // posted yet, so the loop sleeps 5 ms instead of spinning.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Runs one message at a time so that every intermediate curStep is seen. Idling the
            // whole looper could pass 194 and return to 192 between two checks, and asked would
            // then never be set. A 192 seen before any 194 does not count, so the method cannot
            // return before its query has been sent.
            looper.runOneTask();
            if (playback.curStep == 194) asked = true;
            else if (asked && playback.curStep == 192) return;
        }
        fail("no status reply, step " + playback.curStep);
    }

    /** The timer's next tick, at once. */
    void tick() throws InterruptedException {
        // Runs the task on the test thread rather than through a Timer, so the tick happens
        // exactly here.
        new StatusTimerTask(playback).run();
        awaitStatus();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, so a condition that is already true returns without idling
        // the looper. Otherwise each pass idles the main looper and sleeps 10 ms, and the test
        // fails once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    static int drawableId(View view) {
        // Compares drawables by the resource id they were created from. Only ImageViews such as
        // recordButton and statusIcon are accepted; any other view throws ClassCastException.
        return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensTheSocketQueriesTheStatusAndClosesOnPause() throws Exception {
        // With no card, the status reply sets noSdCard and shows the nosd icon, which proves that
        // the query was answered.
        cam.setCardPresent(false);
        open();
        waitFor(() -> playback.statusIcon.getVisibility() == View.VISIBLE);
        assertTrue(RTSP_AV_Playback.socket.isConnected());
        assertTrue(playback.noSdCard);
        assertEquals(R.drawable.nosd, drawableId(playback.statusIcon));

        // pause() alone must close the socket, drop the stream and the timer, and leave curStep at
        // 192.
        controller.pause();
        assertNull(RTSP_AV_Playback.socket);
        assertNull(RTSP_AV_Playback.outputStream);
        assertNull(playback.timer);
        assertEquals(192, playback.curStep);
        controller.stop().destroy();
        // Cleared so that stop() in @After does not pause an activity that is already destroyed.
        controller = null;
    }

    @Test
    public void recordStartsAndStopsAfterTheControlCheck() throws Exception {
        // With an empty Timer, the only queries are the ones sent by tick() and by the clicks. The
        // first tick gives the activity a status before the record click.
        open(new Timer());
        tick();
        playback.recordButton.performClick();
        awaitStatus();
        assertTrue(cam.isRecording());
        assertEquals("Webcam is recording now!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.stop_rec, drawableId(playback.recordButton));
        assertEquals(R.drawable.on_rec, drawableId(playback.statusIcon));
        assertEquals(View.INVISIBLE, playback.menuView.getVisibility());

        // While recording, a snapshot is refused with an immediate toast; no awaitStatus is needed
        // because the refusal involves no camera round trip.
        playback.findViewById(R.id.btnSnap).performClick();
        assertEquals("TF Card busy now", ShadowToast.getTextOfLatestToast());

        playback.recordButton.performClick();
        awaitStatus();
        assertFalse(cam.isRecording());
        assertEquals("Webcam recording stoped", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.rec, drawableId(playback.recordButton));
        // Stopping the recording leaves a VID_ file on the camera's card.
        assertTrue(cam.getFileNames().stream().anyMatch(n -> n.startsWith("VID_")));
    }

    @Test
    public void snapshotTakesAPicture() throws Exception {
        open(new Timer());
        tick();
        playback.findViewById(R.id.btnSnap).performClick();
        awaitStatus();
        assertEquals("Snapshot success.", ShadowToast.getTextOfLatestToast());
        // The picture appears on the camera as an IMG_ file.
        assertTrue(cam.getFileNames().stream().anyMatch(n -> n.startsWith("IMG_")));
    }

    @Test
    public void refusalsFollowTheCameraStatusAndTheControlCheck() throws Exception {
        cam.setCardPresent(false);
        open(new Timer());
        tick();
        // The refusal comes synchronously from the last tick's status, so no looper pumping is
        // needed.
        playback.recordButton.performClick();
        assertEquals("NO TF Card", ShadowToast.getTextOfLatestToast());

        cam.setCardPresent(true);
        // A capacity of 1000 must show as a full card. The next tick updates the icon before the
        // snapshot click.
        cam.setCardCapacity(1000);
        tick();
        assertEquals(R.drawable.cardfull, drawableId(playback.statusIcon));
        playback.findViewById(R.id.btnSnap).performClick();
        assertEquals("TF Card Full", ShadowToast.getTextOfLatestToast());

        // Capacity is restored, so the busy flag is the only reason left for a refusal.
        cam.setCardCapacity(1L << 30);
        cam.setBusy(true);
        tick();
        playback.recordButton.performClick();
        assertEquals("Snapping,TF card busy now", ShadowToast.getTextOfLatestToast());
        // None of the refused clicks created a file.
        assertTrue(cam.getFileNames().isEmpty());

        cam.setBusy(false);
        tick();
        // A second client sends its request, and the test reads the 5-byte reply and checks that
        // its last byte is 0x30 before the record click. The socket stays open through the click.
        // The toast arrives asynchronously, hence waitFor.
        try (Socket other = new Socket("127.0.0.1", 5566)) {
            OutputStream out = other.getOutputStream();
            out.write(new byte[] {(byte) 0xFF, 7, 0, 0});
            assertEquals(0x30, other.getInputStream().readNBytes(5)[4]);
            playback.recordButton.performClick();
            waitFor(() -> "Other application is operating!".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(cam.isRecording());
    }

    @Test
    public void aTapShowsTheControlsAndTheyHideAgain() throws Exception {
        open();
        assertEquals(View.INVISIBLE, playback.controlsView.getVisibility());
        // Down and up at the same instant and at the same point make a tap with no movement.
        long now = SystemClock.uptimeMillis();
        playback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        playback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, playback.controlsView.getVisibility());
        assertEquals(View.VISIBLE, playback.recordButton.getVisibility());
        // Advancing the main looper's clock by 5 s runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, playback.controlsView.getVisibility());
        assertEquals(View.INVISIBLE, playback.recordButton.getVisibility());
    }

    @Test
    public void aFailedOpenIsFollowedByAResetOfTheSocket() throws Exception {
        // The running camera is stopped and replaced by an unstarted one on the same port, so the
        // first connection attempt is refused.
        cam.stop();
        cam = new CameraStandIn("127.0.0.1", 5566, -1);
        cam.setCardPresent(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RTSP_AV_Playback.class).putExtra("ipaddr", "127.0.0.1");
        // Only create() and start() are called. SocketOpener is then run synchronously on this
        // thread, so its failure is complete before the assertion.
        controller = Robolectric.buildActivity(RTSP_AV_Playback.class, intent).create().start();
        playback = controller.get();
        new SocketOpener(playback).run();
        assertNull(RTSP_AV_Playback.outputStream);
        // The activity must reach the camera that starts now with no further open call from the
        // test. awaitStatus waits for a status answered over the new socket.
        startCamera();
        awaitStatus();
        assertTrue(RTSP_AV_Playback.socket.isConnected());
        // noSdCard can only have come from this camera, which was set up without a card before it
        // started.
        assertTrue(playback.noSdCard);
    }

    @Test
    public void theFilePlayerStopsWhenItsSurfaceIsDestroyed() throws Exception {
        // The temporary clip is empty; only the stop path is under test.
        File clip = File.createTempFile("clip", ".264");
        clip.deleteOnExit();
        PlayVideoThread video = new PlayVideoThread(RuntimeEnvironment.getApplication(), null);
        video.start(clip.getPath(), 320, 240);
        // the callback runs on a thread of its own, so a join that never returns fails the test and does not hang it
        Thread destroy = new Thread(() -> video.surfaceDestroyed(video.getHolder()));
        destroy.start();
        destroy.join(10000);
        // A thread still alive after 10 s means surfaceDestroyed blocked.
        assertFalse(destroy.isAlive());
    }

    @Test
    public void mediaPlayerPlaysADownloadedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the camera with sample files and copies the first .AVI into the download folder,
        // under a directory named after the camera's address.
        cam.seedSampleFiles();
        String name = cam.getFileNames().stream().filter(n -> n.endsWith(".AVI")).findFirst().get();
        File file = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.downpath) + "/127.0.0.1/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), cam.getFileBytes(name));
        Uri uri = FileShareProvider.getUri(file);
        // ShadowMediaPlayer needs each source registered with addMediaInfo. This one is registered
        // under the same Uri the activity receives, with a 2000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));

        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").setClass(app, Media_Player.class);
        ActivityController<Media_Player> media = Robolectric.buildActivity(Media_Player.class, open).setup();
        // setup() takes the activity through to visible; idling the looper then lets any posted
        // preparation and start run.
        ShadowLooper.idleMainLooper();
        MediaPlayer player = media.get().mediaPlayer;
        assertEquals(uri, shadowOf(player).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Torn down here because this controller is local and @After does not see it.
        media.pause().stop().destroy();
    }
}
