/*
 * Wraps one image file for the gallery list, giving its path and the modification time that
 * AppUtil.getPicFiles sorts by.
 */
package com.prinotra.android.YouFace.libapi;

import java.io.File;

/** A saved photo of the gallery. */
public class PicFile {
    private final File file;
    public PicFile(File file) { this.file = file; }
    public String getPath() { return file.getPath(); }
    public long lastModified() { return file.lastModified(); }
}
