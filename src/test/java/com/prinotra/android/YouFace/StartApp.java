/*
 * Starts the local HTTP server on a free port and sets its address in the youface.server property
 * before AppMain is built, grants storage permission, and makes AsyncTasks run inline. It then
 * launches AppMain under Robolectric and lets the main looper run for a while. Next it lays out
 * and draws the decor view at AppMain's screen size into a PNG. Finally it prints every visible
 * non-empty text and undoes the server and executor set-up.
 */
package com.prinotra.android.YouFace;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinotra.android.YouFace.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the maker's server replacement, then AppMain with the storage
 * permission granted; saves its home screen to the PNG file of -Dscreenshot and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = new AppServer(new File("stubs/server"));
        // Port 0 lets the system pick a free port; start returns the port actually bound, and the
        // base URL ends in a slash.
        System.setProperty("youface.server", "http://127.0.0.1:" + server.start(0) + "/");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With an inline executor, AsyncTask work runs on the posting thread, so it finishes
        // within the looper idles below.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
        // Twenty rounds of 100 ms real sleep plus 200 ms of looper clock give about 2 s of wall
        // time for the server threads and 4 s of simulated main-thread time for delayed posts.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        View root = main.getWindow().getDecorView();
        // EXACTLY specs force the root to AppMain.screenWidth by screenHeight whatever its layout
        // params; without measure and layout it would be drawn at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(AppMain.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(AppMain.screenHeight, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, AppMain.screenWidth, AppMain.screenHeight);
        Bitmap shot = Bitmap.createBitmap(AppMain.screenWidth, AppMain.screenHeight, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String path = System.getProperty("screenshot", "");
        // With the property unset, the default empty string saves to home.png in the working
        // folder.
        File out = new File(path.isEmpty() ? "home.png" : path);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        printTexts(root);
        server.stop();
        // Removes the executor override so it does not carry into other tests in the same run.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Pre-order walk: a view that is not VISIBLE skips its whole subtree, and empty TextViews
     * print nothing.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
