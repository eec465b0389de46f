/*
 * Runs the app's start screen. On creation it records the screen size and sets up shared helpers
 * and ads. Once external-storage permission is granted, or not needed below API 23, initServices
 * sets up image loading, folders, news and face-model data, then routes any incoming image intent.
 * Menu taps open the makeup, cosplay, camera, gallery and options screens, and a delayed task
 * places a small red marker beside one of them. onResume uses launchCount: the first pass runs
 * launch bookkeeping that can show update, rate or new-version dialogs, and every pass refreshes
 * the news banner, promo popups and ads. The back key opens an exit dialog whose confirm schedules
 * a reminder alarm and kills the process.
 */
package com.prinotra.android.YouFace;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import beauty.camera.selfie.photoeditor.R;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.LibNet;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.NewsItem;
import com.prinotra.android.YouFace.libapi.NewsMgr;
import com.prinotra.android.YouFace.libapi.PrefSave;
import com.prinotra.android.YouFace.libapi.ResMgr;
import com.prinotra.android.YouFace.libapi.SysHelper;

import java.io.File;
import java.util.List;
import java.util.Random;

public class AppMain extends Activity {
    /**
     * Build flag. When true, Log.init gets false, the beta message and the top-image rate dialog
     * are skipped, promos for installed apps are skipped, and the reminder alarm waits two days
     * instead of 30 seconds.
     */
    public static boolean goldVersion = true;

    /**
     * Set in onCreate to the most recently created activity and used as the Context throughout,
     * including by other classes through this static field; null until onCreate runs.
     */
    public static AppMain instance = null;
    /**
     * Screen size in pixels, captured in onCreate and used to size the help and promo dialogs.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Evaluated once, when the class loads, from the external storage root; initServices creates
     * the folder if it is missing.
     */
    public static String appFolder = Environment.getExternalStorageDirectory() + "/YouFace/";
    /**
     * Shared display options for the image loader; built in initServices, so they stay null until
     * storage permission has led there.
     */
    public static DisplayImageOptions imageOptions = null;
    private ImageView newsPromoView;
    private ImageView topGirlView;

    public List<NewsItem> newsList = null;
    /**
     * Bitmap now shown in the news banner; showNewsPromo recycles it when a newer one replaces it.
     */
    private Bitmap newsBitmap = null;
    private Bitmap spareBitmap = null;
    /**
     * Marker placed by showRedSign; its tag holds the view it sits beside, so hideRedSign can hide
     * it for that target only.
     */
    private ImageView redSignView = null;
    /**
     * Loaded in initServices and started on the star in showLoveAppDialog.
     */
    private Animation twinkleAnimation = null;
    /**
     * Number of completed onResume passes for this activity; 0 selects the first-resume path
     * (checkFirstLaunch and a forced popup fetch).
     */
    public int launchCount = 0;
    /**
     * Set by checkFirstLaunch after repeated offline launches; makes showUpdateDialog drop its
     * Update button and ask for a connection instead.
     */
    public boolean forceUpdate = false;
    private long lastCheckTime = 0;
    private ProgressDialog progressDialog = null;
    /**
     * At most one loading dialog at a time: showLoadingDialog dismisses a showing one before
     * creating the next.
     */
    private Dialog loadingDialog = null;

    static {
        // Loads the native library once, when the class is first loaded, so native calls such as
        // NativeFunc.setCacheFolder and NativeFunc.exit can bind in this process.
        System.loadLibrary("YouFace");
    }

    /**
     * Sets up the screen and shared helpers, then either runs initServices directly or waits for
     * the storage permission answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main);
        Log.d("AppMain", "## onCreate... " + goldVersion);
        // Assigned before Log.init and the helper inits because each of them receives instance as
        // its Context.
        instance = this;
        Log.init(!goldVersion, instance);

        forceUpdate = false;
        newsList = null;
        launchCount = 0;

        // Get display parameters
        DisplayMetrics metrics = new DisplayMetrics();
        // Pixel size of the default display; dialogs below subtract dp margins from these values.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Init.
        PrefSave.getInstance();
        PrefSave.init(instance);

        AppUtil.getInstance();
        AppUtil.init(instance);

        LibNet.init("youface");

        AdsMgr.getInstance();
        AdsMgr.init(instance);
        AdsMgr.initGsAds("ca-app-pub-0000000000000000~0000000000", "ca-app-pub-0000000000000000/0000000000",
                "ca-app-pub-0000000000000000/0000000000");

        // From API 23 external-storage writes need a runtime grant, so initServices is deferred
        // until onRequestPermissionsResult sees code 2001 granted; older versions run it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2001 is matched in onRequestPermissionsResult, which runs
                    // initServices on grant and finishes on denial.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
                } else {
                    // Go to the next step
                    initServices();
                }
            }
        } else {
            // Go to the next step
            initServices();
        }
    }

    public static boolean isGold() {
        return goldVersion;
    }

    /**
     * Second stage of start-up, run once storage access is allowed. It configures image loading,
     * creates save folders, loads resources, binds views, and starts face-model preparation. It
     * ends by handling the launch intent, so all services exist before the studio can open an
     * external image. Menu listeners exist only after this has run.
     */
    public void initServices() {
        // Init image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(instance)
                .memoryCacheExtraOptions(170, 170).diskCacheExtraOptions(256, 256, null)
                .threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Configures the global image loader: memory cache images up to 170x170, disk cache up to
        // 256x256, three threads, LIFO so the most recently requested image loads first; the
        // display options below use RGB_565 at two bytes per pixel.
        ImageLoader.getInstance().init(config);

        // Init DisplayImageOptions
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        SysHelper.init(instance, "com.prinotra.android.YouFace");
        // Creates these subfolders under SysHelper's save folder; "files" is used a few lines
        // below as the news folder.
        SysHelper.createSaveFolder(new String[]{"files", "downloads", "items"});

        BitmapHelper.getInstance();
        BitmapHelper.init(instance);

        // Loads the header of the raw appres resource into ResMgr before prepareFacialData reads
        // entries through ResMgr.
        ResMgr.loadHeader(instance, R.raw.appres);

        FbMgr.getInstance();
        FbMgr.init(instance, goldVersion);

        File dirAppFolder = new File(appFolder);
        if (!dirAppFolder.exists()) {
            dirAppFolder.mkdirs();
        }
        bindViews();
        // Cancels a reminder alarm left by a previous exitApp, since the app is open again.
        cancelPushAlarm();
        twinkleAnimation = AnimationUtils.loadAnimation(instance, R.anim.twinkle);
        AppShare.getInstance();
        AppShare.init();
        String newsFolder = SysHelper.saveFolder + "files/";
        NewsMgr.getInstance();
        NewsMgr.init(newsFolder);

        String facialFolder = getFilesDir().getAbsolutePath();
        // The face-model files go under internal app storage; forceRewrite true makes every
        // initServices call rewrite them even when present.
        prepareFacialData(facialFolder, true);

        if (!isGold()) {
            Log.showMsg("This is beta version! " + facialFolder);
        }
        // Runs last so that image loading, folders and the face model are being set up before an
        // external image is passed to the studio.
        checkIntentAction();
    }

    /**
     * Acts only when the launch intent has both an action and a MIME type. An image type with VIEW
     * or EDIT opens the studio, and other image actions are ignored. A non-image type shows a
     * toast and closes the screen. A normal launcher start has no type and falls through with
     * nothing done.
     */
    public void checkIntentAction() {
        try {
            Intent appIntent = this.getIntent();
            String action = appIntent.getAction();          // action for intent
            String mimeType = appIntent.getType();          // mime type
            if(action != null && mimeType != null) {
                String msg = "action = " + action + " . mimeType = " + mimeType;
                if(mimeType.startsWith("image/")) {
                    if(action.equals(Intent.ACTION_VIEW)) {   // action is image_view
                        openExternalImage(appIntent);
                    } else if(action.equals(Intent.ACTION_EDIT)) {  // action is image_edit
                        openExternalImage(appIntent);
                    }
                } else {
                    Toast.makeText(instance, "Action is not supported!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts MakeupStudio in EXTERNAL mode with the incoming image URI as its data; a null URI
     * does nothing, and a failure shows a toast and closes this screen.
     */
    public void openExternalImage(Intent appIntent) {
        try {
            Uri imgURI = appIntent.getData();
            if(imgURI != null) {
                Intent studioIntent = new Intent(instance, MakeupStudio.class);
                studioIntent.putExtra("CoMode", "EXTERNAL");
                studioIntent.setData(imgURI);
                startActivity(studioIntent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Wires the menu views to their screens and, one second later, places the red marker. Called
     * only from initServices.
     */
    public void bindViews() {
        // Bind Views
        redSignView = (ImageView) findViewById(R.id.ivRedSign);
        TextView tvFooter = (TextView) findViewById(R.id.tvFooter);
        tvFooter.setTypeface(Typeface.createFromAsset(getAssets(), "Wedding.ttf"));
        tvFooter.setVisibility(View.VISIBLE);

        newsPromoView = (ImageView) findViewById(R.id.ivNewsPromo);
        topGirlView = (ImageView) findViewById(R.id.ivTopGirl);
        // Beta builds only: tapping the top image opens the rate dialog.
        if (!isGold()) {
            topGirlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLoveAppDialog();
                }
            });
        }
        // Declared final because the delayed marker task below refers to it, as it does to the two
        // image views.
        final ImageButton btMore = (ImageButton) findViewById(R.id.btMore);
        btMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(AppMain.instance, AppOptions.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final ImageView ivPhotoMakeup = (ImageView) findViewById(R.id.ivPhotoMakeup);
        ivPhotoMakeup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppMain.instance, MakeupStudio.class);
                // The CoMode extra tells MakeupStudio which mode to start in; this screen sends
                // PH_MAKEUP, PH_COSPLAY or EXTERNAL.
                intent.putExtra("CoMode", "PH_MAKEUP");
                startActivity(intent);
            }
        });
        final ImageView ivPhotoCosplay = (ImageView) findViewById(R.id.ivPhotoCosplay);
        ivPhotoCosplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppMain.instance, MakeupStudio.class);
                intent.putExtra("CoMode", "PH_COSPLAY");
                startActivity(intent);
            }
        });
        final ImageView ivSelfieMakeup = (ImageView) findViewById(R.id.ivSelfieMakeup);
        ivSelfieMakeup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without camera permission on API 23+, it asks with request code 2002;
                        // onRequestPermissionsResult then opens CameraMain on grant.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);
                        } else {
                            Intent intent = new Intent(AppMain.instance, CameraMain.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
        ImageView ivGallery = (ImageView) findViewById(R.id.ivGallery);
        ivGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppMain.instance, GalleryPhotos.class);
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        });

        // Waits one second so the buttons have been laid out; showRedSign returns early for a view
        // whose width is still 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String signValue = AppUtil.getRedSign();
                    int signIndex = -1;
                    // "Random" picks index 0 to 2, mapped to the same three targets as the named
                    // values. For example, nextInt giving 1 marks the photo-makeup button. Any
                    // other value leaves -1 and shows no marker, and a null value throws and is
                    // caught.
                    if (signValue.startsWith("Random")) {
                        signIndex = new Random().nextInt(3);
                    }
                    if (signValue.startsWith("IAP") || signIndex == 0) {
                        showRedSign(btMore);
                    } else if (signValue.startsWith("Makeup") || signIndex == 1) {
                        showRedSign(ivPhotoMakeup);
                    } else if (signValue.startsWith("Cosplay") || signIndex == 2) {
                        showRedSign(ivPhotoCosplay);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Copies the face-detector config and extracts the model archive on a background thread, then
     * passes the folder to NativeFunc.setCacheFolder. A loading dialog covers the screen from
     * onPreExecute until onPostExecute.
     */
    public void prepareFacialData(final String facialFolder, final boolean forceRewrite) {
        Log.d("AppMain", "## prepareFacialData... " + facialFolder);
        final String config_file;
        final String output_folder;
        config_file = facialFolder + "/frontalface.xml";
        output_folder = facialFolder + "/Venus/";
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean ret = false;
                try {
                    File dirFolder = new File(output_folder);
                    if (!dirFolder.exists()) {
                        dirFolder.mkdirs();
                    }
                    File fConfig = new File(config_file);
                    // Writes the files when the config is missing or forceRewrite is set;
                    // otherwise only the cache folder is passed to the native side.
                    if (!fConfig.exists() || forceRewrite) {
                        Log.d("AppMain", "- Preparing facial files: " + config_file);
                        ResMgr.writeToFile("facial_model/frontalface.xml", config_file);
                        ResMgr.unZipFiles("facial_model/venus_reg.clm", output_folder);
                    }
                    // Reached only if the copy and extraction did not throw; on an exception ret
                    // stays false, and onPostExecute does not look at it.
                    NativeFunc.setCacheFolder(facialFolder);
                    ret = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog("Loading...");
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                hideLoadingDialog();
                Log.d("AppMain", "# Preparing all facial files DONE!");
                // Deletes the extracted Venus folder once the background work has finished,
                // whatever its result.
                AppUtil.deletePath(output_folder);
            }
        };
        task.execute();
    }

    /**
     * Places the marker over the top-right corner of target using on-screen coordinates turned
     * into margins from the parent's top. For example, with signSize 45 px and a target at (100,
     * 400) that is 200 px wide, the margins are left 255 and top 400 - 11 = 389.
     */
    public void showRedSign(View target) {
        try {
            // A width of 0 means the view has not been laid out yet, so its position would be
            // meaningless.
            if (target.getWidth() <= 0) {
                return;
            }
            int signSize = AppUtil.dp2Px(15);
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            int x = location[0] + target.getWidth();
            int y = location[1];
            RelativeLayout.LayoutParams rLayoutParam = new RelativeLayout.LayoutParams(signSize, signSize);
            rLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rLayoutParam.setMargins(x - signSize, y - signSize / 4, 0, 0);
            redSignView.setLayoutParams(rLayoutParam);
            redSignView.setVisibility(View.VISIBLE);
            // The tag records the marked view so hideRedSign can compare by identity.
            redSignView.setTag(target);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null target always hides the marker; any other view hides it only if the marker was last
     * placed beside that same view.
     */
    public void hideRedSign(View target) {
        try {
            if (target != null) {
                if (target == redSignView.getTag()) {
                    redSignView.setVisibility(View.GONE);
                }
            } else {
                redSignView.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks NewsMgr for the next popup, with bForceUpdate passed through. Release builds skip
     * popups whose package is already installed, while beta builds always show them. The decoded
     * slide is handed to showXPromoDialog, which recycles it when the dialog is closed or tapped.
     */
    private void showNextPopup(boolean bForceUpdate) {
        try {
            NewsItem dialogSlide = NewsMgr.getNextPopups(bForceUpdate);
            if (dialogSlide != null) {
                Log.showMsg("Show PopUp: " + dialogSlide.title + ". Rate: " + dialogSlide.rate);
                boolean showDialog = false;
                if (AppMain.goldVersion) {
                    if (SysHelper.isAppInstalled(dialogSlide.packageName)) {
                        Log.d("AppMain", "App installed! Skipped...");
                    } else {
                        showDialog = true;
                    }
                } else {
                    showDialog = true;
                }
                if (showDialog == true) {
                    Bitmap newSlide = BitmapHelper.decodeBitmapFromFile(dialogSlide.imagePath, 1);
                    if (newSlide != null) {
                        showXPromoDialog(newSlide, dialogSlide.packageName);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the top image for the next news banner. A tap opens an http-prefixed link in the
     * browser and anything else in the store. The top image returns after 500 ms.
     */
    private void showNewsPromo() {
        try {
            final View newsLayout = findViewById(R.id.newsLayout);
            final NewsItem newsItem = NewsMgr.getNextNews();
            if (newsItem != null) {
                Bitmap newbmp = BitmapHelper.decodeBitmapFromFile(newsItem.imagePath, 1);
                if (newbmp != null) {
                    if (newsBitmap != null) {
                        // The old banner is recycled only after a new bitmap decoded successfully,
                        // so a failed decode leaves the current banner showing.
                        newsBitmap.recycle();
                    }
                    newsBitmap = newbmp;
                    newsLayout.setVisibility(View.VISIBLE);
                    topGirlView.setVisibility(View.GONE);
                    newsPromoView.setImageBitmap(newsBitmap);
                    newsPromoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (newsItem.link.startsWith("http")) {
                                SysHelper.openBrowser(newsItem.link);
                            } else {
                                SysHelper.openMarketStore(newsItem.link);
                            }
                            newsPromoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    newsLayout.setVisibility(View.GONE);
                                    topGirlView.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    });
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshExtras() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("AppMain", "### onStart().....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AppMain", "### onPause().....");
    }

    /**
     * The first resume runs checkFirstLaunch and a forced popup fetch. Later resumes only refresh
     * the banner and popups, and every resume shows ads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppMain", "### onResume().....");
        try {
            if (launchCount == 0) {
                checkFirstLaunch();
                showNewsPromo();
                refreshExtras();
                // Internet available
                if (AppUtil.hasInternet()) {
                    // Show all XPromo Dialog
                    showNextPopup(true);
                    // Requests the news config only on the first resume with a connection.
                    NewsMgr.doGetNewsConfig(0);
                }
            } else {
                showNewsPromo();
                refreshExtras();
                // Internet available
                if (AppUtil.hasInternet()) {
                    // Later resumes ask for popups without forcing.
                    showNextPopup(false);
                }
            }
            // Show Admobs ads
            ViewGroup adsContentLayout = (ViewGroup) findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdContent(instance, "ca-app-pub-0000000000000000/0000000000", R.layout.ad_banner_content, adsContentLayout);
            AdsMgr.showAdsInsters(instance);

            // Counted only if nothing above threw; an exception leaves launchCount at 0, so the
            // next resume takes the first-resume path again.
            launchCount++;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The context and listener are set again on every resume, so sign-in and share callbacks
        // report to this activity.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onSignedIn(String fName) {
                Toast.makeText(instance, "Welcome " + fName, Toast.LENGTH_SHORT).show();
                // After a successful sign-in, a wall post is shared with a fixed title and store
                // link.
                FbMgr.shareOnWall("Beautify me - Makeover Studio", "https://play.google.com/store/apps/details?id=beauty.camera.selfie.photoeditor");
            }

            @Override
            public void onSignInError(String error) {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onShareResult(boolean success, String msg) {
                Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Code 2001 (storage): a grant runs initServices, a denial closes the screen. Code 2002
     * (camera): a grant opens CameraMain. An empty grantResults array throws inside the try and is
     * caught with no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2001:
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        initServices();
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may not work properly!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2002:
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(instance, CameraMain.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may work improperly!", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppMain", "# onActivityResult");
        switch (requestCode) {
            // Only this request code is forwarded to FbMgr; results for any other code are dropped
            // here.
            case 64206:
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The back key is always consumed and opens the exit dialog instead of closing the screen;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Static so any screen can show the help tips. The dialog is sized to the screen minus
     * dp2Px(10) on each side and dp2Px(50) top and bottom. For example, on a 1080x1920 screen
     * where these give 30 and 150, the result is 1020x1620.
     */
    public static void showHelpTipsDialog(Context activity) {
        Log.d("AppMain", "## showTipsDialog ... ");
        final Dialog dialog = new Dialog(activity, R.style.dialog_style);
        dialog.setContentView(R.layout.help_tips_dialog);
        Button btClose = (Button) dialog.findViewById(R.id.btTopX);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        int padX = AppUtil.dp2Px(10);
        int padY = AppUtil.dp2Px(50);
        WindowManager.LayoutParams lParam = dialog.getWindow().getAttributes();
        lParam.width = screenWidth - padX * 2;
        lParam.height = screenHeight - padY * 2;
        dialog.getWindow().setAttributes(lParam);
        dialog.show();
    }

    /**
     * Keeps launch counters in preferences and picks at most one dialog per first resume. Update
     * runs after 20 or more offline launches. Otherwise, when online, every 15th launch shows rate
     * and every 7th checks for a new version; launch 105, a multiple of both, shows only rate.
     */
    public void checkFirstLaunch() {
        Log.d("AppMain", "## doActionFirstLaunch... ");

        try {
            cancelPushAlarm();

            int offlineCount = PrefSave.getInt("App_Offline_Count", 0);
            int showForceCount = PrefSave.getInt("App_ShowForce_Count", 0);
            int launchTotal = PrefSave.getInt("App_Launch_Total", 0);

            long curTime = System.currentTimeMillis();
            long installTime = PrefSave.getLong("App_Install_Time", curTime);
            long diffMillis = curTime - installTime;
            long diffDays = diffMillis / 1000 / 86400;

            if (!AppUtil.hasInternet()) {   // Offline
                offlineCount++;
            } else {                        // Online
                // Reports the offline launches since the last online one, and whether this is the
                // very first launch (launchTotal still 0 before the increment).
                LibNet.logLaunchApp(offlineCount, launchTotal <= 0);
                offlineCount = 0;
                showForceCount = 0;
            }
            launchTotal++;

            PrefSave.setInt("App_Launch_Total", launchTotal);
            PrefSave.setInt("App_Offline_Count", offlineCount);

            // The force counter grows only on offline launches once 20 are reached. For example,
            // the 20th through 24th consecutive offline launches raise it from 1 to 5, so the 24th
            // sets forceUpdate. Any online launch resets both counters.
            if (offlineCount >= 20 && !AppUtil.hasInternet()) {
                showForceCount++;
            }
            PrefSave.setInt("App_ShowForce_Count", showForceCount);

            // Save install datetime
            if (installTime == curTime) {
                // installTime equals curTime only when the preference was absent, since curTime
                // was its default, so the install time is stored once.
                PrefSave.setLong("App_Install_Time", curTime);
            }

            if (offlineCount >= 20) {
                if (showForceCount >= 5) {
                    forceUpdate = true;
                }
                showUpdateDialog();
            } else if (AppUtil.hasInternet()) {
                if ((launchTotal % 15) == 0) {
                    showLoveAppDialog();
                } else if ((launchTotal % 7) == 0) {
                    checkNewVersion();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the same PendingIntent as schedulePushAlarm (same receiver and request code 12345).
     * Intent matching ignores extras, so this cancels the scheduled alarm whatever its message.
     */
    public void cancelPushAlarm() {
        try {
            Intent intent = new Intent(instance, PushReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) instance.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one reminder broadcast to PushReceiver with a random message out of eight. The
     * delay is 2*24*3600 = 172800 seconds in release builds and 30 seconds in beta builds.
     */
    public void schedulePushAlarm() {
        long timeInterval = 30;
        timeInterval = (goldVersion) ? 2*24*3600 : timeInterval;

        try {
            String[] alertMsgs = new String[]{
                    AppUtil.getStringRS(R.string.app_pn_msg1),
                    AppUtil.getStringRS(R.string.app_pn_msg2),
                    AppUtil.getStringRS(R.string.app_pn_msg3),
                    AppUtil.getStringRS(R.string.app_pn_msg4),
                    AppUtil.getStringRS(R.string.app_pn_msg5),
                    AppUtil.getStringRS(R.string.app_pn_msg6),
                    AppUtil.getStringRS(R.string.app_pn_msg7),
                    AppUtil.getStringRS(R.string.app_pn_msg8),
            };
            String alarmMsg = alertMsgs[new Random().nextInt(alertMsgs.length)];
            Intent intent = new Intent(instance, PushReceiver.class);
            intent.putExtra("alarm_message", alarmMsg);
            // FLAG_UPDATE_CURRENT replaces the message extra in an existing matching PendingIntent
            // instead of keeping an old one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Enable {PushReceiver}
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot time, so changes to the wall clock do not
            // move the alarm, and it wakes the device when due.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInterval * 1000 + SystemClock.elapsedRealtime(), pendingIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exitApp() {
        try {
            // Scheduled before the process dies; after killProcess nothing further in this process
            // runs.
            schedulePushAlarm();

            NativeFunc.exit();

            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm dialog with a native ad: Cancel only dismisses, and Exit calls exitApp, which ends
     * the whole process.
     */
    public void showExitDialog() {
        try {
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.app_dialog_ads);
            TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
            tvMessage.setText("Do you want to exit Beautifyme?");
            Button btCancel = (Button) dialog.findViewById(R.id.btAct1);
            btCancel.setText("Cancel");
            btCancel.setVisibility(View.VISIBLE);
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            Button btYes = (Button) dialog.findViewById(R.id.btAct2);
            btYes.setText("Exit");
            btYes.setVisibility(View.VISIBLE);
            btYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitApp();
                }
            });

            ViewGroup dialogAdsLayout = (ViewGroup) dialog.findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdInstall(instance, "ca-app-pub-0000000000000000/0000000000", R.layout.ad_app_install, dialogAdsLayout);
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so any screen can show a one-message dialog. Both the close and OK buttons dismiss
     * it, and the No and Cancel buttons are hidden.
     */
    public static void showAlertDialog(Context activity, String title, String message) {
        final Dialog dialog = new Dialog(activity, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        Button btClose = (Button) dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setText("Close");
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setVisibility(View.GONE);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Rate dialog. OK opens the store page and No only dismisses. It uses twinkleAnimation, which
     * is loaded in initServices.
     */
    public void showLoveAppDialog() {
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.loveapp_dialog);
        ImageView ivStarLove = (ImageView) dialog.findViewById(R.id.ivStarLove);
        ivStarLove.startAnimation(twinkleAnimation);
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SysHelper.openMarketStore("market://details?id=com.prinotra.android.YouFace");
            }
        });
        dialog.show();
    }

    /**
     * Not cancelable, so only its buttons close it. With forceUpdate the Update button is hidden
     * and Quit, which finishes this screen, is the only way out. Otherwise Update dismisses it and
     * shows a toast chosen by connectivity alone.
     */
    public void showUpdateDialog() {
        String sContent = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Do you want to check for update now?";
        if (forceUpdate) {
            sContent = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Please activate your Internet connection and try again!";
        }
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCancelable(false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(" Checking for Update");
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(sContent);

        Button btnClose = (Button) dialog.findViewById(R.id.btClose);
        btnClose.setVisibility(View.GONE);

        if (!forceUpdate) {
            Button btnDownload = (Button) dialog.findViewById(R.id.btOK);
            btnDownload.setText("Update");
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (!AppUtil.hasInternet()) {
                        Toast.makeText(instance, "Not Internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(instance, "Updated Successfully!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Button btnDownload = (Button) dialog.findViewById(R.id.btOK);
            btnDownload.setVisibility(View.GONE);
        }

        Button btnQuit = (Button) dialog.findViewById(R.id.btNo);
        btnQuit.setText("Quit");
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button btnLater = (Button) dialog.findViewById(R.id.btCancel);
        btnLater.setVisibility(View.GONE);
        dialog.show();
    }

    public void showNewVersionDialog(String message, final String downLink, final String sIsForce) {
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("New version");
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        Button btClose = (Button) dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setText("Update");
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downLink.startsWith("http://")) {
                    SysHelper.openBrowser(downLink);
                } else if (downLink.startsWith("market://")) {
                    SysHelper.openMarketStore(downLink);
                } else {
                    SysHelper.openMarketStore("market://details?id=com.prinotra.android.YouFace");
                }
                dialog.dismiss();
            }
        });
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);
        if (sIsForce.equals("1")) {
            btClose.setVisibility(View.GONE);
            btNo.setText("Quit");
            btNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            btNo.setText("Later");
            btNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * Runs the network check on a new thread. It expects at least three entries, read as message,
     * link and force flag, and posts the dialog to the UI thread. A null or shorter list shows
     * nothing.
     */
    public void checkNewVersion() {
        Log.d("AppMain", "## doCheckNewVersion... ");
        Thread thread = new Thread() {
            @Override
            public void run() {
                final List<String> versionInfo = LibNet.doCheckNewVersion();
                if (versionInfo != null && versionInfo.size() >= 3) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            instance.showNewVersionDialog(versionInfo.get(0), versionInfo.get(1), versionInfo.get(2));
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Fits the slide inside screen minus dp2Px(40) by screen minus dp2Px(100), keeping its aspect
     * ratio. For example, in a 960x1620 box a 600x800 slide first evaluates to width 1215 at full
     * height. That is too wide, so the height becomes 960/600*800 = 1280, giving 960x1280. Closing
     * or tapping recycles the slide.
     */
    public void showXPromoDialog(final Bitmap promoSlide, final String appLink) {
        Log.d("AppMain", "## showXPromoApp ... ");
        try {
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.xpromo_dialog, null);
            final int maxWidth = screenWidth - AppUtil.dp2Px(40);
            final int maxHeight = screenHeight - AppUtil.dp2Px(100);
            int newWidth = maxWidth;
            int newHeight = maxHeight;
            int widthEvaluate = (int) (((float) maxHeight / promoSlide.getHeight()) * promoSlide.getWidth());
            if (widthEvaluate > maxWidth) {
                newHeight = (int) (((float) maxWidth / promoSlide.getWidth()) * promoSlide.getHeight());
            } else {
                newWidth = widthEvaluate;
            }
            ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(newWidth, newHeight);
            dialog.addContentView(layoutContainer, lParam);

            Button btClose = (Button) dialog.findViewById(R.id.btClose);
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promoSlide.recycle();
                    dialog.dismiss();
                }
            });

            ImageView ivPopup = (ImageView) dialog.findViewById(R.id.ivPromo);
            ivPopup.setImageBitmap(promoSlide);
            ivPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promoSlide.recycle();
                    dialog.dismiss();
                    SysHelper.openMarketStore("market://details?id=" + appLink);
                }
            });
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any showing loading dialog with a new non-cancelable one, so the user cannot back
     * out while prepareFacialData works.
     */
    public void showLoadingDialog(String message) {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new Dialog(instance, R.style.dialog_style);
            loadingDialog.setContentView(R.layout.loading_dialog);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the last loading dialog created; does nothing if none was ever shown.
     */
    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
