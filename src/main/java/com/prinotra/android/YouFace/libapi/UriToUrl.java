/*
 * Turns a uri into a file path: file uris give their own path, content uris are queried for the
 * media DATA column, and any other scheme gives null.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The file path behind a file:// or content:// uri. */
public class UriToUrl {
    /** The path, or null when the uri names no file. */
    public static String get(Context ctx, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;
        String[] col = {MediaStore.MediaColumns.DATA};
        try (Cursor c = ctx.getContentResolver().query(uri, col, null, null, null)) {
            // Only the first row is read; a null cursor, an empty result or any exception from the
            // query or the column lookup gives null.
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(col[0])) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
