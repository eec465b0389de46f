/*
 * Serves the app's assets by path. loadHeader reads a list of asset paths from a raw resource and
 * keeps the AssetManager that every other method uses, so it must run first. getFolderFiles
 * filters that list by folder, getBitmapPath decodes through BitmapHelper, and the remaining
 * methods read, copy or unzip raw bytes. readAll and copy are the shared stream helpers, also used
 * by LibNet and NewsMgr.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app's assets, listed by the index res/raw/appres (one asset path per line, in bar order). */
public class ResMgr {
    private static AssetManager assets;
    private static final List<String> index = new ArrayList<String>();

    public static void loadHeader(Context ctx, int rawId) {
        assets = ctx.getApplicationContext().getAssets();
        // Cleared so that a second call replaces the list instead of appending to it.
        index.clear();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(rawId)))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Lines are trimmed, and blank lines are skipped.
                if (!line.trim().isEmpty()) index.add(line.trim());
            }
        } catch (IOException e) {
            // On a read error, the entries read so far stay in the list.
            e.printStackTrace();
        }
    }

    /** Adds the index entries under folder/ to out, in index order. */
    public static void getFolderFiles(String folder, List<String> out) {
        // The slash keeps "fx" from matching "fx2/..."; entries in deeper subfolders still match.
        String prefix = folder + "/";
        for (String path : index) if (path.startsWith(prefix)) out.add(path);
    }

    /** A mutable ARGB_8888 bitmap of the asset, null if it is missing. */
    public static Bitmap getBitmapPath(String assetPath, int sampleSize) {
        return BitmapHelper.decode(() -> assets.open(assetPath), sampleSize);
    }

    /** The bytes of the asset folder + file, null if it is missing. */
    public static byte[] getDataPath(String folder, String file) {
        // Joins with exactly one slash: "fx" + "a.png" and "fx/" + "a.png" both give "fx/a.png",
        // and an empty folder gives "a.png".
        String path = folder.isEmpty() || folder.endsWith("/") ? folder + file : folder + "/" + file;
        try {
            return readAll(assets.open(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeToFile(String asset, String outPath) throws IOException {
        // The output file is created or overwritten; its folder must already exist.
        try (InputStream in = assets.open(asset); OutputStream out = new FileOutputStream(outPath)) {
            copy(in, out);
        }
    }

    /** Unpacks the zip asset into outFolder. */
    public static void unZipFiles(String asset, String outFolder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(assets.open(asset))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entry names are taken relative to outFolder, and directory entries are created
                // as they come.
                File f = new File(outFolder, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // The parent is created because an entry can come before its directory entry, or
                // without one.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    // copy reads only the current entry's data, because the zip stream ends each
                    // entry on its own.
                    copy(zip, out);
                }
            }
        }
    }

    /** All bytes of in, which is closed. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try (in) closes the caller's stream even when copying fails.
        try (in) {
            copy(in, out);
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Writes whatever each read returns until the end of the stream; the 8 KB buffer bounds
        // memory use.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
