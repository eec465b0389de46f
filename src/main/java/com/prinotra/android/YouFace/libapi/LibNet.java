/*
 * HTTP GET client of the app server. get resolves a path against the base URL, returns the body of
 * a 200 and null for a 204, and throws on any other status. app() adds the URL-encoded id from
 * init to each query. logLaunchApp fires a request on its own thread, while doCheckNewVersion
 * blocks and turns the JSON answer into a three-item list. NewsMgr reuses get and app for its
 * config and images.
 */
package com.prinotra.android.YouFace.libapi;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * Client of the maker's app server. Its base URL is the system property "youface.server",
 * by default the replacement server (stubs/server) on this machine.
 */
public class LibNet {
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8765/";
    // android:versionCode of AndroidManifest.xml: the server answers when it has a newer one.
    static final int VERSION_CODE = 1;
    static String appId = "";

    public static void init(String id) {
        appId = id;
    }

    /** The body of base URL + path; null when the server has no content for it. */
    static byte[] get(String path) throws IOException {
        // Resolved as a relative URL. With a base ending in "/", "version?..." is appended to the
        // base path; without that slash, the last segment of the base path is replaced.
        URL url = new URL(new URL(System.getProperty("youface.server", DEFAULT_SERVER)), path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 5 s to connect and 10 s per read, so an unreachable server
        // fails instead of holding the calling thread.
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        try {
            int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // readAll reads to the end and closes the stream before the connection is
            // disconnected.
            return ResMgr.readAll(con.getInputStream());
        } finally {
            con.disconnect();
        }
    }

    static String app() throws IOException {
        // Encoded so that the id cannot break the query string.
        return "app=" + URLEncoder.encode(appId, "UTF-8");
    }

    /** Logs this launch on a background thread; failures are only logged. */
    public static void logLaunchApp(final int offlineCount, final boolean firstLaunch) {
        new Thread() {
            @Override
            public void run() {
                try {
                    get("launch?" + app() + "&offline=" + offlineCount + "&first=" + (firstLaunch ? 1 : 0));
                } catch (Exception e) {
                    Log.d("LibNet", "launch log failed: " + e);
                }
            }
        }.start();
    }

    /** Blocking: [message, link, force "1"/"0"], or null when up to date or on error. */
    public static List<String> doCheckNewVersion() {
        try {
            // Android refuses network access on the main thread, so callers run this off it.
            byte[] body = get("version?" + app() + "&code=" + VERSION_CODE);
            if (body == null) {
                return null;
            }
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            // getString throws when message or link is missing, and the catch turns that into
            // null; force defaults to "0".
            return Arrays.asList(json.getString("message"), json.getString("link"), json.optString("force", "0"));
        } catch (Exception e) {
            Log.d("LibNet", "version check failed: " + e);
            return null;
        }
    }
}
