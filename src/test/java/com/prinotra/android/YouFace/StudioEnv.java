/*
 * Shared set-up and probes for StudioTest. init must run before any MakeupStudio starts: it
 * readies the app-wide services and writes the face model files into the test folder. photo builds
 * synthetic inputs. start, click, item and touch drive the activity and idle the main looper after
 * each step so posted work is done before the next assertion. view, shot, flat and diff read the
 * result back. diff reads MakeupView.landmarks, so it only works once a face has been detected.
 */
package com.prinotra.android.YouFace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.PrefSave;
import com.prinotra.android.YouFace.libapi.ResMgr;
import com.prinotra.android.YouFace.libapi.SysHelper;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Set-up of the studio tests and looks at the photo view. */
final class StudioEnv {
    /**
     * Both colours have alpha FF; flat restores the photo by drawing a copy over it, which
     * replaces every pixel only because the test photos are opaque.
     */
    static final int BG = 0xFF3050A0, SKIN = 0xFFE0AC8C;

    /** The services AppMain.initServices gives the studio, the face model, inline AsyncTasks, no intro look. */
    static void init(File tmp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // StudioTest.saved looks for saved PNGs directly in tmp, so the folder path needs the
        // trailing slash.
        AppMain.appFolder = tmp.getPath() + "/";
        PrefSave.init(app);
        AppUtil.init(app);
        SysHelper.init(app, "com.prinotra.android.YouFace");
        BitmapHelper.init(app);
        ResMgr.loadHeader(app, R.raw.appres);
        AppShare.init();
        FbMgr.init(app, true);
        // The face model files are unpacked into tmp, and NativeFunc uses tmp as its cache folder.
        ResMgr.writeToFile("facial_model/frontalface.xml", tmp + "/frontalface.xml");
        ResMgr.unZipFiles("facial_model/venus_reg.clm", tmp + "/Venus/");
        NativeFunc.setCacheFolder(tmp.getPath());
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MakeupStudio.makeupIntroPending = false;
        MakeupStudio.cosplayIntroPending = false;
    }

    /** A w x h blue photo with a skin-coloured oval in box (if any). */
    static Bitmap photo(int w, int h, RectF box) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(BG);
        Paint p = new Paint();
        p.setColor(SKIN);
        // With a null box the photo is plain background, which the no-face test uses.
        if (box != null) c.drawOval(box, p);
        return b;
    }

    /** A 300x400 PNG: blue, with a skin-coloured face oval when face. */
    static String photo(File tmp, boolean face) throws Exception {
        File f = new File(tmp, face ? "face.png" : "wall.png");
        // The face oval is 150 by 220 pixels, centred at (150, 190) in the 300 by 400 photo.
        BitmapHelper.saveBitmapPNG(photo(300, 400, face ? new RectF(75, 80, 225, 300) : null), f.getPath());
        return f.getPath();
    }

    static MakeupStudio start(String coMode, String file) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MakeupStudio.class);
        i.putExtra("CoMode", coMode).putExtra("PhotoFile", file);
        // setup runs create, start and resume; the idle that follows runs what the activity posted
        // during them, so callers can check faceDetected at once.
        MakeupStudio s = Robolectric.buildActivity(MakeupStudio.class, i).setup().get();
        idle();
        return s;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
            idle();
        }
    }

    /** A finger at photo point (x, y) of v, given to the screen in window coordinates. */
    static void touch(Activity a, MakeupViewEvents v, int action, float x, float y) {
        float[] p = { x, y };
        // The photo matrix takes photo coordinates to view coordinates, and adding the view's
        // window position gives the window coordinates that dispatchTouchEvent expects. For
        // example, photo point (150, 190) under a matrix of scale 2 becomes (300, 380); with the
        // view at (0, 120) the event lands at (300, 500).
        v.getPhotoMatrix().mapPoints(p);
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0] + loc[0], p[1] + loc[1], 0));
    }

    /** Taps item i of the editor's item bar. */
    static void item(Activity a, int i) {
        ((ViewGroup)a.findViewById(R.id.vEtItemsBox)).getChildAt(i).performClick();
        idle();
    }

    static MakeupView view(Activity a) {
        // Takes the first child of photoLayout to be the MakeupView; any other child throws
        // ClassCastException.
        return (MakeupView)((ViewGroup)a.findViewById(R.id.photoLayout)).getChildAt(0);
    }

    /** The photo view as drawn. */
    static Bitmap shot(Activity a) {
        MakeupView v = view(a);
        // The view must already be laid out: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The photo with its layers drawn in, as saving flattens it; the photo is left as it was. */
    static Bitmap flat(Activity a) {
        MakeupView v = view(a);
        // flattenLayers writes the layers into photoBitmap itself, so the copy taken before it is
        // what gets drawn back afterwards.
        Bitmap keep = v.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        v.flattenLayers();
        Bitmap out = v.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        new Canvas(v.photoBitmap).drawBitmap(keep, 0, 0, null); // opaque test photos
        return out;
    }

    /** Colour difference of x and y around landmark points from..to (photo points; view points when view). */
    static long diff(Activity a, Bitmap x, Bitmap y, int from, int to, boolean view) {
        float[] lm = view(a).landmarks;
        // landmarks holds x, y pairs, so point i sits at 2i and 2i+1; the box starts as the
        // zero-size point from and grows by union.
        RectF r = new RectF(lm[2 * from], lm[2 * from + 1], lm[2 * from], lm[2 * from + 1]);
        for (int i = from; i <= to; i++) r.union(lm[2 * i], lm[2 * i + 1]);
        // Each side grows by a quarter of the width, and top and bottom by half the height plus 2,
        // so a flat row of points still covers some rows. For example, points spanning 40 by 10
        // give a box of 60 by 24.
        r.inset(-r.width() / 4, -r.height() / 2 - 2);
        if (view) view(a).getPhotoMatrix().mapRect(r);
        long d = 0;
        // Sums the per-channel absolute differences, at most 765 per pixel, ignoring alpha. The
        // box is not clipped, so getPixel throws if it reaches outside either bitmap.
        for (int j = (int)r.top; j < r.bottom; j++) {
            for (int i = (int)r.left; i < r.right; i++) {
                int p = x.getPixel(i, j), q = y.getPixel(i, j);
                d += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        return d;
    }
}
