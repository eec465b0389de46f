/*
 * Every method is static and only logs; getInstance lazily makes one instance that holds no state.
 */
package com.prinotra.android.YouFace.libapi;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * STAND-IN for the ad service: ads are not rebuilt. It shows no ad and never blocks a screen;
 * each call only logs.
 */
public class AdsMgr {
    private static AdsMgr instance;

    public static AdsMgr getInstance() {
        if (instance == null) instance = new AdsMgr();
        return instance;
    }

    public static void init(Context ctx) { Log.d("AdsMgr", "stand-in: no ads"); }
    public static void initGsAds(String appId, String bannerId, String interId) { Log.d("AdsMgr", "no ads for " + appId); }
    public static void showNativeAdContent(Activity act, String unitId, int layoutId, ViewGroup parent) { Log.d("AdsMgr", "no native ad"); }
    public static void showNativeAdInstall(Activity act, String unitId, int layoutId, ViewGroup parent) { Log.d("AdsMgr", "no native ad"); }
    public static void showAdsInsters(Activity act) { Log.d("AdsMgr", "no interstitial"); }
    public static void showClickAdsInsters(Activity act) { Log.d("AdsMgr", "no interstitial"); }
    public static void showAdsBanner(Activity act, ViewGroup parent) { Log.d("AdsMgr", "no banner"); }
}
