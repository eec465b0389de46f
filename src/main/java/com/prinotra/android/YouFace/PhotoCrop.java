/*
 * An activity that loads a photo and lets the user crop, rotate and flip it. The photo comes from
 * the intent's data Uri, from a "PhotoFile" extra, or else from a gallery pick. The image is shown
 * in an MCropView whose ratio buttons set its crop mode. Pressing crop converts the frame to
 * bitmap pixels, writes the cropped region as a PNG to a cache file, and returns that path in the
 * "FilePath" result extra. Decoding and saving each run in an AsyncTask behind a non-cancelable
 * progress dialog, and touch events are shifted into the crop view's coordinates before being
 * forwarded.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.UriToUrl;

public class PhotoCrop extends Activity
{
    private static final String TAG = "PhotoCrop";
    /**
     * Static handle to the running activity; it is also passed as the Context for the crop view,
     * toasts and Uri resolution.
     */
    public static PhotoCrop instance = null;

    /**
     * The bitmap currently shown in the crop view, replaced on load and on rotation.
     */
    private Bitmap bitmap = null;
    private MCropView cropView = null;
    /**
     * Fixed output path inside the cache directory; each save overwrites it.
     */
    private String tempPath = null;

    private boolean isBusy = false;
    private ProgressDialog progressDialog = null;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_crop);
        instance = this;
        // Set before setupViews and before loading, so that saving always has a destination.
        tempPath = this.getCacheDir() + "/TempCrop";
        setupViews();

        try
        {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();

            // When "EditTool" is "1", the extra toolbar is shown; any other value leaves it at its
            // layout default.
            String editTool = (String)extras.get("EditTool");
            if (editTool != null && editTool.equals("1")) {
                ViewGroup vToolbarT = (ViewGroup)findViewById(R.id.vEditTool);
                vToolbarT.setVisibility(View.VISIBLE);
            }

            // Source priority: intent data Uri first, then the "PhotoFile" path, and only if both
            // are absent a gallery pick.
            Uri fileUri = intent.getData();
            if (fileUri != null)
            {
                loadPhoto(fileUri, null);
            }
            else
            {
                String filePath = (String)extras.get("PhotoFile");
                if (filePath != null) {
                    loadPhoto(null, filePath);
                }
                else
                {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 3010 is matched in onActivityResult; the photo is loaded only
                    // once the picker returns.
                    startActivityForResult(photoPickerIntent, 3010);
                    return;
                }
            }
        }
        catch (Exception err) { err.printStackTrace(); }
    }

    public void setupViews() {
        // Relies on instance being set earlier in onCreate, since it is passed as the view's
        // Context.
        cropView = new MCropView(PhotoCrop.instance);
        ViewGroup vPhotoLayout = (ViewGroup)this.findViewById(R.id.vPhotoLayout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vPhotoLayout.addView(cropView, layoutParams);

        ViewGroup vBack = (ViewGroup)this.findViewById(R.id.vBack);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoCrop.this.finish();
            }
        });

        final Button cropXYButton = (Button) findViewById(R.id.btCropXY);
        // The crop view's tag holds the highlighted ratio button. Each ratio handler restores the
        // old button's background, highlights itself, stores itself as the tag and sets its mode.
        // This button selects mode 0, which keeps the photo's aspect.
        cropXYButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button bt = (Button)cropView.getTag();
                if (bt != null) {
                    bt.setBackgroundResource(R.drawable.btn_menu_state);
                }
                cropXYButton.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(cropXYButton);
                cropView.setCropMode(0);
            }
        });

        final Button crop00Button = (Button) findViewById(R.id.btCrop00);
        crop00Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button bt = (Button)cropView.getTag();
                if (bt != null) {
                    bt.setBackgroundResource(R.drawable.btn_menu_state);
                }
                crop00Button.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(crop00Button);
                cropView.setCropMode(1);
            }
        });
        // The initial tag matches the view's default free mode (1), so the first ratio tap
        // un-highlights this button.
        cropView.setTag(crop00Button);

        final Button crop11Button = (Button) findViewById(R.id.btCrop11);
        crop11Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button bt = (Button)cropView.getTag();
                if (bt != null) {
                    bt.setBackgroundResource(R.drawable.btn_menu_state);
                }
                crop11Button.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(crop11Button);
                cropView.setCropMode(2);
            }
        });

        final Button crop34Button = (Button) findViewById(R.id.btCrop34);
        crop34Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button bt = (Button)cropView.getTag();
                if (bt != null) {
                    bt.setBackgroundResource(R.drawable.btn_menu_state);
                }
                crop34Button.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(crop34Button);
                cropView.setCropMode(3);
            }
        });

        final Button crop46Button = (Button) findViewById(R.id.btCrop46);
        crop46Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button bt = (Button)cropView.getTag();
                if (bt != null) {
                    bt.setBackgroundResource(R.drawable.btn_menu_state);
                }
                crop46Button.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(crop46Button);
                cropView.setCropMode(4);
            }
        });

        ImageButton btRotL = (ImageButton)findViewById(R.id.btRotL);
        btRotL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation makes a new bitmap. The old one is recycled only after a non-null
                // result, and the view then gets the new bitmap.
                Bitmap newBitmap = BitmapHelper.getRotate(bitmap, 90);
                if (newBitmap != null) {
                    if (bitmap != null)
                        bitmap.recycle();
                    bitmap = newBitmap;
                    cropView.setBitmap(bitmap);
                }
            }
        });

        ImageButton btRotR = (ImageButton)findViewById(R.id.btRotR);
        btRotR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap newBitmap = BitmapHelper.getRotate(bitmap, -90);
                if (newBitmap != null) {
                    if (bitmap != null)
                        bitmap.recycle();
                    bitmap = newBitmap;
                    cropView.setBitmap(bitmap);
                }
            }
        });

        ImageButton btFlipH = (ImageButton)findViewById(R.id.btFlipH);
        btFlipH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The return value is not used, and only a redraw follows, so no new bitmap is
                // handed to the view.
                BitmapHelper.flipH(bitmap);
                cropView.invalidate();
            }
        });

        ImageButton btFlipV = (ImageButton)findViewById(R.id.btFlipV);
        btFlipV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BitmapHelper.flipV(bitmap);
                cropView.invalidate();
            }
        });

        Button btCrop = (Button)findViewById(R.id.btCrop);
        btCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The frame is converted to bitmap pixel coordinates before saving, which matches
                // what cropBitmap expects.
                Rect rFrame = cropView.getCropRect();
                saveCrop(bitmap, rFrame);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //region Inters Ads
        Log.d(TAG, "## onResume().....");
        // Runs on every resume, including after the gallery picker returns.
        AdsMgr.showAdsInsters(PhotoCrop.instance);
        //endregion
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelling the picker closes the activity, because there is no photo to crop.
        if (requestCode == 3010 ) { // pick photo
            if (resultCode == RESULT_OK) {
                loadPhoto(imageReturnedIntent.getData(), null);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches arrive at the activity in window coordinates and are forwarded to the crop
        // view in its own, since it sits below the top bar.
        int[] loc = new int[2];
        cropView.getLocationInWindow(loc);
        event.offsetLocation(-loc[0], -loc[1]);
        cropView.handleTouch(event);
        // The event passed to super still carries the shifted coordinates, since offsetLocation
        // changes it in place.
        return super.onTouchEvent(event);
    }

    public void loadPhoto(final Uri fileUri, final String filePath) {
        Log.d(TAG, "# addNewPhoto  fileURI = " + fileUri);

        // Decoding runs off the main thread, and the result is applied on the main thread in
        // onPostExecute.
        AsyncTask<Void, Void, Bitmap> loadTask = new AsyncTask<Void, Void, Bitmap>() {
            String status = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                PhotoCrop.this.showProgress("Loading...  ");
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodePhoto(params);
            }

            @Override
            protected void onPostExecute(Bitmap newBitmap) {
                onPhotoLoaded(newBitmap);
            }

            protected Bitmap decodePhoto(Void... params) {
                Bitmap newBitmap = null;
                try
                {
                    // Both size limits go to the BitmapHelper decoders for either source.
                    final int MAX_IMAGE_SIZE = 1200;
                    final int MAX_ADJUSTED_IMAGE_SIZE = 1500;

                    if (fileUri != null)
                        newBitmap = BitmapHelper.decodeBitmapFromURI(fileUri, MAX_IMAGE_SIZE, MAX_ADJUSTED_IMAGE_SIZE);
                    else
                        newBitmap = BitmapHelper.decodeBitmapFromFile(filePath, MAX_IMAGE_SIZE, MAX_ADJUSTED_IMAGE_SIZE);

                    String url = null;
                    // An orientation fix needs a path: a Uri is resolved through UriToUrl, and a
                    // file path is used as is. If no path is found, the decoded bitmap is kept as
                    // is.
                    if (fileUri != null)
                        url = UriToUrl.get(PhotoCrop.instance, fileUri);
                    else
                        url = filePath;

                    if (url != null)
                        newBitmap = BitmapHelper.modifyOrientation(newBitmap, url);
                }
                catch (Exception err) { err.printStackTrace(); newBitmap = null; }

                return newBitmap;
            }

            protected void onPhotoLoaded(Bitmap newBitmap) {
                super.onPostExecute(newBitmap);
                PhotoCrop.this.hideProgress();

                // A null bitmap shows an error toast and closes the activity instead of leaving an
                // empty crop view.
                if (newBitmap != null) {
                    bitmap = newBitmap;
                    cropView.setBitmap(bitmap);
                }
                else {
                    Toast.makeText(PhotoCrop.instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    PhotoCrop.this.finish();
                }
            }
        };
        loadTask.execute();
    }

    //region ### crop
    public void saveCrop(final Bitmap bitmap, final Rect frameRect) {
        Log.d(TAG, "# doSaveCropBitmap...");

        // Saving runs off the main thread; the result only reports success or failure, because the
        // output path is fixed.
        AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
            String status = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                PhotoCrop.this.showProgress("Loading...  ");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaved(result);
            }

            protected Boolean saveInBackground(Void... params) {
                boolean Ok = true;
                Bitmap cropBitmap = null;

                try
                {
                    // With a frame, only that region is written; with a null frame, the whole
                    // bitmap is saved.
                    if (frameRect != null) {
                        cropBitmap = cropBitmap(bitmap, frameRect);
                        BitmapHelper.saveBitmapPNG(cropBitmap, tempPath);

                        // The intermediate crop is freed right after it is written, because only
                        // the file is kept.
                        cropBitmap.recycle();
                    }
                    else {
                        BitmapHelper.saveBitmapPNG(bitmap, tempPath);
                    }
                }
                catch (Exception err) { err.printStackTrace(); Ok = false; }

                return Ok;
            }

            protected void onSaved(Boolean result) {
                super.onPostExecute(result);
                PhotoCrop.this.hideProgress();
                // The view is hidden before the bitmap it shows is recycled, and the activity
                // finishes in every case.
                cropView.setVisibility(View.GONE);
                bitmap.recycle();

                // The result intent with "FilePath" is set only on success; a failure shows a
                // toast and finishes without it.
                if (result) {
                    Intent data = new Intent();
                    data.putExtra("FilePath", tempPath);
                    PhotoCrop.this.setResult(RESULT_OK, data);
                }
                else {
                    Toast.makeText(PhotoCrop.instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }
                PhotoCrop.this.finish();
            }
        };
        saveTask.execute();
    }

    public Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        Bitmap newBitmap = null;
        try {
            int w = rect.width();
            int h = rect.height();

            // The output has the frame's size and the source's config. The source rect is drawn
            // into it at (0,0), so a (200,200,600,600) frame gives a 400x400 image.
            newBitmap = Bitmap.createBitmap(w, h, bitmap.getConfig());
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, rect, new Rect(0, 0, w, h), null);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newBitmap;
    }
    //endregion

    //region ### Progress_loading
    public void showProgress(String strMsg) {
        // The dialog is created once and reused while it exists; it cannot be cancelled by the
        // user.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(strMsg);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Cleared after dismissal, so the next showProgress builds a fresh dialog.
        progressDialog = null;
    }
    //endregion

}
