/*
 * Drives the app from its launcher entry the way a user sees it. The splash is drawn onto a
 * bitmap, and the looper is advanced until the splash starts List1. The list is then checked for a
 * camera inserted through WebcamDatabase beforehand, and both screens are saved as PNGs under
 * target/. shownText and drawingOn are reused by CameraListTest. The finally block stops the P2P
 * find loop and the status search thread, which would otherwise keep their UDP ports bound for
 * later tests.
 */
package com.gallazo.w_dvp2p_hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app's start, as a person sees it: the launcher's splash, then the camera list. Saves both screens as PNGs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheCameraListWithTheSavedCameras() throws Exception {
        // Sends camera broadcasts and STUN traffic to loopback.
        System.setProperty("camera.broadcast", "127.0.0.1");
        System.setProperty("stun.server", "127.0.0.1");
        System.setProperty("stun.host", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        // The arguments map to user, password, ip, mediaPort, port, path, remark, secret, mode and
        // nickname, so the list row should show "Garden camera".
        new WebcamDatabase(app).insertWebcam("sportdv000", "admin", "admin", "127.0.0.1", 5566, 7070,
                "H", "ABCD-123456-EFGHI", "888888", 0, 0, "Garden camera");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher activity from the manifest instead of naming a class.
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        Bitmap shown = saveSplash((Splash) splash.findViewById(0x1010000), "target/screen-splash.png");
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888); // the splash picture without the version
        new Canvas(picture).drawBitmap(Splash.loadBitmap(app, R.drawable.splash_480x800), null, new Rect(0, 0, 480, 800), new Paint());
        // The drawn splash must differ from the bare picture, so something is drawn over it.
        assertFalse(picture.sameAs(shown));

        // Advances the main looper two seconds so the splash's delayed start of List1 runs; after
        // that the splash is finishing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(List1.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<List1> lists = Robolectric.buildActivity(List1.class, next).setup();
        try {
            List1 list = lists.get();
            ShadowLooper.idleMainLooper();
            saveScreen(list, "target/screen-list.png");
            assertTrue(shownText(list.findViewById(R.id.lstCameraList)).contains("Garden camera"));
        } finally {
            lists.pause().stop().destroy(); // stops the P2P find loop, which holds its UDP port
            // Setting searchState to 1 ends the thread's loop, and join waits up to 10 s so port
            // 5060 is free before the next test.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof ReverseSearchThread) { // the status search holds UDP 5060
                    ((ReverseSearchThread) thread).owner.searchState = 1;
                    thread.join(10000);
                }
            }
        }
    }

    /** All the text a list's rows show, laid out as on screen. */
    static String shownText(View view) {
        // Builds every position through the adapter with no convertView, so footers and off-screen
        // rows count too, in adapter order.
        ListView list = (ListView) view;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), text);
        }
        return text.toString();
    }

    /**
     * Walks depth-first. A TextView, which includes buttons and edit fields, adds its text and a
     * newline; a group is walked child by child; any other view adds nothing.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Robolectric's SurfaceView holder gives no canvas: hand the Splash one on a bitmap, as a surface would. */
    private static Bitmap saveSplash(Splash view, String path) throws Exception {
        // The same 480x800 size as the bare picture the launcher test compares against.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Replaces the private holder field before surfaceChanged runs, so the draw triggered
        // there lands on the bitmap.
        java.lang.reflect.Field holder = Splash.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(view, drawingOn(bitmap));
        view.surfaceChanged(null, 0, 480, 800);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** A surface holder whose canvas draws on the bitmap, which Robolectric's own holder doesn't give. */
    static android.view.SurfaceHolder drawingOn(Bitmap bitmap) {
        // lockCanvas returns a fresh Canvas over the same bitmap each time and unlockCanvasAndPost
        // does nothing, so every draw stays in the bitmap. Callbacks are ignored, and getSurface
        // gives null.
        return new android.view.SurfaceHolder() {
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Canvas lockCanvas() { return new Canvas(bitmap); }
            public Canvas lockCanvas(android.graphics.Rect dirty) { return lockCanvas(); }
            public void unlockCanvasAndPost(Canvas canvas) { }
            public android.graphics.Rect getSurfaceFrame() { return new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
            public android.view.Surface getSurface() { return null; }
        };
    }

    static void saveScreen(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 480x800, so the PNG does not depend on Robolectric's
        // default display size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
