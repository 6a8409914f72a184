/*
 * Checks the camera list and its add/edit form through the screens a user sees. Each test gets a
 * fresh CameraStandIn and system properties that send discovery, search and STUN traffic to
 * loopback. launch() starts the launcher activity, lets the splash hand over to List1, and records
 * the controllers and the list's search client so tearDown can stop them. The helpers tap rows,
 * pick menu items, type into fields and press dialog buttons, idling the main looper afterwards so
 * the resulting work is visible. next() starts the activity the previous step asked for, and
 * handBack returns its result, which is how form saves reach the list.
 */
package com.gallazo.w_dvp2p_hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CameraStandIn;

/** The camera list and its add/edit form, each test started from the launcher, against the camera stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
    /**
     * Twenty-character UIDs, stored as a camera's remark by save().
     */
    static final String GARDEN = "GARDEN00000000000001", PORCH = "PORCH000000000000002";

    CameraStandIn camera;
    List1 list;
    /**
     * Every controller that start() set up, destroyed in tearDown in start order.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The search clients of launched lists; tearDown sets their searchState to 1 to end the status
     * search.
     */
    final List<SearchController> searches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn("127.0.0.1", 0, 0);
        camera.start();
        System.setProperty("camera.broadcast", "127.0.0.1");
        // Points the camera search at this camera's discovery port.
        System.setProperty("camera.discovery.port", "" + camera.getDiscoveryPort());
        System.setProperty("stun.server", "127.0.0.1");
        System.setProperty("stun.host", "127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The search threads are stopped and joined, up to 10 s each, before the activities are
        // destroyed, so the UDP ports they hold are free for the next test.
        searches.forEach(search -> search.searchState = 1); // ends the status search, which holds UDP 5060
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReverseSearchThread || thread instanceof BroadcastSearchThread) {
                thread.join(10000);
            }
        }
        started.forEach(controller -> controller.pause().stop().destroy());
        camera.stop();
        // Cleared because tests override it, as the short-reply test does.
        System.clearProperty("camera.discovery.port");
    }

    /**
     * Gives each directly inserted row a distinct wcid, counting up from 1000 across the run.
     */
    static int nextId = 1000;

    /** A saved camera as the form stores one. */
    static void save(String uid, String pass, String nick) {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("insert into webcamdata (wcid,"
                + "wcaccount,wcip,wccport,wcsport,wcmedia,wcisrq,wcisau,wctutk,wctutkpass,wcnick) values (?,'admin',"
                + "'10.10.10.254',5566,7070,'H',11,1,?,?,?)", new Object[] {nextId++, uid, pass, nick});
    }

    /** Starts the app from the launcher, as AppStartTest does, and returns the camera list. */
    List1 launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity splash = start(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main));
        // Two seconds of looper time let the splash start List1; the list is then built from the
        // intent the splash sent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List1 list = start(Robolectric.buildActivity(List1.class, shadowOf(splash).getNextStartedActivity()));
        searches.add(list.searchClient);
        return list;
    }

    <T extends Activity> T start(ActivityController<T> controller) {
        // Recorded before setup, so even an activity whose setup throws is destroyed in tearDown.
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * Fails with "timed out" after the given seconds. After success it idles once more, so handler
     * work queued by the final change has run before the caller asserts.
     */
    static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    static ListView rows(List1 list) {
        return (ListView) list.findViewById(R.id.lstCameraList);
    }

    /** Taps the row at position as a person does; the footers are the list's own footer views. */
    static View tap(List1 list, int position) {
        ListView rows = rows(list);
        // The row is built fresh through the adapter and clicked with its position as the id; it
        // is returned so callers can check how it looked, such as its alpha.
        View row = rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
        return row;
    }

    static void chooseMenu(List1 list, int id) {
        // A new menu is filled by the list's own onCreateOptionsMenu each time and the item is
        // looked up by id. In these tests, 1 opens the form and 2 the about dialog.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** The activity from asked for (with requestCode), started as it asked. */
    <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // The class name and request code are compared as one string, so a failure shows both.
        assertEquals(type.getName() + requestCode, asked.intent.getComponent().getClassName() + asked.requestCode);
        return start(Robolectric.buildActivity(type, asked.intent));
    }

    /** The form as the add footer below the saved cameras opens it. */
    EditUrlActivity addForm() throws Exception {
        // Reuses a list the test already launched. The add footer sits right after the saved
        // cameras, so its position is myWebcamList.size(), for example 0 with none saved.
        list = list == null ? launch() : list;
        tap(list, list.myWebcamList.size());
        return next(list, EditUrlActivity.class, list.m_nRequestCodeForEditCam);
    }

    static ClipboardManager clipboard() {
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types into a field of an activity or a dialog. */
    static void type(Object owner, int id, String text) {
        // An Activity and a Dialog each have their own findViewById, so the owner's type picks the
        // lookup.
        View field = owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((Dialog) owner).findViewById(id);
        ((EditText) field).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void handBack(Activity from, Activity done) {
        assertTrue(done.isFinishing());
        // Delivers the result code and data the finished activity set to from, as if the system
        // returned them.
        shadowOf(from).receiveResult(new Intent(from, done.getClass()), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Save on the form, then OK on the success dialog. */
    static void saveForm(List1 list, EditUrlActivity form) {
        // Save shows a success dialog that must be confirmed before the form finishes and its
        // result can be handed back.
        form.findViewById(R.id.btnOk).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        handBack(list, form);
    }

    @Test
    public void listShowsTheSavedCamerasAndBothFooters() throws Exception {
        save(GARDEN, "111111", "Garden camera");
        save(PORCH, "222222", "Porch camera");
        ListView rows = rows(launch());

        String shown = AppStartTest.shownText(rows);
        // Rows 0 and 1 are the saved cameras, each as nickname then UID; rows 2 and 3 are the add
        // and Wi-Fi footers, 4 rows in all.
        assertTrue(shown, shown.startsWith("Garden camera\n" + GARDEN + "\nPorch camera\n" + PORCH + "\n"));
        assertEquals(R.id.btnWebcam, rows.getAdapter().getView(2, null, rows).getId());
        assertEquals(R.id.btnManageWiFi, rows.getAdapter().getView(3, null, rows).getId());
        assertEquals(4, rows.getCount());
    }

    @Test
    public void addFooterOpensTheFormAndSaveShowsTheNewCamera() throws Exception {
        List1 list = launch();
        // With no saved cameras, row 0 is the add footer.
        tap(list, 0);
        EditUrlActivity form = next(list, EditUrlActivity.class, list.m_nRequestCodeForEditCam);
        // editMode 0 marks an add, not an edit.
        assertEquals(0, form.editMode);
        type(form, R.id.txtTUTK, GARDEN);
        type(form, R.id.txtNick, "Garden camera");
        type(form, R.id.txtCPort, ""); // left empty: saved as the form's default
        saveForm(list, form);

        assertEquals(string(R.string.tip_addsucess), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(AppStartTest.shownText(rows(list)).startsWith("Garden camera\n" + GARDEN + "\n"));
        // The emptied CPort field is stored as 5566, the mediaPort default.
        assertEquals(5566, list.myWebcamList.get(0).mediaPort);
    }

    @Test
    public void anOlderDatabaseIsRebuiltWhenTheAppStarts() throws Exception {
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("webcam.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE webcamdata (wcid integer primary key autoincrement, wcaccount text not null, wcpass text,"
                + "wcip text,wccport int,wcsport int,wcmedia text,wcsno text,wctutk text,wctutkpass text,wcisrq int,wcisau int,"
                + "wcnick text)"); // before the snapshot column
        old.execSQL("insert into webcamdata (wcaccount,wctutk,wcnick) values ('admin',?,'Garden camera')", new Object[] {GARDEN});
        // Version 1 without the snapshot column makes the app rebuild the table on start. The old
        // row is not carried over, since only the two footers show afterwards.
        old.setVersion(1);
        old.close();

        list = launch();
        assertEquals(2, rows(list).getCount()); // the footers alone
        // The rebuilt table accepts a new camera from the form.
        saveForm(list, addForm());
        assertEquals(1, list.myWebcamList.size());
    }

    @Test
    public void itemMenuEditsTheStoredCamera() throws Exception {
        save(GARDEN, "111111", "Garden camera");
        List1 list = launch();
        tap(list, 0); // not found (yet): the offline tip, then the camera's menu
        assertEquals(string(R.string.tip_camera_offline), ShadowToast.getTextOfLatestToast());
        // Item 1 of the camera's menu opens the edit form with request code
        // m_nRequestCodeForEditCam.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        EditUrlActivity form = next(list, EditUrlActivity.class, list.m_nRequestCodeForEditCam);

        // The UID fills both the serial and TUTK fields, followed by the password and the
        // nickname.
        assertEquals(GARDEN + GARDEN + "111111Garden camera", text(form, R.id.txtSerialNo) + text(form, R.id.txtTUTK)
                + text(form, R.id.txtTUTKPass) + text(form, R.id.txtNick));
        type(form, R.id.txtNick, "Garage camera");
        type(form, R.id.txtTUTKPass, "333333");
        saveForm(list, form);

        assertEquals(1, list.myWebcamList.size());
        // The edit replaces the row instead of adding one: still one camera, now with the new
        // nickname and password.
        assertEquals("Garage camera333333", list.myWebcamList.get(0).name + list.myWebcamList.get(0).secret);
    }

    /** Picks an item of the menu that a tap on a camera not found (yet) shows. */
    static void pickFromItemMenu(List1 list, int position, int item) {
        tap(list, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void itemMenuOpensTheLiveViewAndDeletesTheCamera() throws Exception {
        save(GARDEN, "111111", "Garden camera");
        save(PORCH, "222222", "Porch camera");
        List1 list = launch();
        // Item 2 on the Porch row (position 1) opens the live view with that camera's UID and
        // password.
        pickFromItemMenu(list, 1, 2);
        Intent live = shadowOf(list).getNextStartedActivity();
        assertEquals(Socket_Player.class.getName(), live.getComponent().getClassName());
        assertEquals(PORCH + " 222222", live.getStringExtra("stkp2pid") + " " + live.getStringExtra("stkp2ppass"));

        // Item 0 on the Garden row deletes it from both the database and the list.
        pickFromItemMenu(list, 0, 0);
        List<WebcamInfo> left = new WebcamDatabase(list).getAllWebcams();
        assertEquals(1, left.size());
        assertEquals(PORCH, left.get(0).remark);
        assertTrue(AppStartTest.shownText(rows(list)).startsWith("Porch camera\n" + PORCH + "\n"));
    }

    @Test
    public void itemMenuFilesListsTheCamerasCard() throws Exception {
        // The camera's TCP port is stored as mediaPort and its password as secret, so the file
        // listing can reach this camera.
        new WebcamDatabase(RuntimeEnvironment.getApplication()).insertWebcam("sportdv000", "admin", "admin", "127.0.0.1",
                camera.getTcpPort(), 7070, "H", GARDEN, camera.getPassword(), 0, 0, "Garden camera");
        new WebcamDatabase(RuntimeEnvironment.getApplication()).updateSnapshot(GARDEN,
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)); // a frame saved from the live view
        camera.addFile("IMG_0001.JPG", new byte[3000], false);
        // Reporting a connected Wi-Fi network lets the files screen contact the camera.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED)); // on the camera's Wi-Fi
        List1 list = launch();
        pickFromItemMenu(list, 0, 3);
        Parcel parcel = Parcel.obtain(); // Android parcels the intent on its way to the new activity
        shadowOf(list).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent files = Intent.CREATOR.createFromParcel(parcel);
        // The WebcamInfo extra survives the parcel round trip; its transient snapshot Bitmap does
        // not travel.
        assertEquals(GARDEN, ((WebcamInfo) files.getSerializableExtra("selNc")).remark);
        ListFile card = start(Robolectric.buildActivity(ListFile.class, files));
        // ListFile sets its adapter only once the camera's file list has arrived.
        waitFor(() -> card.getListView().getAdapter() != null, 10);
        assertTrue(AppStartTest.shownText(card.getListView()).startsWith("IMG_0001.JPG\n"));
    }

    @Test
    public void longPressDeletesTheCameraAfterConfirm() throws Exception {
        save(GARDEN, "111111", "Garden camera");
        save(PORCH, "222222", "Porch camera");
        List1 list = launch();
        ListView rows = rows(list);
        // Calls the long-press listener directly for Porch; the confirm dialog's positive button
        // then deletes it, leaving one camera and the two footers.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(1, null, rows), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);

        List<WebcamInfo> left = new WebcamDatabase(list).getAllWebcams();
        assertEquals(GARDEN, left.get(0).remark);
        assertEquals(1, left.size());
        assertEquals(3, rows.getCount());
    }

    @Test
    public void statusSearchMarksTheAnsweringCameraAndTheOtherIsOffline() throws Exception {
        // Only the first camera uses the running camera's own remark, so only it answers the
        // search.
        save(camera.getRemark(), "888888", "Garden camera");
        save(PORCH, "222222", "Porch camera");
        List1 list = launch();
        // 1 for the answering camera, 3 for the other; the search is given up to 20 s.
        waitFor(() -> list.myWebcamList.get(0).onlineState == 1 && list.myWebcamList.get(1).onlineState == 3, 20);

        assertEquals("127.0.0.1", list.myWebcamList.get(0).ip);
        ListView rows = rows(list);
        // A found row draws fully opaque and an offline row at half alpha; tapping the offline one
        // shows the offline toast.
        assertEquals(1f, rows.getAdapter().getView(0, null, rows).getAlpha(), 0f);
        assertEquals(0.5f, tap(list, 1).getAlpha(), 0f);
        assertEquals(string(R.string.tip_camera_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAFoundCameraOpensItsLiveView() throws Exception {
        save(camera.getRemark(), "888888", "Garden camera");
        List1 list = launch();
        waitFor(() -> list.myWebcamList.get(0).onlineState == 1, 10);
        tap(list, 0);

        Intent live = shadowOf(list).getNextStartedActivity();
        assertEquals(Socket_Player.class.getName(), live.getComponent().getClassName());
        // A found camera opens in nettype 1 with its ip, unlike the live view opened from the item
        // menu.
        assertEquals(camera.getRemark() + " 888888 1 " + camera.getHost(), live.getStringExtra("stkp2pid") + " "
                + live.getStringExtra("stkp2ppass") + " " + live.getIntExtra("nettype", 0) + " " + live.getStringExtra("ipaddr"));
    }

    @Test
    public void rowsMapTheTableColumns() {
        WebcamDatabase db = new WebcamDatabase(RuntimeEnvironment.getApplication());
        db.insertWebcam("P2P camera", "admin", "pw", "127.0.0.1", 5566, 7070, "HM", GARDEN, "654321", 11, 1, "Garden camera");
        WebcamInfo row = (WebcamInfo) db.getAllWebcams().get(0);

        assertEquals(Arrays.asList("admin", "pw", "127.0.0.1", 5566, 7070, "HM", GARDEN, "654321", 11, "Garden camera"),
                Arrays.asList(row.user, row.password, row.ip, row.mediaPort, row.port, row.path, row.remark, row.secret,
                        row.mode, row.name));
        // getWebcamById returns the columns as an array with the UID at index 8.
        assertEquals(GARDEN, db.getWebcamById("" + row.getId())[8]);
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        List1 list = launch();
        // Menu id 2 opens AboutDialog, whose content view's first child shows the package
        // versionName.
        chooseMenu(list, 2);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog && about.isShowing());
        TextView shown = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(list.getPackageManager().getPackageInfo(list.getPackageName(), 0).versionName, "" + shown.getText());
    }

    @Test
    public void backKeyOffersExitRunInBackgroundAndCancel() throws Exception {
        List1 list = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown consumes back and shows a three-button dialog.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Negative cancels, leaving the list in place and the task in front.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(list.isFinishing() || shadowOf(list).isTaskMovedToBack());

        list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Neutral moves the task to the back without finishing.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(list).isTaskMovedToBack() && !list.isFinishing());

        list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Positive finishes the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
    }

    @Test
    public void ongoingNotificationShowsWhileTheAppRuns() throws Exception {
        save(GARDEN, "111111", "Garden camera");
        save(PORCH, "222222", "Porch camera");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List1 list = launch();
        NotificationManager manager = list.getSystemService(NotificationManager.class);

        // Even with the permission denied, the list asks for it, and notification 0 is still
        // recorded.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        Notification shown = shadowOf(manager).getNotification(0);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification is ongoing, on a low-importance channel, with text formatted from the
        // camera count, 2 here.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(shown.getChannelId()).getImportance());
        assertEquals(list.getString(R.string.ntfCameraRunning, 2), shadowOf(shown).getContentText());
        // Destroying the list, the last controller started, cancels notification 0.
        started.remove(started.size() - 1).pause().stop().destroy();
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void manageWifiFooterSendsTheChosenNetworkToTheCameraHotspot() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Two scan results, the home network and the camera's hotspot; the dialog sends the chosen
        // home network's name and password to the camera.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "", "[WPA2-PSK-CCMP]", 2437, -40),
                ShadowScanResult.newInstance("WCAM-01", "", "[WPA2-PSK-CCMP]", 2412, -50)));
        CameraStandIn hotspotCamera = new CameraStandIn("127.0.0.254", 5566, -1); // x.y.z.254 of the phone's 127.0.0.1
        hotspotCamera.start();
        try {
            List1 list = launch();
            // With no saved cameras, the Wi-Fi footer is position 1.
            tap(list, 1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            type(dialog, R.id.edtApSSID, "HomeNet");
            type(dialog, R.id.edtWiFiPassword, "secret12");
            dialog.findViewById(R.id.btnOK).performClick();
            ShadowLooper.idleMainLooper();
            // OK adds the hotspot network with its SSID in quotes, as WifiConfiguration stores
            // SSIDs.
            assertEquals("\"WCAM-01\"", wifi.getConfiguredNetworks().get(0).SSID);

            WifiInfo joined = ShadowWifiInfo.newInstance(); // the phone has joined the camera's hotspot
            shadowOf(joined).setSSID("WCAM-01");
            shadowOf(joined).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setConnectionInfo(joined);
            // This broadcast, with the phone now on the hotspot, triggers sending the settings to
            // the camera at x.y.z.254 of the phone's address.
            list.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED)));
            String done = "WCAM-01" + string(R.string.wificonfig_tip_step3);
            waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10);
            // The camera received the home network's SSID and password, and the dialog closed.
            assertEquals("HomeNet secret12", hotspotCamera.getStationSsid() + " " + hotspotCamera.getStationPassword());
            assertFalse(dialog.isShowing());
        } finally {
            hotspotCamera.stop();
        }
    }

    @Test
    public void manageWifiFooterJoinsAWepHotspotWithItsKeyAndKeepsASavedNetworkOfALongerName() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("WCAM-01", "", "[WEP]", 2412, -50)));
        WifiConfiguration garage = new WifiConfiguration();
        garage.SSID = "\"WCAM-01 Garage\""; // saved before; its name starts with the hotspot's
        wifi.addNetwork(garage);
        List1 list = launch();
        tap(list, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressed without typing anything.
        dialog.findViewById(R.id.btnOK).performClick();
        list.connectState = 3; // the camera took the settings: ends the wait
        waitFor(() -> !dialog.isShowing(), 10);

        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        // The saved network whose name only starts with "WCAM-01" is kept, and the hotspot gets
        // its own entry, joined with WEP key "12345" quoted in slot 0.
        assertEquals("\"WCAM-01 Garage\" \"WCAM-01\"", saved.get(0).SSID + " " + saved.get(1).SSID);
        assertEquals("\"12345\"", saved.get(1).wepKeys[0]);
    }

    @Test
    public void searchButtonListsTheAnsweringCameraAndATapFillsTheUid() throws Exception {
        EditUrlActivity form = addForm();
        waitFor(() -> searches.get(0).searchState == 1, 10); // the list's search holds UDP 5060
        click(form, R.id.btnSearch);
        // Allows up to 25 s for the search results dialog to appear.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstSearchResult) != null, 25);

        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        // After a refresh, the list shows the camera's remark and the address it answered from.
        found.findViewById(R.id.btnRefresh).performClick();
        ListView results = found.findViewById(R.id.lstSearchResult);
        assertEquals(camera.getRemark() + "\n/127.0.0.1\n", AppStartTest.shownText(results));
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // A tap fills both serial and TUTK with the UID and closes the dialog.
        assertEquals(camera.getRemark() + camera.getRemark(), text(form, R.id.txtSerialNo) + text(form, R.id.txtTUTK));
        assertFalse(found.isShowing());
    }

    @Test
    public void searchDropsAShortReplyThatFollowsTheCamerasAnswer() throws Exception {
        EditUrlActivity form = addForm();
        waitFor(() -> searches.get(0).searchState == 1, 10);
        try (DatagramSocket relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The search now sends its hello to this relay socket; tearDown clears the property
            // again.
            System.setProperty("camera.discovery.port", "" + relay.getLocalPort());
            new Thread(() -> { // passes the hello to the camera, its answer back, then a short reply from the LAN
                try {
                    DatagramPacket hello = new DatagramPacket(new byte[512], 512), answer = new DatagramPacket(new byte[512], 512);
                    relay.receive(hello);
                    SocketAddress phone = hello.getSocketAddress();
                    relay.send(new DatagramPacket(hello.getData(), hello.getLength(), InetAddress.getByName("127.0.0.1"), camera.getDiscoveryPort()));
                    relay.receive(answer);
                    relay.send(new DatagramPacket(answer.getData(), answer.getLength(), phone));
                    relay.send(new DatagramPacket(new byte[20], 20, phone));
                } catch (java.io.IOException e) {
                }
            }).start();
            click(form, R.id.btnSearch);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstSearchResult) != null, 25);
        }
        ListView results = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstSearchResult);
        // Only the camera's answer is listed; the 20-byte datagram adds no row.
        assertEquals(camera.getRemark() + "\n/127.0.0.1\n", AppStartTest.shownText(results));
    }

    @Test
    public void scanQrButtonDecodesTheCodeIntoTheUidFields() throws Exception {
        // Encodes GARDEN as a 240x240 QR matrix.
        BitMatrix code = new QRCodeWriter().encode(GARDEN, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            // Row-major: pixel i sits at column i % 240 and row i / 240, and set modules become
            // black.
            pixels[i] = code.get(i % 240, i / 240) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap picture = Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);
        MipcaActivityCapture.FrameSource phoneCamera = MipcaActivityCapture.frameSource;
        // The static frame source is replaced so start() hands the QR picture straight to decode;
        // it is restored in finally for later tests.
        MipcaActivityCapture.frameSource = new MipcaActivityCapture.FrameSource() { // the phone's camera sees the code
            public void start(MipcaActivityCapture capture, SurfaceHolder holder) {
                capture.decode(picture);
            }

            public void stop() {
            }
        };
        try {
            EditUrlActivity form = addForm();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            click(form, R.id.btnScanQR);
            // The capture is started with request code 1, and its result, the decoded UID, fills
            // both UID fields.
            handBack(form, next(form, MipcaActivityCapture.class, 1));
            assertEquals(GARDEN + GARDEN, text(form, R.id.txtSerialNo) + text(form, R.id.txtTUTK));
        } finally {
            MipcaActivityCapture.frameSource = phoneCamera;
        }
    }

    @Test
    public void shareCodeIsCopiedInEditModeAndImportedInAddMode() throws Exception {
        save(GARDEN, "654321", "Garden camera");
        list = launch();
        tap(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        EditUrlActivity edit = next(list, EditUrlActivity.class, list.m_nRequestCodeForEditCam);
        // In edit mode the code goes to the clipboard with the "fdv_share:" prefix, and a toast
        // confirms it.
        click(edit, R.id.btnShareCode);
        assertEquals(string(R.string.tip_shareexport), ShadowToast.getTextOfLatestToast());
        assertTrue(clipboard().getText().toString().startsWith("fdv_share:"));

        EditUrlActivity add = addForm();
        // In add mode, the same clipboard text is read back and fills the UID and password.
        click(add, R.id.btnShareCode);
        assertEquals(GARDEN + "654321", text(add, R.id.txtTUTK) + text(add, R.id.txtTUTKPass));
    }

    @Test
    public void typedShareCodeDialogFillsTheFormAndCancelCloses() throws Exception {
        EditUrlActivity form = addForm();
        click(form, R.id.btnShareCode); // nothing on the clipboard: the entry dialog
        // The dialog takes the bare code, without the prefix the clipboard needs.
        type(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_edit, form.encrypt(PORCH + ";654321"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PORCH + "654321", text(form, R.id.txtTUTK) + text(form, R.id.txtTUTKPass));

        click(form, R.id.btnCancel);
        // Cancel still sets RESULT_OK and finishes the form.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void saveRefusesASavedUidAndTheMenuRefusesAnEleventhCamera() throws Exception {
        for (int i = 1; i <= 9; i++) {
            // Nine cameras: GARDEN, then CAMERA00000000000102 through CAMERA00000000000109.
            save(i == 1 ? GARDEN : "CAMERA00000000000" + (100 + i), "111111", "Camera " + i);
        }
        list = launch();
        chooseMenu(list, 1);
        EditUrlActivity form = next(list, EditUrlActivity.class, list.m_nRequestCodeForEditCam);
        type(form, R.id.txtTUTK, GARDEN);
        click(form, R.id.btnOk);
        // A UID that is already saved is refused with a toast; the form stays open and nine rows
        // remain.
        assertEquals(string(R.string.lstP2PCamera) + string(R.string.tip_alreadyexist), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(9, new WebcamDatabase(form).getAllWebcams().size());

        type(form, R.id.txtTUTK, PORCH);
        saveForm(list, form);
        // The tenth camera saves; the next add from the menu is refused with the max toast, and no
        // form is started.
        assertEquals(10, list.myWebcamList.size());
        shadowOf(list).clearNextStartedActivities();
        chooseMenu(list, 1);
        assertEquals(string(R.string.tip_maxcamera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivityForResult());
    }

    @Test
    public void shareCodeIsHexOfUidAndPasswordXor13AndOtherTextIsRefused() throws Exception {
        EditUrlActivity form = addForm();
        // 'A' 0x41, 'B' 0x42 and ';' 0x3B XOR 0x13 give 0x52, 0x51 and 0x28, hence "525128".
        assertEquals("525128", form.encrypt("AB;"));
        // A code whose UID is "SHORT" decodes to "", which means it is refused.
        assertEquals("", form.decrypt(form.encrypt("SHORT;123456")));

        clipboard().setText(form.encrypt(PORCH + ";654321")); // no prefix
        click(form, R.id.btnShareCode);
        // Without the prefix nothing is filled in, and an error toast shows along with a dialog.
        assertEquals("", text(form, R.id.txtTUTK));
        assertEquals(string(R.string.tip_shareerror), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(form, R.id.txtTUTKPass, "old");
        clipboard().setText("fdv_share:" + form.encrypt(PORCH + ";")); // no password
        click(form, R.id.btnShareCode);
        // A code with no password clears the old password instead of keeping it.
        assertEquals(PORCH, text(form, R.id.txtTUTK) + text(form, R.id.txtTUTKPass));
    }
}
