/*
 * Opens the app's secondary screens under Robolectric and checks what they show and which
 * activities or dialogs they start. setUp repeats AppMain's start-up and points AppMain.appFolder
 * at a temporary folder. photo fills that folder with test images whose modification times set
 * their order. Tests start a screen through start and press views through the click overloads,
 * each of which idles the main looper so that posted work runs. They open long-click menus through
 * menu and read started intents one at a time through next. Toasts, dialogs and media-scanner
 * paths are read from Robolectric's shadows; FbMgr's sign-in state is static, so tearDown signs
 * out after each test.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.camera.selfie.photoeditor.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.SysHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Options, in-app browser, gallery, image viewer and camera screens (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen size comes from the test configuration; AppMain's sizes and the dialog-width
     * check below depend on it.
     */
    private final DisplayMetrics dm = app.getResources().getDisplayMetrics();

    @Before
    public void setUp() throws Exception {
        // What AppMain sets up before these screens open.
        AppUtil.init(app);
        SysHelper.init(app, "com.prinotra.android.YouFace");
        BitmapHelper.init(app);
        FbMgr.init(app, true);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).build());
        // The display size is copied into AppMain's static fields, as AppMain would do.
        AppMain.screenWidth = dm.widthPixels;
        AppMain.screenHeight = dm.heightPixels;
        // Each test gets a fresh folder, so the gallery sees only files that test wrote.
        AppMain.appFolder = tmp.newFolder("YouFace").getPath() + "/";
        // AsyncTask work runs inline on the calling thread until tearDown resets it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        // Sign-out happens only when a test left the account signed in.
        if (FbMgr.isSignedIn()) FbMgr.signOut();
    }

    @Test
    public void optionsRows() {
        AppOptions o = start(AppOptions.class);
        assertEquals(View.GONE, o.findViewById(R.id.vGPlus).getVisibility());
        assertEquals(View.GONE, o.findViewById(R.id.vInsta).getVisibility());
        TextView name = o.findViewById(R.id.tvFacebook);
        Button login = o.findViewById(R.id.btFacebook);
        View share = o.findViewById(R.id.btFbShare);
        // The first click signs in: the row shows FbMgr's user name, and the button turns to
        // Logout.
        click(login);
        assertEquals(FbMgr.getUserName(), name.getText().toString());
        assertEquals("Logout", login.getText().toString());
        click(share);
        // Sharing from this row answers with a "not available" toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not available"));
        // A second click signs out, which resets the label and hides the share button.
        click(login);
        assertEquals("Facebook", name.getText().toString());
        assertEquals(View.GONE, share.getVisibility());
        // With no active network, login shows a toast and the account stays signed out.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(login);
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(FbMgr.isSignedIn());

        click(o, R.id.vAbout);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btClose));
        click(o, R.id.vHelp);
        // The help dialog is the screen width less 10 dp on each side.
        assertEquals(dm.widthPixels - 2 * AppUtil.dp2Px(10), ShadowDialog.getLatestDialog().getWindow().getAttributes().width);

        click(o, R.id.vRateUs);
        // next() hands out started intents in order, so each check reads the intent its own click
        // started.
        assertTrue(next().getDataString().contains("id=beauty.camera.selfie.photoeditor"));
        click(o, R.id.vFbFans);
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        click(o, R.id.vContact);
        // The contact row starts a chooser, and the mail intent sits in its EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].startsWith("support@"));
        click(o, R.id.vPrivacy);
        Intent web = next();
        assertEquals(InAppBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals("PrivacyPolicy", web.getStringExtra("WebUrl"));
        click(o, R.id.vReset);
        // Reset confirms with a toast.
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        click(o, R.id.btClose);
        // Close finishes the screen.
        assertTrue(o.isFinishing());
    }

    @Test
    public void browserShowsLocalPage() throws Exception {
        WebView web = (WebView) content(start(InAppBrowser.class, "WebUrl", "PrivacyPolicy"));
        // "PrivacyPolicy" maps to the page packaged in the app's assets.
        assertEquals("file:///android_asset/PrivacyPolicy.html", shadowOf(web).getLastLoadedUrl());
        // open throws if an asset is missing, so both pages the browser may load must be packaged.
        for (String page : new String[] {"LegalNotices", "PrivacyPolicy"}) app.getAssets().open(page + ".html").close();
    }

    @Test
    public void galleryListsAndShares() throws Exception {
        File older = photo("a.jpg", 100, 1);
        File newer = photo("b.png", 100, 2);
        // A non-image file goes into the folder; the count of 2 shows the gallery leaves it out.
        new File(AppMain.appFolder, "note.txt").createNewFile();
        GalleryPhotos g = start(GalleryPhotos.class);
        assertEquals(2, g.adapter.getCount());
        // Newest comes first: b.png was given the later modification time.
        assertEquals(newer.getPath(), g.adapter.getPhotoPath(0));
        ImageView thumb = g.adapter.getView(1, null, g.gridView).findViewById(R.id.ivPhoto);
        // Universal Image Loader decodes on its own threads and posts the result to the main
        // looper, so the test polls for up to 10 seconds and idles the looper each time.
        for (long end = System.currentTimeMillis() + 10000; thumb.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(thumb.getDrawable());

        // Item 1 is the older photo; the viewer gets its path and its position as a string.
        g.gridView.performItemClick(g.gridView, 1, 1);
        Intent view = next();
        assertEquals(ImageViewer.class.getName(), view.getComponent().getClassName());
        assertEquals(older.getPath(), view.getStringExtra("PhotoFile"));
        assertEquals("1", view.getStringExtra("Position"));
        click(menu(g, 0), R.id.vMore);
        // The more menu starts a chooser around an ACTION_SEND intent that streams the newest
        // photo.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(newer.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        click(menu(g, 0), R.id.vInsta);
        // Without the Instagram package nothing starts and a toast names it; once the package is
        // installed, the intent targets it.
        assertNull(next());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Instagram"));
        PackageInfo insta = new PackageInfo();
        insta.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(insta);
        click(menu(g, 0), R.id.vInsta);
        assertEquals("com.instagram.android", next().getPackage());

        click(menu(g, 0), R.id.vFacebook);
        // Sharing needs a signed-in account.
        assertEquals("Please login Facebook!", ShadowToast.getTextOfLatestToast());
        final String[] answer = new String[1];
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            public void onSignedIn(String n) {}
            public void onSignInError(String e) {}
            public void onShareResult(boolean ok, String msg) { answer[0] = ok + " " + msg; }
        });
        // After sign-in the share runs and reports through onShareResult; the recorded string
        // starts with its ok flag, which is false here.
        FbMgr.signIn();
        click(menu(g, 0), R.id.vFacebook);
        assertTrue(answer[0].startsWith("false"));
    }

    @Test
    public void galleryDeleteAsksFirst() throws Exception {
        File older = photo("a.png", 50, 1);
        File newer = photo("b.jpeg", 50, 2);
        GalleryPhotos g = start(GalleryPhotos.class);
        // Delete asks through a dialog; cancelling it leaves the file and the list as they were.
        click(menu(g, 0), R.id.vDelete);
        click(ShadowDialog.getLatestDialog(), R.id.btCancel);
        assertTrue(newer.exists());
        assertEquals(2, g.adapter.getCount());
        click(menu(g, 0), R.id.vDelete);
        click(ShadowDialog.getLatestDialog(), R.id.btOK);
        assertFalse(newer.exists());
        // Confirming deletes the file, passes its path to the media scanner, drops it from the
        // list and shows a toast.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newer.getPath()));
        assertEquals(1, g.adapter.getCount());
        assertEquals(older.getPath(), g.adapter.getPhotoPath(0));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryEmptyFolder() {
        // An empty folder gives an adapter with no items.
        assertEquals(0, start(GalleryPhotos.class).gridView.getAdapter().getCount());
    }

    @Test
    public void viewerFitsPhotoToScreen() throws Exception {
        // A 2000x1000 photo is wider than the screen.
        File f = photo("big.png", 2000, 1);
        ImageView iv = (ImageView) content(start(ImageViewer.class, "PhotoFile", f.getPath(), "Position", "0"));
        Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The shown bitmap must be scaled to at most the screen width but more than half of it.
        assertTrue(bm.getWidth() <= dm.widthPixels && bm.getWidth() * 2 > dm.widthPixels);
        assertEquals(ImageView.ScaleType.FIT_CENTER, iv.getScaleType());
    }

    @Test
    public void cameraShotOpensStudio() throws Exception {
        CameraMain c = start(CameraMain.class);
        Intent shot = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera is asked to write into the app's external files directory.
        File f = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(f.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        // A 64x32 picture is written to that path before the result arrives, as the camera would
        // write it.
        write(f, 64);
        shadowOf(c).receiveResult(shot, Activity.RESULT_OK, null);
        Intent studio = next();
        assertEquals(MakeupStudio.class.getName(), studio.getComponent().getClassName());
        // A taken shot opens the studio in PH_MAKEUP mode on that file and closes the camera
        // screen.
        assertEquals("PH_MAKEUP", studio.getStringExtra("CoMode"));
        assertEquals(f.getPath(), studio.getStringExtra("PhotoFile"));
        assertTrue(c.isFinishing());

        c = start(CameraMain.class);
        // Cancelling the capture starts nothing and closes the screen.
        shadowOf(c).receiveResult(next(), Activity.RESULT_CANCELED, null);
        assertNull(next());
        assertTrue(c.isFinishing());
    }

    private <T extends Activity> T start(Class<T> cls, String... extras) {
        Intent i = new Intent(app, cls);
        // extras are key, value pairs; an odd count would read past the end of the array.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        T a = Robolectric.buildActivity(cls, i).setup().get();
        // The main looper runs what the new screen posted during start-up.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private Dialog menu(GalleryPhotos g, int position) {
        // Calls the grid's long-click listener directly, with the position as both position and
        // id, then returns the dialog it opened.
        g.gridView.getOnItemLongClickListener().onItemLongClick(g.gridView, g.gridView, position, position);
        return ShadowDialog.getLatestDialog();
    }

    private void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private void click(Dialog d, int id) {
        click(d.findViewById(id));
    }

    private void click(View v) {
        v.performClick();
        // Each click idles the main looper, so handlers posted by the click run before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Returns null when nothing more was started, which the assertNull checks rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static View content(Activity a) {
        // Returns the first child of the content frame, the view the activity set as its content.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A w x w/2 photo (PNG or JPEG by name) in the app folder, modified at the given second. */
    private File photo(String name, int w, int second) throws Exception {
        File f = new File(AppMain.appFolder, name);
        write(f, w);
        // A fixed base plus the given seconds makes a file with a larger second the newer one.
        f.setLastModified(1700000000000L + second * 1000L);
        return f;
    }

    private static void write(File f, int w) throws Exception {
        Bitmap bm = Bitmap.createBitmap(w, w / 2, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only names ending in .png are written as PNG; .jpg and .jpeg are written as JPEG at
            // quality 90.
            bm.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
