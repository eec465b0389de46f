/*
 * Loads photos from files, content uris and assets into bitmaps that the rest of the code can
 * edit: every decode ends in mutable, which hands back a mutable ARGB_8888 bitmap. decodeFit reads
 * the bounds first, decodes with a power-of-two sample size, and scales down only when the result
 * is still too large. Rotations return a new bitmap while flips work in place, and
 * modifyOrientation combines them according to the EXIF tag. The MediaStore lookup supplies the
 * uri that SysHelper shares.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Photo decoding (mutable ARGB_8888), orientation, rotate, flip, PNG save and MediaStore lookup. */
public class BitmapHelper {
    private static BitmapHelper instance;
    private static Context context;

    /**
     * Each call to open gives a fresh stream, which decodeFit needs because it reads once for the
     * bounds and once for the pixels.
     */
    interface Source { InputStream open() throws IOException; }

    public static BitmapHelper getInstance() {
        if (instance == null) instance = new BitmapHelper();
        return instance;
    }

    public static void init(Context ctx) { context = ctx.getApplicationContext(); }

    public static Bitmap decodeBitmapFromFile(String path, int sampleSize) {
        return decode(() -> new FileInputStream(path), sampleSize);
    }

    public static Bitmap decodeBitmapFromFile(String path, int maxW, int maxH) {
        return decodeFit(() -> new FileInputStream(path), maxW, maxH);
    }

    public static Bitmap decodeBitmapFromURI(Uri uri, int maxW, int maxH) {
        // Uses the context set by init.
        return decodeFit(() -> context.getContentResolver().openInputStream(uri), maxW, maxH);
    }

    /** Decodes with a sample size; null on failure. */
    static Bitmap decode(Source src, int sampleSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Values below 1 become 1, which means full size.
        o.inSampleSize = Math.max(1, sampleSize);
        o.inMutable = true;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = src.open()) {
            // A stream that does not decode makes decodeStream return null, and mutable passes
            // that null through.
            return mutable(BitmapFactory.decodeStream(in, null, o));
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes scaled down to fit inside maxW x maxH (never up). */
    private static Bitmap decodeFit(Source src, int maxW, int maxH) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = src.open()) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) {
            return null;
        }
        // A failed bounds read leaves outWidth or outHeight non-positive.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // Capped at 1 so that a small image is never enlarged.
        float scale = Math.min(1f, Math.min((float) maxW / o.outWidth, (float) maxH / o.outHeight));
        int sample = 1;
        while (sample * 2 * scale <= 1f) sample *= 2;
        Bitmap bmp = decode(src, sample);
        if (bmp == null || (bmp.getWidth() <= maxW && bmp.getHeight() <= maxH)) return bmp;
        // For 3000x2000 into 1000x1000 the scale is 1/3, so sample 2 decodes 1500x1000 and this
        // step scales it to 1000x667. The min and max keep the rounded sizes between 1 and the
        // limit.
        int w = Math.max(1, Math.min(maxW, Math.round(o.outWidth * scale)));
        int h = Math.max(1, Math.min(maxH, Math.round(o.outHeight * scale)));
        Bitmap fit = mutable(Bitmap.createScaledBitmap(bmp, w, h, true));
        // The decoded bitmap is recycled only when scaling produced a different one.
        if (fit != bmp) bmp.recycle();
        return fit;
    }

    /** The bitmap itself when mutable ARGB_8888, else such a copy. */
    static Bitmap mutable(Bitmap bmp) {
        // After copying, the input is recycled, so callers must use only the returned bitmap.
        if (bmp == null || (bmp.isMutable() && bmp.getConfig() == Bitmap.Config.ARGB_8888)) return bmp;
        Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmp.recycle();
        return copy;
    }

    /** Applies the EXIF orientation of the file; the input when it has none. */
    public static Bitmap modifyOrientation(Bitmap bmp, String path) {
        if (bmp == null) return null;
        int o;
        try {
            // A missing tag reads as normal and falls through to the default case.
            o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bmp;
        }
        switch (o) {
            // rotated returns a new bitmap turned clockwise and recycles the input. The flip cases
            // mirror the bitmap in place, which needs it to be mutable.
            case ExifInterface.ORIENTATION_ROTATE_90: return rotated(bmp, 90);
            case ExifInterface.ORIENTATION_ROTATE_180: return rotated(bmp, 180);
            case ExifInterface.ORIENTATION_ROTATE_270: return rotated(bmp, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: flipH(bmp); return bmp;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: flipV(bmp); return bmp;
            // The combined cases first turn the bitmap, then mirror the turned result.
            case ExifInterface.ORIENTATION_TRANSPOSE: bmp = rotated(bmp, 90); flipH(bmp); return bmp;
            case ExifInterface.ORIENTATION_TRANSVERSE: bmp = rotated(bmp, 270); flipH(bmp); return bmp;
            default: return bmp;
        }
    }

    private static Bitmap rotated(Bitmap bmp, int degrees) {
        // Negated here and again in getRotate, so the matrix gets postRotate(degrees), a clockwise
        // turn on screen.
        Bitmap r = getRotate(bmp, -degrees);
        if (r != bmp) bmp.recycle();
        return r;
    }

    /** A new bitmap turned counter-clockwise by degrees (rotate left: 90); the input is left as it is. */
    public static Bitmap getRotate(Bitmap bmp, int degrees) {
        Matrix m = new Matrix();
        // With y pointing down, a positive matrix angle turns clockwise, so negating it gives the
        // counter-clockwise turn.
        m.postRotate(-degrees);
        Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        // When createBitmap hands back the input itself, a copy is made instead. The result is
        // therefore always a separate mutable bitmap, which lets rotated recycle the input.
        return r == bmp ? bmp.copy(Bitmap.Config.ARGB_8888, true) : mutable(r);
    }

    /** Mirrors left-right in place. */
    public static void flipH(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            // Two indexes meet in the middle of each row: for w=5, positions 0 and 4 swap, then 1
            // and 3, and 2 stays.
            for (int a = y * w, b = a + w - 1; a < b; a++, b--) {
                int t = px[a]; px[a] = px[b]; px[b] = t;
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /** Mirrors top-bottom in place. */
    public static void flipV(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] top = new int[w], bottom = new int[w];
        // Rows y and h-1-y swap through two one-row buffers, so memory stays at two rows. When h
        // is odd, the middle row stays where it is.
        for (int y = 0; y < h / 2; y++) {
            bmp.getPixels(top, 0, w, 0, y, w, 1);
            bmp.getPixels(bottom, 0, w, 0, h - 1 - y, w, 1);
            bmp.setPixels(bottom, 0, w, 0, y, w, 1);
            bmp.setPixels(top, 0, w, 0, h - 1 - y, w, 1);
        }
    }

    public static boolean saveBitmapPNG(Bitmap bmp, String path) throws IOException {
        File f = new File(path);
        // Missing parent folders are created first.
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value does not change the output. The return value
            // is compress's success flag, while write errors surface as IOException.
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** True when MediaStore already has an entry for the file. */
    public static boolean isExistContentUri(Context ctx, File file) { return mediaId(ctx, file) >= 0; }

    /** The MediaStore uri of the file, or its file uri when it has none. */
    static Uri contentUri(Context ctx, File file) {
        long id = mediaId(ctx, file);
        return id >= 0 ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id) : Uri.fromFile(file);
    }

    private static long mediaId(Context ctx, File file) {
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            // Returns -1 when there is no cursor or no row whose DATA column equals this absolute
            // path.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
