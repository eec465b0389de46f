package com.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * REPLACEMENT for the app's obfuscated image loader (names kept for the callers): hands on to
 * universal-image-loader 1.9.5.
 */
public class ImageLoader {
    private static ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    /** init */
    public void a(ImageLoaderConfiguration config) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.uil);
    }

    /** displayImage */
    public void a(String uri, ImageView view, DisplayImageOptions options, final com.imageloader.core.b.c listener) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, view, options.uil,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View v) { listener.a(imageUri, v); }

                    @Override
                    public void onLoadingComplete(String imageUri, View v, Bitmap bmp) { listener.a(imageUri, v, bmp); }
                });
    }
}
