/*
 * Gates debug output behind one flag set by init. d forwards to the platform log and showMsg shows
 * a short toast on the application context; both do nothing before init or when init passed false.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.widget.Toast;

/** Debug log and messages, on only when enabled by init (gold builds pass false). */
public class Log {
    private static boolean enabled;
    private static Context context;

    public static void init(boolean on, Context ctx) {
        enabled = on;
        context = ctx.getApplicationContext();
    }

    public static void d(String tag, String msg) {
        if (enabled) android.util.Log.d(tag, msg);
    }

    public static void showMsg(String msg) {
        if (enabled && context != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
