/*
 * Static typed getters and setters over one private SharedPreferences file named "YouFace", which
 * init opens. init must run before any get or set, since they all go through prefs. Each setter
 * saves with apply, so the new value is readable at once while the disk write happens in the
 * background. AppShare and NewsMgr keep their state here.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and counters in SharedPreferences. */
public class PrefSave {
    private static PrefSave instance;
    private static SharedPreferences prefs;

    public static PrefSave getInstance() {
        if (instance == null) instance = new PrefSave();
        return instance;
    }

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("YouFace", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int def) { return prefs.getInt(key, def); }
    public static void setInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    public static long getLong(String key, long def) { return prefs.getLong(key, def); }
    public static void setLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    public static String getString(String key, String def) { return prefs.getString(key, def); }
    public static void setString(String key, String value) { prefs.edit().putString(key, value).apply(); }
}
