/*
 * Drives the crop screen through Robolectric with a generated 80x60 block photo and checks the
 * saved crop pixel by pixel. setUp writes that photo as a PNG and makes AsyncTask work run inline.
 * Each test opens PhotoCrop on the photo through open or openFile and shapes the frame with touch
 * helpers that read MCropView.instance. crop then presses the crop button and decodes the file
 * named in the result. assertPixels compares every output pixel with a Src that maps output
 * coordinates back to the expected source colour, so rotations and flips are tested by passing a
 * different mapping. The last tests follow a photo from MakeupStudio's picker through PhotoCrop
 * and back to the studio.
 */
package com.prinotra.android.YouFace;

import static com.prinotra.android.YouFace.StudioEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** PhotoCrop, MCropView and CropFrame as the user drives them (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropTest {
    /**
     * 80x60 divides into 4 by 3 blocks of 20 pixels, so color's block index i runs from 0 to 11.
     */
    private static final int W = 80, H = 60;
    private final Application app = RuntimeEnvironment.getApplication();
    private File png;

    /** Photo pixel: 20x20 blocks, each of its own colour. */
    private static int color(int x, int y) {
        // The index counts rows of four blocks: pixel (25, 45) lies in block row 2, column 1, so i
        // = 2 * 4 + 1 = 9.
        int i = y / 20 * 4 + x / 20;
        // For i up to 11 every channel stays within 0..255, so no term spills into its neighbour;
        // for i = 9 the colour is red 189, green 250 - 171 = 79 and blue 873 & 255 = 105.
        return 0xFF000000 | (i * 21) << 16 | (250 - i * 19) << 8 | (i * 97 & 255);
    }

    /**
     * Maps a pixel of the cropped output, already offset by the frame's corner, to the colour
     * expected there.
     */
    private interface Src { int at(int x, int y); }

    @Before
    public void setUp() throws Exception {
        // AsyncTask bodies run on the calling thread, so loading and saving have finished when
        // idle returns; tearDown resets this so the override does not reach other tests.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        AppUtil.init(app);
        BitmapHelper.init(app);
        int[] px = new int[W * H];
        // Entry i of the row-major array is pixel (i % W, i / W).
        for (int i = 0; i < px.length; i++) px[i] = color(i % W, i / W);
        png = new File(app.getCacheDir(), "blocks.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so decoded pixels equal color exactly, which assertPixels needs;
            // the quality argument of 100 has no effect for PNG.
            Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private PhotoCrop open(Intent intent) {
        // setup() runs create, start and resume; idle then lets the posted photo load finish
        // before anything reads MCropView.instance.
        PhotoCrop a = Robolectric.buildActivity(PhotoCrop.class, intent).setup().get();
        idle();
        return a;
    }

    private PhotoCrop openFile() {
        return open(new Intent(app, PhotoCrop.class).putExtra("PhotoFile", png.getPath()));
    }

    /**
     * Coordinates are photo pixels, as frameFree's use of the bitmap size shows; the single MOVE
     * jumps straight to the end point.
     */
    private void drag(Activity a, float x0, float y0, float x1, float y1) {
        touch(a, MCropView.instance, MotionEvent.ACTION_DOWN, x0, y0);
        touch(a, MCropView.instance, MotionEvent.ACTION_MOVE, x1, y1);
        touch(a, MCropView.instance, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Free mode: pulls the corners out to the photo's corners, then in to (l,t)-(r,b). */
    private void frameFree(Activity a, int l, int t, int r, int b) {
        int pw = MCropView.instance.bitmap.getWidth(), ph = MCropView.instance.bitmap.getHeight();
        Rect f = MCropView.instance.getCropRect();
        // Overshooting to (-40, -40) leaves the corner at the photo's corner whatever frame the
        // screen opened with, so the next drag can start from (0, 0).
        drag(a, f.left, f.top, -40, -40);
        // The quarter pixel puts the touch inside pixel (l, t) rather than on its edge.
        drag(a, 0, 0, l + .25f, t + .25f);
        f = MCropView.instance.getCropRect();
        // The same overshoot for the bottom-right corner, which then sits at (pw, ph).
        drag(a, f.right, f.bottom, pw + 40, ph + 40);
        drag(a, pw, ph, r + .25f, b + .25f);
    }

    private Bitmap crop(PhotoCrop a) {
        // idle lets the save finish before the result is read; the result must be RESULT_OK, and
        // "FilePath" names the written crop.
        a.findViewById(R.id.btCrop).performClick();
        idle();
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        return BitmapFactory.decodeFile(sa.getResultIntent().getStringExtra("FilePath"));
    }

    private static void assertPixels(Bitmap out, int w, int h, int l, int t, Src src) {
        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
        // Every pixel is checked, and a mismatch is reported by its output coordinates.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                assertEquals("at " + x + "," + y, src.at(l + x, t + y), out.getPixel(x, y));
    }

    @Test
    public void cropsTheFramedPhotoPixels() {
        PhotoCrop a = openFile();
        frameFree(a, 5, 25, 70, 55);
        // The frame (5,25)-(70,55) gives 65x30 pixels, and output pixel (0,0) is photo pixel
        // (5,25).
        assertPixels(crop(a), 65, 30, 5, 25, PhotoCropTest::color);

        // 1:1: move the square to the photo's corner, then by (10.25, 10.25); its corner pulled
        // in unevenly keeps it square.
        a = openFile();
        a.findViewById(R.id.btCrop11).performClick();
        Rect f = MCropView.instance.getCropRect();
        // Dragging the centre by -100 pushes the square against the photo's top-left corner.
        drag(a, f.centerX(), f.centerY(), f.centerX() - 100, f.centerY() - 100);
        drag(a, 20, 20, 30.25f, 30.25f);
        // The drags assume the square's corner then sits at (50.25, 50.25), a 40-pixel side.
        // Pulling it in by 10 across and by 15.25 down gives the asserted 30x30 square at (10,10),
        // so the side follows the horizontal pull.
        drag(a, 50.25f, 50.25f, 40.25f, 35);
        assertPixels(crop(a), 30, 30, 10, 10, PhotoCropTest::color);
    }

    @Test
    public void rotateAndFlipChangeTheSavedPhoto() {
        PhotoCrop a = openFile();
        a.findViewById(R.id.btRotL).performClick();
        a.findViewById(R.id.btFlipH).performClick();
        // After a quarter turn the photo is 60x80, so the frame (5,10)-(55,70) fits inside it and
        // gives 50x60.
        frameFree(a, 5, 10, 55, 70);
        // left turn: (x, y) shows (W-1-y, x); then mirrored: x -> 59-x
        assertPixels(crop(a), 50, 60, 5, 10, (x, y) -> color(W - 1 - y, 59 - x));

        a = openFile();
        a.findViewById(R.id.btRotR).performClick();
        a.findViewById(R.id.btFlipV).performClick();
        frameFree(a, 5, 10, 55, 70);
        // right turn: (x, y) shows (y, H-1-x); then upside down: y -> 79-y
        assertPixels(crop(a), 50, 60, 5, 10, (x, y) -> color(79 - y, H - 1 - x));
    }

    /** n fingers (1 or 2) at the crop view's centre -/+ d, in window coordinates. */
    private static MotionEvent fingers(int action, int n, float d) {
        MCropView v = MCropView.instance;
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits d left of the centre and pointer 1 sits d right of it, both on the
            // centre line, so the fingers are 2d apart.
            pc[i].x = loc[0] + v.getWidth() / 2f + (2 * i - 1) * d;
            pc[i].y = loc[1] + v.getHeight() / 2f;
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are
        // all zero, and both precisions are 1.
        return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomMovesTheFrameWithThePhoto() {
        PhotoCrop a = openFile();
        frameFree(a, 5, 25, 70, 55);
        // OR-ing 1 shifted by this into POINTER_DOWN or POINTER_UP marks pointer index 1 as the
        // finger that changed.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 69));
        // One finger moving from centre - 69 to centre - 60 drags the frame 9 view pixels right
        // before any pinch starts.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 1, 60)); // the first finger drags the frame
        // The rect is taken after the one-finger drag, so the final crop must still match it after
        // the zoom.
        Rect f = MCropView.instance.getCropRect();
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << second, 2, 60));
        // The spread falls from 120 (d = 60) to 60 (d = 30), which halves the scale, while the
        // first finger moves 30 to the right.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, 30));
        assertEquals(0.5f, MCropView.instance.getScale(), 1e-4f);
        // the photo follows the first finger from the second's landing (+30), halved about their midpoint
        RectF photo = new RectF(0, 0, W, H);
        MCropView.instance.getPhotoMatrix().mapRect(photo);
        assertEquals(MCropView.instance.getWidth() / 2f + 15, photo.centerX(), 1e-3f);
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << second, 2, 30)); // re-centres
        // The crop must equal the frame captured before the pinch, pixel for pixel, which shows
        // the frame kept its place on the photo.
        assertPixels(crop(a), f.width(), f.height(), f.left, f.top, PhotoCropTest::color);
    }

    @Test
    public void studioPicksCropsAndLoadsThePhoto() {
        MakeupStudio s = Robolectric.buildActivity(MakeupStudio.class,
                new Intent(app, MakeupStudio.class).putExtra("CoMode", "PH_MAKEUP")).setup().get();
        idle();
        ShadowActivity ss = shadowOf(s);
        // The studio was started without a photo and has opened a picker for a result; answering
        // it with the PNG's file URI makes the studio start PhotoCrop.
        Intent pick = ss.getNextStartedActivityForResult().intent;
        ss.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ShadowActivity.IntentForResult toCrop = ss.getNextStartedActivityForResult();
        assertEquals(PhotoCrop.class.getName(), toCrop.intent.getComponent().getClassName());

        PhotoCrop a = open(toCrop.intent);
        // The frame (20,10)-(60,40) is 40x30, the size the studio's photo must then have.
        frameFree(a, 20, 10, 60, 40);
        crop(a);
        // PhotoCrop's own result code and intent are delivered to the studio as its activity
        // result.
        ss.receiveResult(toCrop.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
        MakeupView mv = view(s);
        assertEquals(40, mv.photoBitmap.getWidth());
        assertEquals(30, mv.photoBitmap.getHeight());

        // leaving PhotoCrop without a result loads the picked photo uncropped
        ss.receiveResult(toCrop.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A width of W, 80, shows that the whole photo was loaded.
        assertEquals(W, mv.photoBitmap.getWidth());

        // a studio started with no extras opens the picker too
        s = Robolectric.buildActivity(MakeupStudio.class, new Intent(app, MakeupStudio.class)).setup().get();
        // requestPick is read from the studio, so this checks that the picker was started with the
        // studio's own request code.
        assertEquals(s.requestPick, shadowOf(s).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void failedLoadOrCancelledPickClosesTheScreen() {
        // A path with no file behind it makes the screen finish straight after opening.
        PhotoCrop a = open(new Intent(app, PhotoCrop.class).putExtra("PhotoFile", png.getPath() + ".none"));
        assertTrue(a.isFinishing());

        // a plain start, with no extras, opens the picker
        a = open(new Intent(app, PhotoCrop.class));
        // The same request code is expected below when the EditTool extra is given.
        assertEquals(3010, shadowOf(a).getNextStartedActivityForResult().requestCode);

        a = open(new Intent(app, PhotoCrop.class).putExtra("EditTool", "1"));
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(3010, pick.requestCode);
        // While the picker is open the screen stays; only the cancelled result finishes it.
        assertFalse(a.isFinishing());
        sa.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }
}
