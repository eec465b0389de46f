/*
 * Robolectric tests of MakeupStudio on synthetic photos from StudioEnv. Each test starts the
 * studio on a photo in a fresh temp folder and drives it through clicks and touch events. It then
 * checks the result through pixel probes, saved files, dialogs, toasts and started intents. In the
 * diff calls, landmarks 36–47 are the range where eyelash edits must show, and 48–67 a range that
 * must stay untouched.
 */
package com.prinotra.android.YouFace;

import static com.prinotra.android.YouFace.StudioEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.camera.selfie.photoeditor.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    /**
     * Each test gets a fresh folder, which init makes the app folder, so saved only sees files
     * written by that test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        init(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // Undoes the inline executor that init installed.
        ShadowPausedAsyncTask.reset();
    }

    private static void press(Activity a, int id, int action) {
        // Sends the event straight to the view at its own (0, 0). Compare buttons show the
        // unedited look only between DOWN and UP.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private File[] saved() {
        // Only files in the folder root named YFace_ plus twelve digits plus .png count; listFiles
        // gives null if the folder cannot be listed.
        return tmp.getRoot().listFiles((d, n) -> n.matches("YFace_\\d{12}\\.png"));
    }

    @Test
    public void eyelashShowsUnderTheEyesAndCancelDropsIt() throws Exception {
        MakeupStudio s = start("PH_MAKEUP", photo(tmp.getRoot(), true));
        assertTrue(s.faceDetected);
        assertEquals(View.VISIBLE, s.findViewById(R.id.vYouLookBar).getVisibility());
        ViewGroup none = (ViewGroup)((ViewGroup)s.findViewById(R.id.vYouLookBox)).getChildAt(0);
        Bitmap icon = ((BitmapDrawable)((ImageView)none.getChildAt(0)).getDrawable()).getBitmap();
        // The centre pixel of the first look entry's icon must pass Helpers.isSkinColor.
        assertTrue(Helpers.isSkinColor(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));

        Bitmap before = flat(s);
        click(s, R.id.vMbMakeup, R.id.vMkEyes, R.id.vEtEyelash);
        item(s, 2);
        Bitmap lashed = flat(s);
        // The lashes must change the eye range by more than 1000 while leaving 48–67 exactly
        // equal.
        assertTrue(diff(s, before, lashed, 36, 47, false) > 1000);
        assertEquals(0, diff(s, before, lashed, 48, 67, false));
        // the upright strength slider, dragged down to its bottom, takes the lashes off
        View bar = s.findViewById(R.id.vEtRightBar);
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, bar.getWidth() / 2f, bar.getHeight() * (a == 0 ? .5f : 1f), 0));
        assertEquals(0, diff(s, before, flat(s), 36, 47, false));
        click(s, R.id.btEtCancel);
        // sameAs needs every pixel equal, so Cancel must leave no trace of the lashes.
        assertTrue(flat(s).sameAs(before));
    }

    @Test
    public void savedPngHoldsTheLayersAndCompareShowsTheOriginal() throws Exception {
        String file = photo(tmp.getRoot(), true);
        MakeupStudio s = start("PH_MAKEUP", file);
        Bitmap plain = shot(s);
        click(s, R.id.vMkEyes, R.id.vEtEyelash);
        item(s, 2);
        press(s, R.id.btEtCompare, MotionEvent.ACTION_DOWN);
        // While btEtCompare is held, the eye area matches the plain view exactly, and releasing it
        // brings the lashes back.
        assertEquals(0, diff(s, plain, shot(s), 36, 47, true));
        press(s, R.id.btEtCompare, MotionEvent.ACTION_UP);
        assertTrue(diff(s, plain, shot(s), 36, 47, true) > 1000);
        click(s, R.id.btEtDone);
        press(s, R.id.btCompare, MotionEvent.ACTION_DOWN);
        // After Done commits the edit, btCompare does the same for the committed photo.
        assertEquals(0, diff(s, plain, shot(s), 36, 47, true));
        press(s, R.id.btCompare, MotionEvent.ACTION_UP);
        // Taken after the compare release, so it holds the edited photo that saving should write.
        Bitmap made = flat(s);

        click(s, R.id.btSave);
        assertEquals(1, saved().length);
        Bitmap png = BitmapFactory.decodeFile(saved()[0].getPath());
        // The saved PNG must equal the flattened edit pixel for pixel, must differ from the source
        // file around the eyes, and saving must leave the view's photo as it was.
        assertTrue(png.sameAs(made));
        assertTrue(diff(s, BitmapFactory.decodeFile(file), png, 36, 47, false) > 1000);
        assertTrue(flat(s).sameAs(made));
        assertEquals(View.VISIBLE, s.findViewById(R.id.saveLayout).getVisibility());
        assertNotNull(((ImageView)ShadowDialog.getLatestDialog().findViewById(R.id.ivLogo)).getDrawable());

        // as on a device, a file:// uri that leaves the app throws
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        click(s, R.id.btShare);
        // Share after a save writes no second file, and the chooser check is only reached if
        // starting it did not break the strict policy.
        assertEquals(1, saved().length);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void noFaceAsksForAnotherPhotoThroughPickerAndCrop() throws Exception {
        MakeupStudio s = start("PH_MAKEUP", photo(tmp.getRoot(), false));
        assertFalse(s.faceDetected);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.detect_no_faces), ((TextView)d.findViewById(R.id.tvMessage)).getText().toString());
        d.findViewById(R.id.btOK).performClick();
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        String face = photo(tmp.getRoot(), true);
        // The picker result is a file uri; the studio then starts PhotoCrop, whose result carries
        // the path under FilePath. The idle lets detection of the new photo finish.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(face))));
        Intent crop = shadowOf(s).getNextStartedActivity();
        assertEquals(PhotoCrop.class.getName(), crop.getComponent().getClassName());
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("FilePath", face));
        idle();
        assertTrue(s.faceDetected);
    }

    @Test
    public void unreadableFileCloses() throws Exception {
        File bad = tmp.newFile("bad.png");
        // Three bytes do not decode as an image, so the studio shows the error toast and finishes.
        Files.write(bad.toPath(), new byte[] { 1, 2, 3 });
        MakeupStudio s = start("PH_MAKEUP", bad.getPath());
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
    }

    @Test
    public void backWithUnsavedEditsAsksAndYesSavesAndCloses() throws Exception {
        MakeupStudio s = start("PH_MAKEUP", photo(tmp.getRoot(), true));
        click(s, R.id.vMkBrow);
        item(s, 1);
        // Done commits the brow edit, which is why back asks. Cancel keeps the studio open, while
        // OK saves exactly one file and then finishes it after the looper idles.
        click(s, R.id.btEtDone, R.id.vBack);
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();
        assertFalse(s.isFinishing());
        click(s, R.id.vBack);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        idle();
        assertEquals(1, saved().length);
        assertTrue(s.isFinishing());
    }
}
