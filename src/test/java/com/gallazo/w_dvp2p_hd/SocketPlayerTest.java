package com.gallazo.w_dvp2p_hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CameraStandIn;

/** The live view (Socket_Player) against the camera stand-in on 127.0.0.1:5566, opened as a tap in List1 opens it. */
@RunWith(RobolectricTestRunner.class)
public class SocketPlayerTest {
    /**
     * The unique id stored with the camera's row and sent as the stkp2pid extra;
     * assertRestartScheduled expects the restart intent to carry it back.
     */
    static final String UID = "STANDIN0000000000001";
    final Application app = RuntimeEnvironment.getApplication();
    CameraStandIn cam;
    ActivityController<Socket_Player> controller;
    Socket_Player player;
    /**
     * The texture given to videoView in open, which stop must destroy through the same listener.
     */
    SurfaceTexture texture;
    /**
     * Set only by showing, so Screen checks are valid only after connected or showing.
     */
    Screen screen;

    @Before
    public void startCamera() throws Exception {
        cam = new CameraStandIn("127.0.0.1", 5566, 0);
        // Port 5566 can still be bound when a test begins, so start is retried every 100 ms; the
        // BindException is rethrown on the 102nd failure, after about 10 s.
        for (int i = 0; ; i++) {
            try {
                cam.start();
                break;
            } catch (BindException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        // Stored with the server's current password so that List1 lists the camera and saved()
        // finds its row at index 0.
        new WebcamDatabase(app).insertWebcam("sportdv000", "admin", "admin", "127.0.0.1", 5566, 7070,
                "H", UID, cam.getPassword(), 0, 0, "Garden camera");
        // batteryLevel is static; a value left by an earlier test could already equal the server's
        // battery and end showing's first wait too early.
        Socket_Player.batteryLevel = 0;
        // Gives every data source an empty MediaInfo so that ShadowMediaPlayer accepts whatever
        // the player asks it to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stop() {
        if (controller != null) {
            // Surfaces are torn down through the same callbacks open used, before the activity is
            // paused and destroyed; the server stops last.
            player.videoView.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
            player.iconView.surfaceDestroyed(player.iconView.getHolder());
            controller.pause().stop().destroy();
        }
        cam.stop();
    }

    /** Socket_Player started with the extras and flags a tap in List1 gives it; then its views get their surfaces. */
    void open(String password) {
        // The bundle holds the extras a List1 tap gives: nettype 1 and a null SERVERLIST.
        Bundle extras = new Bundle();
        extras.putString("stkp2pid", UID);
        extras.putString("stkp2ppass", password);
        extras.putInt("nettype", 1);
        extras.putString("ipaddr", "127.0.0.1");
        extras.putStringArrayList("SERVERLIST", null);
        open(new Intent(app, Socket_Player.class).putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void open(Intent intent) {
        // setup() runs the activity up to resumed, but Robolectric gives its views no surfaces, so
        // videoView gets a 640x480 texture and iconView gets surfaceCreated afterwards.
        controller = Robolectric.buildActivity(Socket_Player.class, intent).setup();
        player = controller.get();
        texture = new SurfaceTexture(0);
        player.videoView.setSurfaceTexture(texture);
        player.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        player.iconView.surfaceCreated(player.iconView.getHolder());
    }

    void connected() throws Exception {
        open(cam.getPassword());
        showing();
    }

    /** Connected, polling, the first MJPEG frame decoded, and idle. */
    void showing() throws Exception {
        // The static batteryLevel matching the server's battery shows that the first status reply
        // has been handled after connecting and login.
        waitFor(() -> player.connectDone && player.rootGranted && Socket_Player.batteryLevel == cam.getBattery());
        // Once hwState is 4 and the icon view is hidden, the render thread's private surface is
        // replaced by reflection, so every later frame lands in a Screen the size of the view.
        Field renderer = MyTextureView.class.getDeclaredField("renderThread");
        Field surface = VideoRenderThread.class.getDeclaredField("surface");
        renderer.setAccessible(true);
        surface.setAccessible(true);
        waitFor(() -> player.videoView.hwState == 4 && player.iconView.getVisibility() == View.GONE);
        screen = new Screen(player.videoView.viewWidth, player.videoView.viewHeight);
        surface.set(renderer.get(player.videoView), screen);
        // A decoded frame in snapshot shows that video has arrived before ready waits for the idle
        // window.
        waitFor(() -> player.videoView.snapshot != null);
        ready();
    }

    /**
     * Idle (192) and between two rounds of the status poll (it sends at ticks 0..6 of each 37, 150 ms apart).
     * The buttons and dialogs send without waiting for a poll on the wire, so the tests click when none comes.
     */
    void ready() {
        // A currentCommand of 192 means nothing is on the wire. A poll round of 37 ticks at 150 ms
        // lasts about 5.5 s, and only ticks 0 to 6 (about 1 s) send, so a click made here goes out
        // alone.
        waitFor(() -> player.currentCommand == 192 && player.timer != null
                && player.pollCount > player.commandQueue.size() && player.pollCount < 20);
    }

    /** Waits up to 10 s, running the main looper, until done. */
    static void waitFor(BooleanSupplier done) {
        // Each pass advances the main looper by 20 ms of Robolectric time and then sleeps 20 ms of
        // real time, so queued UI work and the player's threads both move; the deadline is in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a failure rather than a silent return.
                throw new AssertionError(e);
            }
        }
    }

    /** Picks an item of the advanced menu (btnAdvance) when idle. */
    void menu(int item) {
        // Waiting first keeps the menu's command from meeting a poll on the wire.
        ready();
        player.findViewById(R.id.btnAdvance).performClick();
        click(item);
    }

    /** The next list dialog the player shows (after a camera reply). */
    AlertDialog nextDialog() {
        // The new dialog is found by identity against the one showing before the call, so call
        // this before the reply can arrive.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int item) {
        // Always acts on the latest AlertDialog, whichever screen opened it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** One status poll as the timer sends it: 0x12, then 0x25. */
    void poll() {
        ready();
        // 18 and 37 are 0x12 and 0x25; each request waits for currentCommand to return to 192, so
        // the second goes out only after the first reply.
        player.sendCommandIfIdle(12306, 18);
        waitFor(() -> player.currentCommand == 192);
        player.sendCommandIfIdle(12325, 37);
        waitFor(() -> player.currentCommand == 192);
    }

    WebcamInfo saved() {
        // Read fresh from the database each time, so it reflects what the player saved.
        return (WebcamInfo) new WebcamDatabase(app).getAllWebcams().get(0);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int icon(ImageButton button) {
        // The resource id the button's current drawable was made from; tests compare it with
        // R.drawable ids to follow icon changes.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The phone's Wi-Fi as WifiManager tells the player: on network ssid, or on none when null. */
    void wifi(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With null the WifiInfo stays blank, with no SSID or address; otherwise it gets the SSID
        // and the address 192.168.1.20.
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        }
        // The player's own WifiManager is the one shadowed, so its next query sees the change.
        shadowOf((WifiManager) player.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** restartApp: the player closes, and an alarm starts it again with the extras it had. */
    void assertRestartScheduled() {
        assertTrue(player.isFinishing());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The intent saved in the next alarm's PendingIntent must reopen Socket_Player with the
        // same UID and IP extras.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Socket_Player.class.getName(), restart.getComponent().getClassName());
        assertEquals(UID, restart.getStringExtra("stkp2pid"));
        assertEquals("127.0.0.1", restart.getStringExtra("ipaddr"));
    }

    /**
     * Robolectric's Surface of a SurfaceTexture has no buffer: the render thread draws here instead. Like a
     * Surface, it refuses to post a canvas it has not locked; failedLocks next locks throw as on a released one.
     */
    static class Screen extends Surface {
        final Bitmap bitmap;
        /**
         * wanted and taken pass one frame from the render thread to the test thread: shows sets
         * wanted, and the next post copies the bitmap into taken and clears wanted. Both are
         * volatile because the two threads share them.
         */
        volatile boolean wanted;
        volatile Bitmap taken;
        /**
         * Pairs each lockCanvas with one unlockCanvasAndPost, so a post without a lock throws.
         */
        volatile boolean locked;
        /**
         * Each lock made while failedLocks is above zero throws and uses up one count.
         */
        volatile int failedLocks;

        Screen(int width, int height) {
            // One bitmap backs every canvas, so each frame draws over the last one.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (failedLocks > 0) {
                failedLocks--;
                throw new IllegalStateException("Surface has already been released.");
            }
            locked = true;
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (!locked) throw new IllegalStateException("Surface was not locked");
            locked = false;
            if (wanted) {
                // Copied because the render thread keeps drawing into the same bitmap.
                taken = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                wanted = false;
            }
        }

        /** Whether a frame posted within 3 s shows the drawable at left, top as the overlay draws it (icons blink). */
        boolean shows(int drawable, int left, int top) {
            Bitmap icon = ((BitmapDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(drawable)).getBitmap();
            Bitmap expected = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            // The icon is drawn at its own size over opaque black with the listed paint flags, so
            // its transparent pixels are expected to be black.
            expected.eraseColor(0xFF000000);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            new Canvas(expected).drawBitmap(icon, null, new Rect(0, 0, icon.getWidth(), icon.getHeight()), paint);
            // Each pass takes the next posted frame, so a blinking icon has 3 s of frames in which
            // to appear; if none matches, the result is false.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                taken = null;
                wanted = true;
                waitFor(() -> taken != null);
                int same = 0;
                for (int x = 0; x < icon.getWidth(); x++) {
                    for (int y = 0; y < icon.getHeight(); y++) {
                        if (taken.getPixel(left + x, top + y) == expected.getPixel(x, y)) same++;
                    }
                }
                // At least 90 % of the pixels must match exactly: a 48 by 48 icon has 2304 pixels,
                // so 2074 must agree.
                if (same * 10 >= icon.getWidth() * icon.getHeight() * 9) return true;
            }
            return false;
        }
    }

    @Test
    public void connectShowsTheFramesAndTheCamerasStatus() throws Exception {
        cam.setBattery(55);
        cam.setCardPresent(false);
        // The clock starts far from now, so the 60 s check after connecting passes only if the
        // player set the camera's time.
        cam.setClock(LocalDateTime.of(2001, 1, 1, 0, 0));
        connected();
        assertTrue(Duration.between(LocalDateTime.now(), cam.getClock()).abs().getSeconds() < 60);
        assertEquals(320, player.videoView.snapshot.getWidth());
        assertEquals(240, player.videoView.snapshot.getHeight());
        // a 320x240 frame fills the 320 px wide view from y 115: battery_3 for 55 %, no card at the right
        assertTrue(screen.shows(R.drawable.battery_3, 320 - 64 - 30, 20));
        // With the 320 px width, the battery lies at x 226 and y 20, and the card icon at x 252
        // and y 68.
        assertTrue(screen.shows(R.drawable.nosd, 320 - 20 - 48, 20 + 48));
        assertTrue(screen.shows(R.drawable.video_remain, 30, 10));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndClosesThePlayer() {
        open("wrong1");
        // Two toasts come in turn: the password error when sessionState reaches 3, then the Wi-Fi
        // error once the player is finishing.
        waitFor(() -> player.sessionState == 3);
        assertEquals(app.getString(R.string.wificonfig_tip_errorpassword), toast());
        assertFalse(player.rootGranted);
        waitFor(player::isFinishing);
        assertEquals(app.getString(R.string.tip_wifierror), toast());
    }

    @Test
    public void recordSnapshotAndModeButtonsReachTheCamera() throws Exception {
        connected();
        player.shotButton.performClick();
        // The icon turning into btn_recstop is the sign that the camera answered the record
        // request.
        waitFor(() -> icon(player.shotButton) == R.drawable.btn_recstop);
        assertTrue(cam.isRecording());
        assertTrue(screen.shows(R.drawable.rec, 320 - 20 - 48, 20 + 48));
        player.modeButton.performClick();
        // Switching mode while recording is refused at once; the toast is there straight after the
        // click, with no camera round trip.
        assertEquals(app.getString(R.string.tip_modeswitchfail1), toast());
        ready();
        player.shotButton.performClick();
        waitFor(() -> icon(player.shotButton) == R.drawable.btn_recstart);
        assertFalse(cam.isRecording());
        // Recording leaves one file named VID_..., and the snapshot then makes it two.
        assertTrue(cam.getFileNames().get(0).startsWith("VID_"));

        ready();
        player.snapshotButton.performClick();
        waitFor(() -> cam.getFileNames().size() == 2);
        waitFor(() -> app.getString(R.string.tip_snapshotok).equals(toast()));

        player.modeButton.performClick();
        // After recording stops, mode switches to captureMode 2, and the overlay shows pic_remain
        // in place of video_remain.
        assertEquals(2, player.captureMode);
        assertEquals(R.drawable.mode_camera, icon(player.modeButton));
        assertTrue(screen.shows(R.drawable.pic_remain, 30, 10));
    }

    @Test
    public void resolutionPictureSizeAndWhiteBalanceDialogsSetTheCamera() throws Exception {
        connected();
        player.findViewById(R.id.btnResolution).performClick();
        click(0);
        // Item 0 of the resolution dialog must leave setting 0x14 equal to the static
        // resolutionType.
        waitFor(() -> cam.getSetting(0x14) == Socket_Player.resolutionType);
        ready();
        player.findViewById(R.id.btnPicsize).performClick();
        click(1);
        // Picture size item 1 must store 8; white balance item 3 must store 3 and change the
        // button to wb_fluorescent.
        waitFor(() -> cam.getSetting(0x22) == 8);
        ready();
        player.findViewById(R.id.btnAwb).performClick();
        click(3);
        waitFor(() -> cam.getSetting(0x23) == 3);
        waitFor(() -> icon((ImageButton) player.findViewById(R.id.btnAwb)) == R.drawable.wb_fluorescent);
    }

    @Test
    public void advancedMenuReadsAndSetsTheCamerasSettings() throws Exception {
        // Sample files give the format step something to remove.
        cam.seedSampleFiles();
        connected();
        menu(0);
        // List dialogs appear only after the camera's reply; the checked row shows the current
        // value (2 for the clip length), and row 1 must store 180 in setting 0x15.
        AlertDialog lengths = nextDialog();
        ready();
        assertEquals(2, lengths.getListView().getCheckedItemPosition());
        click(1);
        waitFor(() -> cam.getSetting(0x15) == 180);
        menu(1);
        AlertDialog frequencies = nextDialog();
        ready();
        // The frequency list opens on row 0, and row 1 must store 120 in setting 0x1B.
        assertEquals(0, frequencies.getListView().getCheckedItemPosition());
        click(1);
        waitFor(() -> cam.getSetting(0x1B) == 120);

        // picked while a status poll is on the wire: brightness is read after its reply, then set from the bar
        ready();
        // The poll request goes out first, so the brightness dialog's command (0x301E) is sent
        // only after that reply; the bar then opens at the camera's 8.
        player.sendCommandIfIdle(12306, 18);
        player.findViewById(R.id.btnAdvance).performClick();
        click(0);
        waitFor(() -> player.dialogCommand == 0x301E);
        SeekBar bar = player.alertDialog.findViewById(R.id.MySeekBar);
        assertEquals(8, bar.getProgress());
        SettingPageTest.drag(bar, 13);
        waitFor(() -> cam.getSetting(0x1E) == 13);

        menu(3);
        confirm();
        // Formatting must leave the card's file list empty and show the success toast.
        waitFor(() -> cam.getFileNames().isEmpty());
        waitFor(() -> app.getString(R.string.tip_sdcardformatok).equals(toast()));

        menu(4);
        confirm();
        // Restoring defaults must undo the three changes above (180, 120 and 13 back to 300, 100
        // and 8) and then close the player.
        waitFor(() -> cam.getSetting(0x1B) == 100 && cam.getSetting(0x15) == 300 && cam.getSetting(0x1E) == 8);
        waitFor(player::isFinishing);
        assertEquals(app.getString(R.string.tip_nvramdefaultok_restart), toast());
    }

    @Test
    public void motionSensitivityIsSetWhereTheUserLetsGoOfTheBar() throws Exception {
        connected();
        ready();
        // nothing in the app asks for 0x16 yet: its reply chains 0x18, whose reply shows the detection dialog
        player.sendCommandIfIdle(0x3016, 22);
        // The bar shows 30 minus the camera's sensitivity, so 15 gives 15; dragging to 20 must
        // store 30 - 20 = 10 in setting 0x17 and close the dialog.
        waitFor(() -> player.dialogCommand == 0x3018);
        SeekBar bar = player.alertDialog.findViewById(R.id.SeekBarMotionsense);
        assertEquals(30 - 15, bar.getProgress());
        SettingPageTest.drag(bar, 20);
        waitFor(() -> cam.getSetting(0x17) == 30 - 20);
        assertFalse(player.alertDialog.isShowing());
    }

    @Test
    public void passwordChangeReachesTheCameraAndIsSavedForIt() throws Exception {
        connected();
        player.findViewById(R.id.btnPassword).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_edit)).setText("new4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "new4321".equals(cam.getPassword()));
        waitFor(() -> app.getString(R.string.tip_changepassword_ok).equals(toast()));
        // The new password is also saved in the camera's database row as secret, for the next
        // connection.
        assertEquals("new4321", saved().secret);
        ready();
    }

    @Test
    public void aboutShowsTheCamerasFirmwareVersion() throws Exception {
        connected();
        player.findViewById(R.id.btnAbout).performClick();
        // Waited for rather than asserted, because the AboutDialog is not the latest dialog
        // straight after the click.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AboutDialog);
        ViewGroup about = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(((TextView) about.getChildAt(0)).getText().toString().endsWith(cam.getFirmwareVersion()));
        ready();
    }

    @Test
    public void muteBrightnessAndShareWork() throws Exception {
        connected();
        player.muteButton.performClick();
        // Mute sets audioOn to 0 and switches the icon.
        assertEquals(0, player.audioOn);
        assertEquals(R.drawable.btn_mute_on, icon(player.muteButton));

        assertTrue(player.brightnessSeekBar.isEnabled());
        int progress = player.brightnessSeekBar.getProgress();
        // Two btnZoomPlus clicks and one btnZoomAdd leave the bar one step lower, and window
        // brightness follows as progress * 25 / 255: from 8, the new value is 7 * 25 / 255, about
        // 0.686.
        player.findViewById(R.id.btnZoomPlus).performClick();
        player.findViewById(R.id.btnZoomPlus).performClick();
        player.findViewById(R.id.btnZoomAdd).performClick();
        assertEquals(progress - 1, player.brightnessSeekBar.getProgress());
        assertEquals((progress - 1) * 25 / 255f, player.getWindow().getAttributes().screenBrightness, 0.01);

        player.findViewById(R.id.btnShare).performClick();
        // Share acts on the next texture update, which is delivered by hand; the player then
        // finishes and starts a VIEW of a content Uri that must decode as a bitmap.
        player.videoView.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
        waitFor(player::isFinishing);
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(view.getData())));
    }

    @Test
    public void albumClosesTheCommandSocketAndOpensTheCamerasFiles() throws Exception {
        connected();
        player.albumButton.performClick();
        // ListFile gets the camera as selNc, WifiRouter 0 and DebugMode "0", and the static
        // command socket must be null afterwards.
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent files = shadowOf(player).getNextStartedActivity();
        assertEquals(ListFile.class.getName(), files.getComponent().getClassName());
        assertEquals("127.0.0.1", ((WebcamInfo) files.getSerializableExtra("selNc")).ip);
        assertEquals(0, files.getIntExtra("WifiRouter", -1));
        assertEquals("0", files.getStringExtra("DebugMode"));
        assertEquals(null, Socket_Player.socket);
    }

    static ImageView thumbnail(List1 list) {
        ListView rows = CameraListTest.rows(list);
        // Builds row 0's view straight from the adapter, so its ItemImage shows what the list
        // would draw.
        return (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.ItemImage);
    }

    @Test
    public void backSavesTheCurrentFrameAndTheListShowsItInTheCamerasRow() throws Exception {
        // These properties point List1's broadcast, discovery port and STUN at the local server,
        // so the camera's row can go online.
        System.setProperty("camera.broadcast", "127.0.0.1");
        System.setProperty("camera.discovery.port", "" + cam.getDiscoveryPort());
        System.setProperty("stun.server", "127.0.0.1");
        System.setProperty("stun.host", "127.0.0.1");
        ActivityController<List1> lists = Robolectric.buildActivity(List1.class).setup();
        List1 list = lists.get();
        try {
            waitFor(() -> list.myWebcamList.get(0).onlineState == 1);
            // Before any frame is saved, the row shows fnull.
            assertEquals(R.drawable.fnull, shadowOf(thumbnail(list).getDrawable()).getCreatedFromResId());
            CameraListTest.tap(list, 0);
            lists.pause().stop(); // the live view opens in a task of its own
            open(shadowOf(list).getNextStartedActivity());
            showing();
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The texture update between the key down and key up gives the player a frame to save
            // as the back press completes; the list is then restarted so it reloads the row.
            player.videoView.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            waitFor(player::isFinishing);
            lists.restart().resume();
            Bitmap frame = saved().snapshot;
            assertNotNull(frame);
            // sameAs compares size and pixels, so the thumbnail must be exactly the frame stored
            // in the database.
            assertTrue(((BitmapDrawable) thumbnail(list).getDrawable()).getBitmap().sameAs(frame));
        } finally {
            lists.pause().stop().destroy();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof ReverseSearchThread) { // the status search holds UDP 5060
                    ((ReverseSearchThread) thread).owner.searchState = 1;
                    thread.join(10000);
                }
            }
            System.clearProperty("camera.discovery.port");
        }
    }

    @Test
    public void qrLinkResultJoinsItsNetworkAndRestartsThePlayer() throws Exception {
        connected();
        wifi("HOMENET");
        // Request code 1 with a link: result makes the player show a progress dialog while the
        // phone is still on HOMENET; reporting CAMNET ends it with a toast prefixed by the SSID,
        // and a restart.
        player.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result", "link:CAMNET;secret12"));
        waitFor(() -> player.loadingProgressDialog != null && player.loadingProgressDialog.isShowing());
        wifi("CAMNET");
        waitFor(player::isFinishing);
        assertEquals("CAMNET" + app.getString(R.string.tip_qraplinkok), toast());
        assertRestartScheduled();
    }

    @Test
    public void wifiChannelGoesToTheCameraAndThePlayerRejoinsItsNetwork() throws Exception {
        connected();
        // The phone is reported off Wi-Fi before the change, and the camera's SSID is reported
        // only once connectProgressDialog exists.
        wifi(null);
        menu(2);
        AlertDialog channels = nextDialog();
        // The channel list checks the camera's current channel, and row 11 must set channel 11.
        assertEquals(cam.getWifiChannel(), channels.getListView().getCheckedItemPosition());
        click(11);
        waitFor(() -> cam.getWifiChannel() == 11);
        waitFor(() -> player.connectProgressDialog != null);
        wifi(cam.getWifiSsid());
        waitFor(player::isFinishing);
        assertEquals(app.getString(R.string.tip_channelreset), toast());
        assertRestartScheduled();
    }

    @Test
    public void statusRepliesSetTheFlagsAndCountsTheOverlayDraws() throws Exception {
        connected();
        // Battery 120 must show battery_charging; capacity 1 makes the card full with 0 seconds
        // and 0 pictures. After that, battery 15 gives battery_1, and 3 000 000 000 gives 3000 s
        // and 6000 pictures.
        cam.setBattery(120);
        cam.setCardCapacity(1);
        poll();
        assertTrue(player.sdCardFull && !player.sdCardUnavailable && !player.recordingStatus);
        assertEquals(0, Socket_Player.secondsRemaining + Socket_Player.pictureCount);
        assertEquals("sd card no space", toast());
        assertTrue(screen.shows(R.drawable.battery_charging, 320 - 64 - 30, 20));
        assertTrue(screen.shows(R.drawable.cardfull, 320 - 20 - 48, 20 + 48));

        cam.setBattery(15);
        cam.setCardCapacity(3_000_000_000L);
        poll();
        assertFalse(player.sdCardFull || player.sdCardUnavailable || player.recordingStatus);
        assertEquals(3000, Socket_Player.secondsRemaining);
        assertEquals(6000, Socket_Player.pictureCount);
        assertTrue(screen.shows(R.drawable.battery_1, 320 - 64 - 30, 20));
    }

    @Test
    public void commandsWaitForTheOneOnTheWireAndARefusalFreesThePlayer() throws Exception {
        connected();
        // 12308 goes out at once, so while it is on the wire the snapshot button only toasts busy,
        // and advanced item 0 queues nothing.
        player.sendCommandIfIdle(12308, 20);
        player.snapshotButton.performClick();
        assertEquals(app.getString(R.string.tip_btnbusy), toast());
        player.findViewById(R.id.btnAdvance).performClick();
        click(0);
        assertEquals(0, player.nextCommand);
        ready();
        // With a poll on the wire instead, item 4 is held as nextCommand 0x301B; the reply clears
        // it and the frequency list opens.
        player.sendCommandIfIdle(12306, 18);
        player.findViewById(R.id.btnAdvance).performClick();
        click(4);
        assertEquals(0x301B, player.nextCommand);
        AlertDialog frequencies = nextDialog();
        assertEquals(0, player.nextCommand);
        assertEquals(0, frequencies.getListView().getCheckedItemPosition());

        // the card is gone before the next poll tells the player: the camera refuses the snapshot
        ready();
        // Only the server loses its card, so the player still sends the snapshot and the camera
        // makes no file; after a poll, the player refuses locally with tip_nosd.
        cam.setCardPresent(false);
        player.snapshotButton.performClick();
        ready();
        assertTrue(cam.getFileNames().isEmpty());
        poll();
        player.snapshotButton.performClick();
        assertEquals(app.getString(R.string.tip_nosd), toast());
    }

    @Test
    public void aLaunchWithoutExtrasLooksForTheCameraOnTheLan() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        open(new Intent(app, Socket_Player.class));
        assertEquals(1, player.connectionType);
        assertEquals("127.0.0.254", player.deviceIp); // the gateway's camera, where none answers
        waitFor(player::isFinishing);
        assertEquals(app.getString(R.string.tip_wifierror), toast());
    }

    @Test
    public void theRendererGoesOnAfterALockOfItsSurfaceFails() throws Exception {
        connected();
        // One lock throws; once the count is back to 0, the overlay must still reach the screen,
        // which shows the render thread kept going.
        screen.failedLocks = 1;
        waitFor(() -> screen.failedLocks == 0);
        assertTrue(screen.shows(R.drawable.video_remain, 30, 10));
    }

    /** The TCP transport: units the reader cannot take are stepped over, and it ends with the stream. */
    @Test
    public void theTcpStreamReaderStepsOverUnitsItCannotTakeAndEndsWithTheStream() throws Exception {
        // transport is static, so TCP is set for this test only and restored to AUTO in finally.
        Socket_Player.transport = "TCP";
        try {
            connected();
            cam.sendStreamUnit(0x07, new byte[40]); // a kind the app does not know
            cam.sendStreamUnit(0x05, new byte[250_000]); // a frame over the app's 200011 bytes
            // The identity set counts distinct Bitmap objects; add is true only for a new one, so
            // more than 5 means decoding continued past both bad units.
            Set<Bitmap> shown = Collections.newSetFromMap(new IdentityHashMap<>());
            waitFor(() -> shown.add(player.videoView.snapshot) && shown.size() > 5);
            assertTrue(readers() > 0);
            cam.stop();
            // With the server stopped, every FrameReaderThread must end.
            waitFor(() -> readers() == 0);
        } finally {
            Socket_Player.transport = "AUTO";
        }
    }

    @Test
    public void aLoginCutOffAfterAResumeEndsTheConnection() throws Exception {
        connected();
        // The login after the resume is dropped, so the player must disable the snapshot button
        // and clear the static socket.
        controller.pause();
        cam.setDropLogins(true);
        controller.resume();
        waitFor(() -> !player.snapshotButton.isEnabled() && Socket_Player.socket == null);
    }

    static long readers() {
        // Counts live FrameReaderThread instances across the whole process.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof FrameReaderThread).count();
    }
}
