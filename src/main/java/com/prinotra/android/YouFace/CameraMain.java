/*
 * Asks the camera app to write a photo into camera.jpg under the app's external files folder. On
 * success it opens MakeupStudio in photo makeup mode on that file. The activity always finishes
 * once the result comes back.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;

import java.io.File;

/** Selfie makeup: a shot from the camera app into the app's own file, then the studio on it. */
public class CameraMain extends Activity {
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = new File(getExternalFilesDir(null), "camera.jpg");
        // The intent is not sent again when the activity is recreated while the camera is open.
        // The photo field is still set first, so onActivityResult can name the file.
        if (savedInstanceState != null) return; // the camera app is already open
        // A file:// uri for the camera app (no support library for a FileProvider).
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        try {
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            // No activity can take the capture intent, so no result will come, and the activity
            // closes here.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel, goes straight to finish without opening the studio.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, MakeupStudio.class);
            intent.putExtra("CoMode", "PH_MAKEUP");
            intent.putExtra("PhotoFile", photo.getAbsolutePath());
            startActivity(intent);
        }
        finish();
    }
}
