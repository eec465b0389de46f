/*
 * Robolectric tests that drive AppMain through its launch paths: the home screen, permission
 * requests, the launch counters kept in PrefSave, the dialogs they bring up and the jobs that talk
 * to a local AppServer. Each test gets a fresh server serving stubs/server, whose address reaches
 * the app through the youface.server system property, plus granted storage permission and an
 * active wifi network; tests change these through serve and net before starting the activity.
 * AsyncTasks run inline, while other background requests are waited for with idleUntil, which
 * keeps draining the main looper. Launch counts are preset with PrefSave so that one start lands
 * on the launch number under test.
 */
package com.prinotra.android.YouFace;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.PrefSave;
import com.prinotra.android.YouFace.server.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** AppMain's start and home buttons (issue 2) and its jobs with the app server replacement (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    /**
     * Gives per-test folders: an empty cache folder with no face model, or a server folder holding
     * only version.json.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The running stub server; tearDown stops it unless a test has already stopped it and set this
     * to null.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Granted up front so AppMain's start goes on instead of asking for storage;
        // refusedStoragePermissionFinishes takes it back.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // AsyncTask work runs on the thread that submits it, so its result is ready without
        // waiting on a pool.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        serve(new File("stubs/server"));
        // PrefSave must be ready before tests preset counters with setInt.
        PrefSave.init(app);
        net(true);
    }

    @After
    public void tearDown() {
        // Null after serverDownBreaksNothing stopped the server itself.
        if (server != null) server.stop();
        // Cleared so no address from this test reaches the next one.
        System.clearProperty("youface.server");
        // Restores the AsyncTask executor replaced in setUp.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Replaces any running server with one serving dir and points the app at it; the value
     * start(0) returns is used as the port in the address.
     */
    private void serve(File dir) throws Exception {
        if (server != null) server.stop();
        server = new AppServer(dir);
        System.setProperty("youface.server", "http://127.0.0.1:" + server.start(0) + "/");
    }

    private static void net(boolean on) {
        // A connected wifi network; when on is false the active network is cleared instead, which
        // the app counts as an offline launch.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? info : null);
    }

    private static ActivityController<AppMain> launch(Intent intent) {
        // setup takes the activity through create, start and resume to visible, so the launch jobs
        // have begun when it returns.
        return Robolectric.buildActivity(AppMain.class, intent).setup();
    }

    private static AppMain start() {
        // A plain launch with a null intent.
        return launch(null).get();
    }

    /** The dialog on screen, null when the latest one is closed. */
    private static Dialog shown() {
        // Only the latest dialog is checked, so an older one still showing behind it is not seen.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private Intent nextStarted() {
        // Each call takes the next started activity off Robolectric's queue, so repeated calls
        // walk through the starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs what falls due, such as
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while background threads work, until done. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A ten-second wall-clock limit, so a job that never ends fails the test instead of
        // hanging it.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Runs what background threads posted to the main looper; the short sleep gives those
            // threads time to work between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A first start online: the news config and its images are fetched. */
    private static ActivityController<AppMain> fetchNews() throws InterruptedException {
        ActivityController<AppMain> c = launch(null);
        // The test treats a saved News_RedSign as the sign that the news fetch has ended.
        idleUntil(() -> PrefSave.getString("News_RedSign", null) != null);
        return c;
    }

    // --- issue 2: start and home screen

    @Test
    public void startsOnTheHomeScreenWithFontAndFaceModel() throws Exception {
        // Runs AppMain's class initialisation before NativeFunc is used, as NativeFuncTest also
        // does.
        Class.forName(AppMain.class.getName());
        // An empty cache folder, so only a model that AppMain's start sets up can make the
        // detection below succeed.
        NativeFunc.setCacheFolder(tmp.newFolder().getPath()); // no model there
        AppMain a = start();
        TextView footer = a.findViewById(R.id.tvFooter);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(Typeface.createFromAsset(a.getAssets(), "Wedding.ttf"), footer.getTypeface());
        // The start copies frontalface.xml into the app's files folder.
        assertTrue(new File(a.getFilesDir(), "frontalface.xml").isFile());
        // The model set by the start lets a detection find the skin-coloured face.
        Helpers.nativeInitPhoto(StudioEnv.photo(200, 240, new RectF(50, 40, 150, 190)));
        // One face is found: the skin oval placed from 50,40 to 150,190 in a 200 by 240 photo,
        // with 140 floats to fill.
        assertEquals(1, NativeFunc.facialDetect(new float[140], 140));
    }

    @Test
    public void refusedStoragePermissionFinishes() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        AppMain a = start();
        // With storage denied, the start asks for it under request code 2001.
        assertEquals(2001, shadowOf(a).getLastRequestedPermission().requestCode);
        // A denial in the answer makes AppMain finish.
        a.onRequestPermissionsResult(2001, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    private Intent click(AppMain a, int id, Class<?> opens) {
        a.findViewById(id).performClick();
        Intent i = nextStarted();
        // Throws a NullPointerException instead of failing cleanly if the click started nothing.
        assertEquals(opens.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        AppMain a = start();
        // Both photo buttons open MakeupStudio; only the CoMode extra tells the two modes apart.
        assertEquals("PH_MAKEUP", click(a, R.id.ivPhotoMakeup, MakeupStudio.class).getStringExtra("CoMode"));
        assertEquals("PH_COSPLAY", click(a, R.id.ivPhotoCosplay, MakeupStudio.class).getStringExtra("CoMode"));
        click(a, R.id.ivGallery, GalleryPhotos.class);
        click(a, R.id.btMore, AppOptions.class);
        // The selfie button needs the camera, so it asks under code 2002 and opens CameraMain only
        // once that is granted.
        a.findViewById(R.id.ivSelfieMakeup).performClick();
        assertEquals(2002, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(2002, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(CameraMain.class.getName(), nextStarted().getComponent().getClassName());
    }

    // --- issue 3: the home screen's jobs

    @Test
    public void onlineLaunchIsLoggedAndResetsTheOfflineCount() throws Exception {
        // The next start is the second launch, after one earlier launch that was offline.
        PrefSave.setInt("App_Launch_Total", 1);
        PrefSave.setInt("App_Offline_Count", 1);
        start();
        // An online start resets the offline count and adds one to the launch total, 1 becoming 2.
        assertEquals(0, PrefSave.getInt("App_Offline_Count", -1));
        assertEquals(2, PrefSave.getInt("App_Launch_Total", 0));
        // The launch report goes out in the background; the server records its query string.
        idleUntil(() -> !server.launches().isEmpty());
        // offline=1 carries the count from before the reset, and first=0 since this is not the
        // first launch.
        assertEquals("app=youface&offline=1&first=0", server.launches().get(0));
    }

    @Test
    public void serverDownBreaksNothing() throws Exception {
        // Stopped and nulled so tearDown does not stop it twice.
        server.stop();
        server = null;
        net(false);
        start();
        // With no network the launch counts as offline, 0 becoming 1.
        assertEquals(1, PrefSave.getInt("App_Offline_Count", 0));
        net(true);
        PrefSave.setInt("App_Launch_Total", 6); // the 7th launch asks for a new version
        AppMain a = start();
        // Gives the failing background request time to end, then runs whatever it posted to the
        // main looper.
        Thread.sleep(500);
        idle(1000);
        // A failed version or news request shows no dialog, does not finish the activity and keeps
        // the news layout hidden.
        assertNull(shown());
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.newsLayout).getVisibility());
    }

    @Test
    public void twentiethOfflineLaunchAsksForUpdateThenOffersOnlyQuit() {
        net(false);
        // Each offline start adds one: this start makes 19 and shows nothing, the next makes 20.
        PrefSave.setInt("App_Offline_Count", 18);
        start();
        assertNull(shown());
        start();
        // The twentieth offline launch shows a dialog whose OK button reads Update.
        assertEquals("Update", ((Button) shown().findViewById(R.id.btOK)).getText().toString());
        // Three more offline starts, making 21, 22 and 23.
        for (int i = 21; i < 24; i++) start();
        AppMain a = start(); // the fifth time
        Dialog d = shown();
        // At 24 the OK button is gone, leaving only the button that quits.
        assertEquals(View.GONE, d.findViewById(R.id.btOK).getVisibility());
        d.findViewById(R.id.btNo).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fifteenthLaunchAsksForRating() {
        // The next start is the fifteenth launch, which brings up the rating dialog.
        PrefSave.setInt("App_Launch_Total", 14);
        start();
        shown().findViewById(R.id.btOK).performClick();
        // OK opens the app's store page by its package name.
        assertEquals("market://details?id=com.prinotra.android.YouFace", nextStarted().getDataString());
    }

    @Test
    public void everySeventhLaunchShowsTheServersNewVersion() throws Exception {
        File version = new File(tmp.getRoot(), "version.json"); // the shipped answer, without news
        Files.copy(new File("stubs/server/version.json").toPath(), version.toPath());
        // The folder holds only version.json, so the server answers the version check but has no
        // news to give.
        serve(tmp.getRoot());
        // The next start is the seventh launch, one on which the version is checked.
        PrefSave.setInt("App_Launch_Total", 6);
        start();
        // Waits for the server's answer and the dialog it brings up.
        idleUntil(() -> shown() != null);
        Dialog d = shown();
        // The message text comes from the server's answer; a version that is not forced offers
        // Later.
        assertEquals("Version 2 is out: new looks and a faster studio.",
                ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("Later", ((Button) d.findViewById(R.id.btNo)).getText().toString());
        d.findViewById(R.id.btOK).performClick();
        assertEquals("market://details?id=com.prinotra.android.YouFace", nextStarted().getDataString());
        // a forced version offers Quit; an up-to-date app shows nothing
        String answer = "{\"version\": 2, \"message\": \"Must\", \"link\": \"\", \"force\": \"1\"}";
        Files.write(version.toPath(), answer.getBytes());
        // Launch 14, the next multiple of seven.
        PrefSave.setInt("App_Launch_Total", 13);
        AppMain a = start();
        idleUntil(() -> shown() != null);
        // For a forced version the No button quits the app.
        shown().findViewById(R.id.btNo).performClick();
        assertTrue(a.isFinishing());
        // Replacing every 2 with 1 turns the answer into version 1 while it stays forced.
        Files.write(version.toPath(), answer.replace("2", "1").getBytes());
        // Launch 21 checks again.
        PrefSave.setInt("App_Launch_Total", 20);
        start();
        // With no dialog to wait for, a fixed wait and idle give the request time to finish before
        // the check.
        Thread.sleep(500);
        idle(1000);
        assertNull(shown());
    }

    @Test
    public void newsBannersReplaceTheTopImageAndOpenTheirLinks() throws Exception {
        // The first launch fetches the news; the pause and resume apply it to the screen.
        ActivityController<AppMain> c = fetchNews();
        c.pause().resume();
        AppMain a = c.get();
        ImageView banner = a.findViewById(R.id.ivNewsPromo);
        View top = a.findViewById(R.id.ivTopGirl);
        assertEquals(View.VISIBLE, a.findViewById(R.id.newsLayout).getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        // The banner holds the fetched picture, checked by the colour of one of its pixels.
        assertEquals(0xFFC82878, ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(160, 48));
        idle(100); // laid out
        int[] at = new int[2], home = new int[2];
        a.findViewById(R.id.vHome).getLocationOnScreen(home);
        banner.getLocationOnScreen(at);
        assertTrue("tiles cover the banner", at[1] + banner.getHeight() <= home[1]);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) // a tap at its centre
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + banner.getWidth() / 2, at[1] + banner.getHeight() / 2, 0));
        // A View runs its click from a post after the UP event, so the looper must run before the
        // started link is checked.
        idle(0);
        assertEquals("https://example.com/youface/looks", nextStarted().getDataString());
        idle(500);
        // Half a second after the tap the top image shows again.
        assertEquals(View.VISIBLE, top.getVisibility());
        c.pause().resume();
        banner.performClick();
        // After another resume a click on the banner opens the app's store page instead of the
        // first link.
        assertEquals("market://details?id=com.prinotra.android.YouFace", nextStarted().getDataString());
    }

    @Test
    public void promoPopupsAreSpacedAndSkipInstalledApps() throws Exception {
        // The first launch fetches the promo config and saves it.
        fetchNews();
        ActivityController<AppMain> c = launch(null); // the saved config: a forced popup
        // Clicking the promo image opens the promoted app's store page.
        shown().findViewById(R.id.ivPromo).performClick();
        assertEquals("market://details?id=com.example.promo.sketchpad", nextStarted().getDataString());
        c.pause().resume();
        // A resume right after a popup shows none.
        assertNull(shown());
        // Once 60 seconds have passed, the next resume shows the next promo.
        idle(60_000);
        c.pause().resume();
        shown().findViewById(R.id.ivPromo).performClick();
        assertEquals("market://details?id=com.example.promo.collage", nextStarted().getDataString());
        // With the first promo's app installed, a new start shows no popup.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.promo.sketchpad";
        shadowOf(app.getPackageManager()).installPackage(installed);
        start();
        assertNull(shown());
    }

    @Test
    public void redSignMarksTheButtonTheServerNames() throws Exception {
        fetchNews();
        AppMain a = start();
        // Gives the start time to place the red sign.
        idle(1000);
        View sign = a.findViewById(R.id.ivRedSign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        // The sign's tag holds the button it marks, the photo makeup button here.
        assertSame(a.findViewById(R.id.ivPhotoMakeup), sign.getTag());
    }

    @Test
    public void imagesFromOtherAppsOpenTheStudio() {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // An edit request for an image is passed on to MakeupStudio in EXTERNAL mode with the same
        // uri.
        launch(new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "image/jpeg"));
        Intent i = nextStarted();
        assertEquals(MakeupStudio.class.getName(), i.getComponent().getClassName());
        assertEquals("EXTERNAL", i.getStringExtra("CoMode"));
        assertEquals(uri, i.getData());
        // A video is refused with a toast and the activity finishes.
        AppMain a = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")).get();
        assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitSetsAReminderThatOpensTheApp() throws Exception {
        AppMain a = start();
        // Back brings up the exit dialog; its second action button quits.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown().findViewById(R.id.btAct2).performClick();
        assertTrue(a.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Two days ahead on the elapsed-realtime clock, 2 × 24 × 3600 × 1000 = 172,800,000 ms;
        // Robolectric's clock moves only when the test advances it, so the sum is exact.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 24 * 3600 * 1000L, alarm.getTriggerAtMs());
        start(); // a new start cancels it
        assertNull(alarms.peekNextScheduledAlarm());
        // Sends the saved alarm's PendingIntent by hand in place of the alarm firing.
        alarm.operation.send();
        // Robolectric records the broadcast; the receiver it names is declared in the manifest.
        Intent fired = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PushReceiver.class.getName(), fired.getComponent().getClassName());
        // Throws NameNotFoundException if the manifest does not declare the receiver.
        app.getPackageManager().getReceiverInfo(fired.getComponent(), 0);
        // The receiver is run directly on the recorded intent.
        new PushReceiver().onReceive(app, fired);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        boolean known = false; // one of the eight messages
        // Looks up app_pn_msg1 to app_pn_msg8 in R.string by reflection and compares their text.
        for (int i = 1; i <= 8; i++) known |= text.equals(app.getString(R.string.class.getField("app_pn_msg" + i).getInt(null)));
        assertTrue(text, known);
        // Tapping the notification opens AppMain.
        assertEquals(AppMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void facebookSignInIsWelcomed() {
        start();
        FbMgr.signIn();
        // FbMgr's sign-in shows a welcome toast with the user's name.
        assertTrue(ShadowToast.showedToast("Welcome " + FbMgr.getUserName()));
        // Signs out so the sign-in does not carry into other tests.
        FbMgr.signOut();
    }
}
