/*
 * Static helpers that start other activities from the application context set by init: the
 * browser, the store, a share chooser and one named share target. They also give the external save
 * folder and check whether an app is installed. init must run first, since saveFolder and context
 * come from it. Share intents carry the photo's MediaStore uri when it has one and its file uri
 * otherwise, through BitmapHelper.contentUri.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.File;

/** Save folder, installed apps, and the intents to the browser, the store and the share targets. */
public class SysHelper {
    public static String saveFolder = "";
    private static Context context;

    public static void init(Context ctx, String appPackage) {
        context = ctx.getApplicationContext();
        // Ends with a slash, so createSaveFolder and other callers can append a subfolder name
        // directly.
        saveFolder = Environment.getExternalStorageDirectory() + "/" + appPackage + "/";
    }

    public static void createSaveFolder(String[] subs) {
        // mkdirs also creates missing parents, including saveFolder itself.
        for (String s : subs) new File(saveFolder + s).mkdirs();
    }

    /**
     * Depends on AppUtil.init as well.
     */
    public static boolean hasInternet() { return AppUtil.hasInternet(); }

    public static boolean isAppInstalled(String pkg) {
        try {
            // Flag 0 asks for no extra details; only whether the package is found matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openBrowser(String url) {
        // The new-task flag is needed because an application context is not an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens a market: link, or the store's web page when no store app takes it. */
    public static void openMarketStore(String marketUrl) {
        try {
            openBrowser(marketUrl);
        } catch (ActivityNotFoundException e) {
            openBrowser(marketUrl.replace("market://", "https://play.google.com/store/apps/"));
        }
    }

    public static void sharePhotoChooser(Context ctx, String path) {
        ctx.startActivity(Intent.createChooser(sendIntent(ctx, path), "Share photo"));
    }

    public static void shareToInstagram(Context ctx, String path) {
        String pkg = "com.instagram.android";
        // Shows a toast instead of starting an intent that no app would take.
        if (!isAppInstalled(pkg)) {
            Toast.makeText(ctx, "Instagram is not installed", Toast.LENGTH_SHORT).show();
            return;
        }
        ctx.startActivity(sendIntent(ctx, path).setPackage(pkg));
    }

    private static Intent sendIntent(Context ctx, String path) {
        // A photo that MediaStore has not listed yet goes as a file:// uri, as CameraMain's does.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        return intent.putExtra(Intent.EXTRA_STREAM, BitmapHelper.contentUri(ctx, new File(path)));
    }

    /**
     * Both open fixed pages through openBrowser, which throws when no app handles the view intent.
     */
    public static void showFacebookLike() { openBrowser("https://www.facebook.com/prinotra"); }

    public static void showGPlusLike() { openBrowser("https://plus.google.com/+prinotra"); }
}
