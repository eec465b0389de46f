/*
 * Decodes the file named by the PhotoFile extra against the screen's pixel size and shows it in a
 * black full-screen view.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.Log;

/** Shows one saved photo fitted to the screen; Back closes it. */
public class ImageViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("PhotoFile");
        // The Position extra is only logged.
        Log.d("ImageViewer", "## photo " + getIntent().getStringExtra("Position") + ": " + path);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageView iv = new ImageView(this);
        iv.setBackgroundColor(Color.BLACK);
        // FIT_CENTER scales the whole photo into the screen and keeps its aspect ratio, leaving
        // black bars on the other axis.
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(BitmapHelper.decodeBitmapFromFile(path, dm.widthPixels, dm.heightPixels));
        setContentView(iv);
    }
}
