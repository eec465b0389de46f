/*
 * Declares the entry points of the native library, whose bodies all run in native code. Pixels
 * move one row at a time as ARGB int arrays, and each row call names slot 0, 1 or 2.
 */
package com.prinotra.android.YouFace;

/**
 * The native library YouFace (loaded by AppMain). Pixel slots of ARGB ints:
 * 0 original photo, 1 committed photo, 2 the editor's working copy.
 */
public class NativeFunc {
    public static native void init(int w, int h);
    public static native void setRowPixels(int slot, int y, int[] row);
    public static native void getRowPixels(int slot, int y, int[] row);
    public static native void exit();
    public static native void setCacheFolder(String folder);
    public static native int facialDetect(float[] out, int len);
    public static native void onStartEditor(int mode);
    public static native void onEndEditor(int keep);
    public static native void procCurve(float[] curve, int channels);
}
