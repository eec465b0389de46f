package com.imageloader.core.b;

import android.graphics.Bitmap;
import android.view.View;

/** REPLACEMENT (image loader, obfuscated name kept): loading listener; callers override what they need. */
public class c {
    /** Loading started. */
    public void a(String imageUri, View view) {}
    /** Loading complete. */
    public void a(String imageUri, View view, Bitmap loadedImage) {}
}
