package com.gallazo.w_dvp2p_hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/** ListFile (and its grid twin GridFile), the camera's card as the live view's album button opens it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    /**
     * The extensions matter: the screens pick the row mask, the share rule and the viewer type
     * from JPG versus MOV.
     */
    static final String JPG = "IMG_0001.JPG", MOV = "MOV_0002.MOV";
    Application app;
    CameraStandIn cam;
    /**
     * The screen open now; open() destroys it before building another, and stop() destroys it
     * after each test.
     */
    ActivityController<?> controller;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI, null); // the phone is on the camera's Wi-Fi
        cam = new CameraStandIn("127.0.0.1", 0, -1);
        cam.start();
    }

    @After
    public void stop() {
        // Null when a test only builds a ListFile with buildActivity().get() and never sets up a
        // screen.
        if (controller != null) controller.pause().stop().destroy();
        cam.stop();
    }

    void network(int type, String extra) {
        // A connected network of the given type made active; extra may be null, as in the
        // mobile-data case of the share test.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extra);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    static WebcamInfo camera(CameraStandIn cam) {
        // Only the address and media port are set, so the password stays unset unless openGrid
        // sets it.
        WebcamInfo camera = new WebcamInfo();
        camera.setIp("127.0.0.1");
        camera.setMediaPort(cam.getTcpPort());
        return camera;
    }

    /** The extras of MessageHandler2 case 513 (the live view's album button). */
    static Intent albumIntent(Context context, Class<?> screen, WebcamInfo camera) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("selNc", camera);
        bundle.putInt("WifiRouter", 0);
        bundle.putString("DebugMode", "0");
        return new Intent(context, screen).putExtras(bundle);
    }

    ListFile open() {
        if (controller != null) controller.pause().stop().destroy();
        // setup() runs create, start and resume, but the adapter appears only after the camera's
        // first list answer comes back.
        controller = Robolectric.buildActivity(ListFile.class, albumIntent(app, ListFile.class, camera(cam))).setup();
        ListFile list = (ListFile) controller.get();
        waitFor(() -> list.getListView().getAdapter() != null);
        return list;
    }

    static void waitFor(BooleanSupplier done) {
        // A ten-second cap, so a screen that never answers fails with "timed out" instead of
        // hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the looper clock 20 ms so delayed messages run; the short sleep gives
            // the background threads real time to move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever the final background step posted, so the assertions see the UI
        // it set.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] bytes(int n) {
        byte[] data = new byte[n];
        // Seeded with n, so the same n always gives the same bytes; a later bytes(5000) equals an
        // earlier one, which the resume test relies on.
        new Random(n).nextBytes(data);
        return data;
    }

    static HashMap row(String name) {
        // Loops over a copy of the static fileItems, so background work changing the list does not
        // disturb the loop; null means no row has that title.
        for (Object item : new ArrayList(ListFile.fileItems)) {
            if (name.equals(((HashMap) item).get("ItemTitle"))) return (HashMap) item;
        }
        return null;
    }

    /** Taps the row of the named file and returns the dialog it opens (if any). */
    static AlertDialog tap(ListFile list, String name) {
        list.removeDialog(1); // Robolectric's showDialog runs onPrepareDialog (which removes the dialog) only once
        // Takes the position in fileItems as the list position, which holds while the adapter
        // shows fileItems in order.
        int i = ListFile.fileItems.indexOf(row(name));
        list.getListView().performItemClick(list.getListView().getAdapter().getView(i, null, list.getListView()), i, i);
        ShadowLooper.idleMainLooper();
        // If the tap opens no dialog, as for a protected file in select mode, this is the previous
        // dialog, so callers ignore it then.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Does something and waits for the new list that the camera's answer brings. */
    static void waitForNewList(AdapterView<?> view, Runnable action) {
        // A new answer is seen as a different adapter object, since the screens set a fresh
        // adapter for each list they receive.
        Adapter before = view.getAdapter();
        action.run();
        waitFor(() -> view.getAdapter() != before);
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    File folder() {
        File folder = new File(ListFile.rootPath + ListFile.subFolder);
        // Tests write local copies before any download has made the folder.
        folder.mkdirs();
        return folder;
    }

    @Test
    public void albumListsTheCardWithDateSizeAndProtectedMark() {
        String day = cam.getClock().format(DateTimeFormatter.ofPattern("yyyy/MM/dd "));
        cam.addFile(JPG, bytes(3000), false);
        cam.addFile(MOV, bytes(2_000_000), true);
        ListFile list = open();
        String shown = AppStartTest.shownText(list.getListView());
        assertTrue(shown, shown.contains(JPG + "\n" + day));
        // 3000 / 1024 = 2.93 KB and 2,000,000 / 1,048,576 = 1.91 MB, both shown to two decimals.
        assertTrue(shown, shown.contains("FileSize: 2.93 KB\n"));
        assertTrue(shown, shown.contains(MOV + "\n" + day));
        assertTrue(shown, shown.contains("FileSize: 1.91 MB\n"));
        // The protected video gets the lock mask, the unprotected picture the camera mask.
        assertEquals(R.drawable.mask_lock, ((BitmapEntry) row(MOV).get("ItemImage")).maskId);
        assertEquals(R.drawable.mask_camera, ((BitmapEntry) row(JPG).get("ItemImage")).maskId);
    }

    @Test
    public void thumbnailsLoadWhenScrollingStops() {
        cam.addFile(JPG, bytes(3000), false); // holds no picture: the camera's thumbnail is a dark grey card
        ListFile list = open();
        // Calling the scroll listener with the idle state is what starts thumbLoader; it is null
        // again once loading ends.
        shadowOf(list.getListView()).getOnScrollListener().onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.thumbLoader == null);
        View shown = list.getListView().getAdapter().getView(0, null, list.getListView()).findViewById(R.id.ItemImage);
        // Pixel (3, 3) lies inside the card; a red of 64 give or take 12 allows for decoding and
        // scaling.
        int corner = ((BitmapDrawable) ((ImageView) shown).getDrawable()).getBitmap().getPixel(3, 3);
        assertEquals(64, Color.red(corner), 12);
        assertEquals(0, list.thumbsLoading);
    }

    @Test
    public void downloadResumesFromThePartialFileShowsProgressAndMarksTheRow() throws Exception {
        byte[] data = bytes(1_024_000);
        cam.addFile(MOV, data, false);
        ListFile list = open();
        // The hex suffix is the file's full size (fa000 = 1,024,000), so the screen takes this
        // half file as the download to resume.
        File part = new File(folder(), MOV + "_fa000.tmp");
        Files.write(part.toPath(), Arrays.copyOf(data, 512_000));
        Files.write(new File(folder(), MOV).toPath(), bytes(5000)); // an old copy of another size
        int progress;
        synchronized (cam) { // the stand-in reads under its own lock: the download waits for it here
            shadowOf(tap(list, MOV)).clickOnItem(0);
            ShadowLooper.idleMainLooper();
            Notification shown = shadowOf(list.notificationManager).getNotification(list.notificationId);
            // The bar is read by inflating the notification's RemoteViews: 512,000 of 1,024,000
            // bytes gives 50.
            progress = ((ProgressBar) shown.contentView.apply(app, null).findViewById(R.id.pb)).getProgress();
        }
        assertEquals(50, progress);
        waitFor(() -> list.downloadThread == null);
        assertArrayEquals(data, Files.readAllBytes(new File(folder(), MOV).toPath()));
        // The old copy of another size is moved aside to the _1 name rather than overwritten, with
        // its bytes unchanged.
        assertArrayEquals(bytes(5000), Files.readAllBytes(new File(folder(), "MOV_0002_1.MOV").toPath()));
        // Once complete, the part file no longer exists under its .tmp name.
        assertFalse(part.exists());
        assertTrue(AppStartTest.shownText(list.getListView()).contains(" ---- Downloaded"));
        assertEquals(MOV + " downloaded.", ShadowToast.getTextOfLatestToast());
        // The finished download cancels its notification.
        assertNull(shadowOf(list.notificationManager).getNotification(list.notificationId));
    }

    @Test
    public void downloadIsNotDoneWhileItsLastPartialUnitIsMissing() throws Exception {
        byte[] data = bytes(250_000);
        cam.addFile(MOV, data, false);
        ListFile list = open();
        // 3d090 = 250,000, the full size; the part file holds 204,800 bytes of it.
        Files.write(new File(folder(), MOV + "_3d090.tmp").toPath(), Arrays.copyOf(data, 204_800));
        cam.setCardPresent(false); // the rest never comes
        shadowOf(tap(list, MOV)).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // No "downloaded" toast: the download is not treated as done.
        assertNull(ShadowToast.getTextOfLatestToast());
        Notification shown = shadowOf(list.notificationManager).getNotification(list.notificationId);
        // The bar reads 66, below the byte share of about 82 (204,800 of 250,000).
        assertEquals(66, ((ProgressBar) shown.contentView.apply(app, null).findViewById(R.id.pb)).getProgress());
    }

    @Test
    public void tappingTheDownloadNotificationStopsTheDownload() {
        byte[] data = bytes(400_000);
        cam.addFile(MOV, data, false);
        ListFile list = open();
        synchronized (cam) { // the first answer waits until the notification is tapped
            shadowOf(tap(list, MOV)).clickOnItem(0);
            Notification shown = shadowOf(list.notificationManager).getNotification(list.notificationId);
            // Creating StopDownPage from the notification's saved content intent is what tapping
            // the notification does.
            Robolectric.buildActivity(StopDownPage.class, shadowOf(shown.contentIntent).getSavedIntent()).create();
        }
        waitFor(() -> list.downloadThread == null);
        // 61a80 = 400,000; the part file keeps what arrived, more than nothing and less than all,
        // so a later download can resume it.
        long kept = new File(folder(), MOV + "_61a80.tmp").length();
        assertTrue("kept " + kept, kept > 0 && kept < data.length);
        assertFalse(new File(folder(), MOV).exists());
        assertEquals(MOV + " download interrupted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void protectUnprotectAndDeleteOneFile() {
        cam.addFile(JPG, bytes(3000), false);
        ListFile list = open();
        // Item 1 protects; the camera's answer brings a new list whose row carries "R".
        waitForNewList(list.getListView(), () -> shadowOf(tap(list, JPG)).clickOnItem(1));
        assertTrue(cam.isProtected(JPG));
        assertEquals("R", row(JPG).get("ItemProtect"));
        // Delete on a locked file is refused with a toast and no confirmation.
        shadowOf(tap(list, JPG)).clickOnItem(2);
        assertEquals("File is locked!", ShadowToast.getTextOfLatestToast());
        AlertDialog menu = tap(list, JPG);
        // For a protected file, menu item 1 reads "Unprotect".
        assertEquals("Unprotect", menu.getListView().getAdapter().getItem(1));
        waitForNewList(list.getListView(), () -> shadowOf(menu).clickOnItem(1));
        assertFalse(cam.isProtected(JPG));
        shadowOf(tap(list, JPG)).clickOnItem(2);
        // After unprotecting, delete opens a confirmation; OK deletes on the camera and the
        // reloaded list drops the row.
        waitForNewList(list.getListView(), () -> ok(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(List.of(), cam.getFileNames());
        assertNull(row(JPG));
    }

    @Test
    public void selectAllAndDeleteSelectedKeepsProtectedFiles() {
        cam.addFile(JPG, bytes(3000), false);
        cam.addFile("IMG_0003.JPG", bytes(4000), false);
        cam.addFile(MOV, bytes(5000), true);
        ListFile list = open();
        // More menu item 0 enters select mode and shows menuLayout.
        more(list, 0);
        assertEquals(View.VISIBLE, list.menuLayout.getVisibility());
        // In select mode a protected file can't be picked and gives tip_readonlynodel.
        tap(list, MOV);
        assertEquals(list.getString(R.string.tip_readonlynodel), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.btnSelAll).performClick();
        list.findViewById(R.id.btnDelSel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Select all counts only the two unprotected files, so the protected video survives the
        // delete.
        assertEquals("Delete 2 selected file(s)?", shadowOf(confirm).getTitle().toString());
        waitForNewList(list.getListView(), () -> ok(confirm));
        assertEquals(List.of(MOV), cam.getFileNames());
        // Cancel leaves select mode and hides the menu bar.
        list.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, list.menuLayout.getVisibility());
    }

    @Test
    public void sortByDateThenBySize() {
        cam.seedSampleFiles(); // two pictures and a video, 30, 20 and 10 minutes old
        ListFile list = open();
        List<String> names = cam.getFileNames();
        // The first list keeps the camera's own order.
        assertEquals(names, titles());
        // More item 1 sorts by date, which here reverses the camera's order.
        more(list, 1);
        // Waits for thumbLoader to finish before the next sort.
        waitFor(() -> list.thumbLoader == null);
        assertEquals(List.of(names.get(2), names.get(1), names.get(0)), titles());
        more(list, 2);
        waitFor(() -> list.thumbLoader == null);
        List<String> bySize = new ArrayList<>(names);
        // More item 2 sorts by size, smallest first; the subtraction can't overflow at these
        // sizes.
        bySize.sort((a, b) -> cam.getFileBytes(a).length - cam.getFileBytes(b).length);
        assertEquals(bySize, titles());
    }

    static void more(ListFile list, int item) {
        // Like tap, drops dialog 5 so the More menu is prepared again on each click.
        list.removeDialog(5);
        list.findViewById(R.id.btnMore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Object item : ListFile.fileItems) titles.add("" + ((HashMap) item).get("ItemTitle"));
        return titles;
    }

    @Test
    public void openADownloadedVideoAndShareAPicture() throws Exception {
        byte[] video = bytes(5000), photo = bytes(3000);
        cam.addFile(JPG, photo, false);
        cam.addFile(MOV, video, false);
        ListFile list = open();
        // Open and share read local copies, so the files are written before the taps.
        Files.write(new File(folder(), MOV).toPath(), video);
        Files.write(new File(folder(), JPG).toPath(), photo);
        shadowOf(tap(list, MOV)).clickOnItem(3);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertArrayEquals(video, read(view.getData()));
        shadowOf(tap(list, JPG)).clickOnItem(4);
        ok(ShadowAlertDialog.getLatestAlertDialog()); // on the camera's Wi-Fi: switch to mobile data?
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertArrayEquals(photo, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** What a viewer reads through the Uri (not closed: closing a descriptor needs java.io opened to Robolectric). */
    static byte[] read(Uri uri) throws Exception {
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
    }

    @Test
    public void shareFollowsTheNetworkAndOpenNeedsTheWholeFile() throws Exception {
        cam.addFile(JPG, bytes(3000), false);
        cam.addFile(MOV, bytes(5000), false);
        ListFile list = open();
        // Open with no local copy is refused.
        shadowOf(tap(list, JPG)).clickOnItem(3);
        assertEquals("File not Download!", ShadowToast.getTextOfLatestToast());
        Files.write(new File(folder(), JPG).toPath(), bytes(3000));
        Files.write(new File(folder(), MOV).toPath(), bytes(5000));
        // Share is only for pictures; the video gives tip_shareonlyjpg.
        shadowOf(tap(list, MOV)).clickOnItem(4);
        assertEquals(list.getString(R.string.tip_shareonlyjpg), ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE, null); // mobile data without extra info
        // On mobile data the share starts at once, without the switch question asked on the
        // camera's Wi-Fi.
        shadowOf(tap(list, JPG)).clickOnItem(4);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the share asks for mobile data and starts no activity.
        shadowOf(tap(list, JPG)).clickOnItem(4);
        assertEquals(list.getString(R.string.tip_openmobiledata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void listPagesBy400AndSkipsFilesUnder1K() {
        // 401 files of 1024 + i bytes, one more than a 400-row page, so the list needs a second
        // page.
        for (int i = 0; i < 401; i++) cam.addFile(String.format("F%07d.JPG", i), bytes(1024 + i), false);
        // At 1023 bytes, under 1 KB: left out of the rows but still counted in the title's 402.
        cam.addFile("TINY0001.JPG", bytes(1023), false);
        ListFile list = open();
        assertEquals(401, ListFile.fileItems.size());
        // Exactly 1024 bytes shows "1KB"; 1025 bytes shows "1.00 KB" with two decimals.
        assertEquals("FileSize: 1KB", row("F0000000.JPG").get("ItemSize"));
        assertEquals("FileSize: 1.00 KB", row("F0000001.JPG").get("ItemSize"));
        assertNull(row("TINY0001.JPG"));
        assertTrue(((TextView) list.findViewById(R.id.listtitle)).getText().toString().endsWith(" 402files"));
    }

    @Test
    public void noCardBusyCardAndALostLinkGiveTheirMessages() {
        cam.setCardPresent(false);
        open();
        // With no card the list gives its no-SD-card toast.
        assertEquals("webcamera no SD card", ShadowToast.getTextOfLatestToast());
        cam.setCardPresent(true);
        cam.setBusy(true);
        ListFile list = open();
        // A busy camera gives its own toast.
        assertEquals("webcamera busy!", ShadowToast.getTextOfLatestToast());
        cam.stop(); // the camera goes away; the list is read again as after a file operation
        waitForNewList(list.getListView(), () -> new FileListThread(list).start());
        assertEquals("webcamera error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedFileBaseNameCutsTheSizeSuffix() {
        // Built without setup: getFileBaseName needs only the object.
        ListFile list = Robolectric.buildActivity(ListFile.class).get();
        // The "_<hex>.tmp" ending is cut whatever its length; the short name A.JPG gives an empty
        // string.
        assertEquals("IMG_0001.JPG", list.getFileBaseName(new File("/d/IMG_0001.JPG_3e8.tmp")));
        assertEquals("IMG_0001.JPG", list.getFileBaseName(new File("/d/IMG_0001.JPG_a.tmp")));
        assertEquals("IMG_0001.JPG", list.getFileBaseName(new File("/d/IMG_0001.JPG_fffffff0.tmp")));
        assertEquals("", list.getFileBaseName(new File("/d/A.JPG_3e8.tmp")));
    }

    @Test
    public void thumbnailIsReassembledFromItsChunks() throws Exception {
        // Built without setup so ThumbLoader can run on this thread against hand-made streams.
        ListFile list = Robolectric.buildActivity(ListFile.class).get();
        ListFile.fileItems.clear();
        HashMap item = new HashMap();
        item.put("ItemTitle", JPG);
        ListFile.fileItems.add(item);
        HashMap blank = new HashMap();
        blank.put("ItemTitle", ""); // the row of a record with under four fields
        ListFile.fileItems.add(blank);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        replies.write(chunk(new byte[]{1, 2, 3}));
        replies.write(new byte[]{0, (byte) 0xA5, 0, 4, 'B', 'U', 'S', 'Y'}); // a short reply is asked again
        replies.write(chunk(new byte[]{4, 5}));
        // An empty chunk ends the picture.
        replies.write(chunk(new byte[0]));
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        // The static socket fields become in-memory streams: replies are read in order and every
        // request is captured.
        ListFile.socketIn = new DataInputStream(new ByteArrayInputStream(replies.toByteArray()));
        ListFile.socketOut = new DataOutputStream(requests);
        ListFile.destroyed = 0;
        // Rows 0 to 4 are visible, covering both rows; the blank one gets no request.
        list.firstVisibleRow = 0;
        list.visibleRows = 5;
        new ThumbLoader(list).run();
        // The picture is stored under its row position as a string: 3 bytes plus 2 bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, (byte[]) list.thumbnails.get("0"));
        byte[] sent = requests.toByteArray();
        // Four 21-byte requests: offset 0, offset 3 that met the short reply, 3 again, then 5,
        // which got the empty chunk.
        assertEquals(4 * 21, sent.length);
        // Bytes 6 to 16 carry the name without its dot, followed by THN.
        assertEquals("IMG_0001THN", new String(sent, 6, 11, "ASCII"));
        int[] offsets = {0, 3, 3, 5};
        // Byte 20 of each request holds the offset asked for.
        for (int i = 0; i < 4; i++) assertEquals(offsets[i], sent[i * 21 + 20]);
        // fileItems is static, so it is emptied for the tests that follow.
        ListFile.fileItems.clear();
    }

    @Test
    public void downloadReadsPastAShortReply() throws Exception {
        ListFile list = Robolectric.buildActivity(ListFile.class).get();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        replies.write(new byte[]{0, (byte) 0xA5, 0, 4, 'B', 'U', 'S', 'Y'}); // asked again
        replies.write(chunk(new byte[]{1, 2, 3}));
        ListFile.socketIn = new DataInputStream(new ByteArrayInputStream(replies.toByteArray()));
        ListFile.socketOut = new DataOutputStream(new ByteArrayOutputStream());
        // A fresh temp folder; with an empty subFolder the finished file lands straight in it.
        ListFile.rootPath = Files.createTempDirectory("down").toString();
        ListFile.subFolder = "";
        // The part file's "_3" suffix matches totalBytes of 3.
        ListFile.partFile = new File(ListFile.rootPath, JPG + "_3.tmp");
        ListFile.outputFile = new RandomAccessFile(ListFile.partFile, "rw");
        // The camera-side name without its dot, as in the thumbnail requests.
        ListFile.downloadName = "IMG_0001JPG";
        ListFile.bytesDone = 0;
        ListFile.totalBytes = 3;
        ListFile.destroyed = 0;
        new FileDownloader(list).run();
        // After the re-asked read the three bytes land, and the part file is completed as
        // IMG_0001.JPG.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(ListFile.rootPath, JPG).toPath()));
    }

    static byte[] chunk(byte[] data) {
        // A 4-byte header, a 20-byte block, then the data; byte 3 holds 20 + length and byte 23
        // the length, one byte each, so data can be at most 235 bytes. chunk({1, 2, 3}) is 27
        // bytes with 23 and 3 there.
        byte[] reply = new byte[4 + 20 + data.length];
        reply[1] = (byte) 0xA5;
        reply[3] = (byte) (20 + data.length);
        reply[4 + 1] = 0x0C;
        reply[4 + 19] = (byte) data.length;
        System.arraycopy(data, 0, reply, 24, data.length);
        return reply;
    }

    /** GridFile with ListFile's extras; secret is the password Socket_Player sends the camera (FF03), which GridFile checks too. */
    GridFile openGrid(String secret) {
        WebcamInfo camera = camera(cam);
        camera.setSecret(secret);
        // The previous controller isn't destroyed here; tests that open a grid twice destroy it
        // themselves.
        controller = Robolectric.buildActivity(GridFile.class, albumIntent(app, GridFile.class, camera)).setup();
        return (GridFile) controller.get();
    }

    @Test
    public void gridStopsOnAWrongPasswordOrWithoutACard() {
        GridFile screen = openGrid("wrong");
        // The screen finishing is how it shows it refused.
        waitFor(screen::isFinishing);
        assertEquals("Error Password!", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        cam.setCardPresent(false);
        GridFile again = openGrid(cam.getPassword());
        waitFor(again::isFinishing);
        assertEquals("webcamera no SD card", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a grid cell and picks an item of the file menu it opens. */
    static void pick(GridView grid, int cell, int item) {
        // Clicks with a freshly built cell view, then picks from the menu the click opens.
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Waits until each picture's cell holds its thumbnail, which the grid reads after its list on the same socket. */
    static void waitForThumbnails() {
        // Reads a copy of the static fileList; only JPG cells are checked, since others never get
        // a bitmap.
        waitFor(() -> new ArrayList<Object>(GridFile.fileList).stream().map(item -> (HashMap) item)
                .allMatch(item -> !"JPG".equals(item.get("ItemExt")) || item.get("ItemImage") instanceof Bitmap));
    }

    static ImageView cell(GridView grid, int i) {
        return (ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.ItemImage);
    }

    @Test
    public void gridShowsThePictureThumbnailsInTheirCells() {
        cam.addFile(MOV, bytes(3000), false);
        cam.addFile(JPG, bytes(3000), false); // holds no picture: the camera's thumbnail is a dark grey card
        GridFile screen = openGrid(cam.getPassword());
        GridView grid = screen.findViewById(R.id.gridfile);
        // Waits until both files are listed before checking thumbnails.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        waitForThumbnails();
        int corner = ((BitmapDrawable) cell(grid, 1).getDrawable()).getBitmap().getPixel(3, 3);
        assertEquals(64, Color.red(corner), 12);
        // The video's cell shows the favi resource instead of a thumbnail.
        assertEquals(R.drawable.favi, shadowOf(cell(grid, 0).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gridListsDownloadsOpensProtectsAndDeletes() throws Exception {
        byte[] photo = bytes(100_000);
        cam.addFile("IMG_0001.JPG", photo, false);
        cam.addFile("IMG_0002.JPG", bytes(3000), false);
        cam.setPassword("135790");
        GridFile screen = openGrid("135790");
        GridView grid = screen.findViewById(R.id.gridfile);
        waitFor(() -> grid.getAdapter() != null);
        waitForThumbnails();
        // Grid cells show the name without its extension.
        assertEquals("IMG_0002", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.ItemTitle)).getText().toString());

        // Makes the folder above baseDir so the download can create its own.
        new File(GridFile.baseDir).getParentFile().mkdirs();
        // Inside the lock the first download can't finish, so the second pick finds it running and
        // is refused.
        synchronized (cam) { // the first download waits here while a second file is chosen
            pick(grid, 0, 0);
            pick(grid, 1, 0);
            assertEquals("Download is running!", ShadowToast.getTextOfLatestToast());
        }
        waitFor(() -> screen.downloadThread == null);
        File local = new File(GridFile.baseDir + "mymedia/IMG_0001.JPG");
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
        // The refused second file is never written.
        assertFalse(new File(GridFile.baseDir + "mymedia/IMG_0002.JPG").exists());
        assertEquals("IMG_0001.JPG downloaded.", ShadowToast.getTextOfLatestToast());

        pick(grid, 0, 3);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        assertArrayEquals(photo, read(view.getData()));

        // Protecting reloads the grid, so thumbnails are awaited again on the new list.
        waitForNewList(grid, () -> pick(grid, 0, 1));
        waitForThumbnails();
        assertTrue(cam.isProtected("IMG_0001.JPG"));
        pick(grid, 1, 2);
        // Item 2 on the second cell deletes after confirmation, leaving one cell.
        waitForNewList(grid, () -> ok(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(List.of("IMG_0001.JPG"), cam.getFileNames());
        assertEquals(1, grid.getAdapter().getCount());
    }
}
