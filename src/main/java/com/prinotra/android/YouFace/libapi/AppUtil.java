/*
 * Static helpers for units, strings, connectivity, file removal, gallery listing, window
 * brightness and two-finger gestures. Those that read resources or system services use the
 * application context kept by init, so init must run before getStringRS or hasInternet. getRedSign
 * reads back the value that NewsMgr stores in PrefSave.
 */
package com.prinotra.android.YouFace.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Small app-wide helpers. */
public class AppUtil {
    private static AppUtil instance;
    private static Context context;

    public static AppUtil getInstance() {
        if (instance == null) instance = new AppUtil();
        return instance;
    }

    public static void init(Context ctx) { context = ctx.getApplicationContext(); }

    public static int dp2Px(int dp) {
        // Uses the system display density and rounds the result, so with density 2.75, 10 dp gives
        // 27.5 and then 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String getStringRS(int resId) { return context.getString(resId); }

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Deletes a file or a folder with its content. */
    public static void deletePath(String path) { delete(new File(path)); }

    private static void delete(File f) {
        // listFiles is null for a plain file or an unreadable folder; only the path itself is then
        // deleted.
        File[] subs = f.listFiles();
        // Children go first because a folder can be removed only once it is empty.
        if (subs != null) for (File s : subs) delete(s);
        f.delete();
    }

    /** The PNG and JPEG files of a folder, newest first. */
    public static List<PicFile> getPicFiles(String folder) {
        List<PicFile> list = new ArrayList<PicFile>();
        File[] files = new File(folder).listFiles();
        if (files == null) return list;
        for (File f : files) {
            // Lower-cased so that extensions such as .JPG also match.
            String n = f.getName().toLowerCase();
            if (f.isFile() && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg"))) list.add(new PicFile(f));
        }
        // Comparing b before a gives descending modification time.
        Collections.sort(list, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    /** Sets the window brightness, 0..1. */
    public static void changeAppBrightness(Activity activity, float value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = value;
        activity.getWindow().setAttributes(lp);
    }

    /** Distance between pointers 0 and 1. */
    public static float spacing(MotionEvent event) {
        // The event must carry at least two pointers.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** Angle in degrees of the line from pointer 0 to pointer 1. */
    public static float rotation(MotionEvent event) {
        // atan2 gives -180 to 180 degrees. With y growing downward, pointer 1 straight below
        // pointer 0 gives 90.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /** The red-sign value that NewsMgr stored, null when none. */
    public static String getRedSign() { return PrefSave.getString(NewsMgr.RED_SIGN, null); }
}
