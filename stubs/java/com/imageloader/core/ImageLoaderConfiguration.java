package com.imageloader.core;

import android.content.Context;

import com.imageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/** REPLACEMENT (image loader, obfuscated names kept): hands on to universal-image-loader's configuration. */
public class ImageLoaderConfiguration {
    final com.nostra13.universalimageloader.core.ImageLoaderConfiguration uil;

    private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration uil) { this.uil = uil; }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder uil;

        public Builder(Context ctx) { uil = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(ctx); }
        public Builder a(int w, int h) { uil.memoryCacheExtraOptions(w, h); return this; }
        public Builder a(int w, int h, BitmapProcessor p) { uil.diskCacheExtraOptions(w, h, p); return this; }
        public Builder a(int threads) { uil.threadPoolSize(threads); return this; }
        public Builder a() { uil.denyCacheImageMultipleSizesInMemory(); return this; }
        public Builder a(com.imageloader.cache.disc.a.c names) { uil.diskCacheFileNameGenerator(names); return this; }
        public Builder a(QueueProcessingType type) {
            uil.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.valueOf(type.name()));
            return this;
        }
        public ImageLoaderConfiguration b() { return new ImageLoaderConfiguration(uil.build()); }
    }
}
