package com.imageloader.core;

import android.graphics.Bitmap;

/** REPLACEMENT (image loader, obfuscated names kept): hands on to universal-image-loader's DisplayImageOptions. */
public class DisplayImageOptions {
    final com.nostra13.universalimageloader.core.DisplayImageOptions uil;

    private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions uil) { this.uil = uil; }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder uil =
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        public Builder a(boolean memory) { uil.cacheInMemory(memory); return this; }
        public Builder b(boolean disc) { uil.cacheOnDisk(disc); return this; }
        public Builder a(Bitmap.Config config) { uil.bitmapConfig(config); return this; }
        public DisplayImageOptions a() { return new DisplayImageOptions(uil.build()); }
    }
}
