/*
 * Holds two item lists, news and popups, built from a JSON config and handed out in rotation. init
 * reloads them from the config saved in the folder. doGetNewsConfig fetches a new config on a
 * worker thread, downloads its images into the same folder and saves the config, then swaps the
 * lists and the red sign on the main thread. getNextNews and getNextPopups return only items whose
 * image file exists, and popups are also spaced in time.
 */
package com.prinotra.android.YouFace.libapi;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * News banners, promo popups and the red sign from the app server's config. The config and its
 * images are kept in the folder given to init, for the next start.
 */
public class NewsMgr {
    static final String CONFIG = "news.json", RED_SIGN = "News_RedSign";
    // Popups that are not forced come at most once a minute.
    static final long POPUP_SPACING = 60 * 1000;
    private static NewsMgr instance;
    private static String folder;
    private static List<NewsItem> news = new ArrayList<NewsItem>();
    private static List<NewsItem> popups = new ArrayList<NewsItem>();
    private static final int[] cursor = new int[2];     // next news, next popup; kept on reload
    /**
     * elapsedRealtime of the last popup handed out.
     */
    private static long lastPopupTime;

    public static NewsMgr getInstance() {
        if (instance == null) {
            instance = new NewsMgr();
        }
        return instance;
    }

    /** Loads the config that the last fetch saved in this folder, if any. */
    public static void init(String newsFolder) {
        folder = newsFolder;
        // Started one spacing in the past so the first popup is never held back: at now=0, 0 -
        // (-60000) is not below 60000.
        lastPopupTime = -POPUP_SPACING;
        cursor[0] = cursor[1] = 0;
        // Empties both lists first, so a missing or broken saved config leaves no items rather
        // than the previous folder's.
        load(new JSONObject());
        try {
            byte[] saved = ResMgr.readAll(new FileInputStream(new File(folder, CONFIG)));
            load(new JSONObject(new String(saved, "UTF-8")));
        } catch (Exception e) {
            Log.d("NewsMgr", "no saved news config: " + e);
        }
    }

    /** Fetches config type (0: news, popups, red sign) and its images in the background. */
    public static void doGetNewsConfig(final int type) {
        // Captured so that the whole fetch writes into the folder current at the call, and so the
        // post can tell whether init changed it.
        final String dir = folder;
        // The lists are swapped on the main thread, so readers there never see them mid-update.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] body = LibNet.get("news?" + LibNet.app() + "&type=" + type);
                    final JSONObject config = new JSONObject(new String(body, "UTF-8"));
                    new File(dir).mkdirs();
                    for (String key : new String[]{"news", "popups"}) {
                        JSONArray list = config.optJSONArray(key);
                        for (int i = 0; list != null && i < list.length(); i++) {
                            String image = list.getJSONObject(i).getString("image");
                            try {
                                // A failed image is only logged. Its item stays in the config, but
                                // next skips it until a later fetch gets the file.
                                save(LibNet.get(image), new File(dir, fileName(image)));
                            } catch (Exception e) {
                                Log.d("NewsMgr", "image failed: " + e);
                            }
                        }
                    }
                    // The config is saved after the images, so every image of a saved config has
                    // already been attempted.
                    save(body, new File(dir, CONFIG));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dropped if init has moved to another folder meanwhile.
                            if (dir.equals(folder)) {
                                load(config);
                                // Read back by AppUtil.getRedSign.
                                PrefSave.setString(RED_SIGN, config.optString("redSign"));
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d("NewsMgr", "news config failed: " + e);
                }
            }
        }.start();
    }

    public static NewsItem getNextNews() {
        return next(news, 0);
    }

    /** The next popup; unless forced, none within POPUP_SPACING of the last one. */
    public static NewsItem getNextPopups(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Only unforced calls wait; force skips the spacing check.
        if (!force && now - lastPopupTime < POPUP_SPACING) {
            return null;
        }
        NewsItem item = next(popups, 1);
        // The clock restarts only when a popup is actually returned, so a call that finds no ready
        // image starts no new wait. A forced popup restarts it too.
        if (item != null) {
            lastPopupTime = now;
        }
        return item;
    }

    // Cycles through the items whose image is downloaded.
    private static NewsItem next(List<NewsItem> list, int c) {
        // Makes at most one pass over the list, and each try advances the shared cursor. With 3
        // items and cursor 4, item 1 is tried first; if its image is missing, item 2 is returned
        // and the cursor ends at 6. An empty list returns null without moving the cursor.
        for (int i = 0; i < list.size(); i++) {
            // The cursor survives reloads, and the modulo maps it into the new list's size.
            NewsItem item = list.get(cursor[c]++ % list.size());
            if (new File(item.imagePath).isFile()) {
                return item;
            }
        }
        return null;
    }

    private static void load(JSONObject config) {
        news = items(config.optJSONArray("news"));
        popups = items(config.optJSONArray("popups"));
    }

    private static List<NewsItem> items(JSONArray list) {
        List<NewsItem> items = new ArrayList<NewsItem>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            NewsItem item = new NewsItem();
            item.title = o.optString("title");
            item.rate = o.optString("rate");
            item.packageName = o.optString("package");
            item.link = o.optString("link");
            // Built from the folder current when the list is made, with the same fileName rule the
            // download uses, so the existence check finds the downloaded file.
            item.imagePath = new File(folder, fileName(o.optString("image"))).getPath();
            items.add(item);
        }
        return items;
    }

    private static String fileName(String image) {
        // Keeps the text after the last slash: "img/a.png" gives "a.png". A name with no slash is
        // kept whole, since lastIndexOf gives -1.
        return image.substring(image.lastIndexOf('/') + 1);
    }

    // Written aside first, so that a half-written file is never taken as downloaded.
    private static void save(byte[] data, File file) throws Exception {
        File part = new File(file.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        out.write(data);
        out.close();
        if (!part.renameTo(file)) {
            throw new Exception("cannot write " + file);
        }
    }
}
