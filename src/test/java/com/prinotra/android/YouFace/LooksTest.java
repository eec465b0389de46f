/*
 * Robolectric tests of MakeupStudio's looks, tools and details dialog on a photo with one detected
 * face, built with StudioEnv's helpers. Each test starts a studio on that photo, taps looks or
 * tool items, and compares the flattened result with flat, sameAs and diff. Exact sameAs checks
 * show that None and Cancel undo a change fully, while a diff over a range must pass 1000 to count
 * as a change. The makeup intro flag and AppShare's locks are static, so tests set them before
 * starting a studio.
 */
package com.prinotra.android.YouFace;

import static com.prinotra.android.YouFace.StudioEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.ResMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LooksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Path of the face photo made in setUp.
     */
    private String face;

    @Before
    public void setUp() throws Exception {
        // StudioEnv is set up on the temporary folder before the photo is made there.
        init(tmp.getRoot());
        face = photo(tmp.getRoot(), true);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /** Taps look i (inside its lock wrapper when locked). */
    private static void look(Activity a, int i) {
        // Looks are the children of vYouLookBox in order; a locked look is wrapped in a
        // RelativeLayout whose first child is the look and whose second is the lock.
        View v = ((ViewGroup)a.findViewById(R.id.vYouLookBox)).getChildAt(i);
        if (v instanceof RelativeLayout) v = ((ViewGroup)v).getChildAt(0);
        v.performClick();
        // Lets the applied look finish before the caller reads the photo.
        idle();
    }

    private static Bitmap image(Dialog d, int id) {
        BitmapDrawable b = (BitmapDrawable)((ImageView)d.findViewById(id)).getDrawable();
        // Null when the dialog shows no image for that part.
        return b == null ? null : b.getBitmap();
    }

    @Test
    public void lookChangesLipsAndEyesAndNoneRestoresThem() throws Exception {
        // Makes the first studio of the run open with the intro look.
        MakeupStudio.makeupIntroPending = true;
        MakeupStudio s = start("PH_MAKEUP", face);
        Bitmap intro = flat(s);
        look(s, 0);
        Bitmap bare = flat(s);
        // None differs from the intro look over the 48 to 59 range by more than 1000.
        assertTrue(diff(s, bare, intro, 48, 59, false) > 1000);
        look(s, 3);
        Bitmap made = flat(s);
        // Look 3 changes both ranges.
        assertTrue(diff(s, bare, made, 48, 59, false) > 1000);
        assertTrue(diff(s, bare, made, 36, 47, false) > 1000);
        look(s, 0);
        // None again gives back exactly the bare photo.
        assertTrue(flat(s).sameAs(bare));
        // the intro look comes once per run
        assertTrue(flat(start("PH_MAKEUP", face)).sameAs(bare));
    }

    @Test
    public void lockedLookOpensShareDialogUntilRateUnlocksIt() throws Exception {
        // Locks every feature before the studio builds its looks.
        AppShare.resetShared();
        MakeupStudio s = start("PH_MAKEUP", face);
        // Look 7's wrapper: its second child is the lock, shown by a background.
        ImageView lock = (ImageView)((ViewGroup)((ViewGroup)s.findViewById(R.id.vYouLookBox)).getChildAt(7)).getChildAt(1);
        assertNotNull(lock.getBackground());
        Bitmap bare = flat(s);
        look(s, 7);
        // Tapping a locked look leaves the photo as it was and opens the share dialog.
        assertTrue(flat(s).sameAs(bare));
        ShadowDialog.getLatestDialog().findViewById(R.id.btFacebook).performClick();
        // btFacebook leaves the feature locked.
        assertTrue(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        look(s, 1);
        look(s, 7);
        ShadowDialog.getLatestDialog().findViewById(R.id.btRate).performClick();
        // Rate unlocks the makeup feature, clears the lock's background and opens the store page.
        assertFalse(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        assertNull(lock.getBackground());
        assertEquals("market://details?id=beauty.camera.selfie.photoeditor", shadowOf(s).getNextStartedActivity().getDataString());

        // The unlock is saved: after init a new studio builds look 7 without a lock wrapper, and
        // tapping it now changes the photo.
        AppShare.init();
        MakeupStudio t = start("PH_MAKEUP", face);
        assertFalse(((ViewGroup)t.findViewById(R.id.vYouLookBox)).getChildAt(7) instanceof RelativeLayout);
        look(t, 7);
        assertTrue(diff(t, bare, flat(t), 48, 59, false) > 1000);
    }

    @Test
    public void detailsDialogShowsWhatWasAppliedAndReopensItsTool() throws Exception {
        MakeupStudio.makeupIntroPending = true;
        MakeupStudio s = start("PH_MAKEUP", face);
        click(s, R.id.btDetails);
        Dialog d = ShadowDialog.getLatestDialog();
        // The details list the intro look's parts: a thumbnail, the Natural eyelash, no eyeball,
        // and lipColors[2] as the lips' tint.
        assertNotNull(image(d, R.id.ivThumb));
        assertTrue(image(d, R.id.ivEyelash).sameAs(ResMgr.getBitmapPath("eyes_eyelash/Natural.png", 1)));
        assertNull(image(d, R.id.ivEyeball));
        assertEquals(Helpers.lipColors[2],
                ((LightingColorFilter)((ImageView)d.findViewById(R.id.ivLips)).getColorFilter()).getColorMultiply());
        // A part's button reopens the editor on that tool.
        d.findViewById(R.id.btEyelash).performClick();
        idle();
        assertEquals(View.VISIBLE, s.findViewById(R.id.editorLayout).getVisibility());
        ViewGroup items = (ViewGroup)s.findViewById(R.id.vEtItemsBox);
        // The item list's tag holds the selected item, here the second one.
        assertSame(items.getChildAt(1), items.getTag());
    }

    @Test
    public void everyMakeupAndAccessoryButtonReachesItsTool() throws Exception {
        MakeupStudio s = start("PH_MAKEUP", face);
        Bitmap bare = flat(s);
        // Each row is the button path to one tool: a main button, then a sub button when the tool
        // sits under a group.
        int[][] tools = { { R.id.vMkBrow }, { R.id.vMkEyes, R.id.vEtEyeline }, { R.id.vMkEyes, R.id.vEtEyedlid },
                { R.id.vMkEyes, R.id.vEtEyelash }, { R.id.vMkEyes, R.id.vEtEyeshadow }, { R.id.vMkEyes, R.id.vEtEyeball },
                { R.id.vMkLips }, { R.id.vMkBlush }, { R.id.vMkHair }, { R.id.vMkJewel, R.id.vEtJewelEar },
                { R.id.vMkJewel, R.id.vEtJewelHBand }, { R.id.vMkJewel, R.id.vEtJewelNeckle }, { R.id.vDcHairBand },
                { R.id.vDcNeckle }, { R.id.vDcEyeglass }, { R.id.vDcMagaz } };
        for (int[] t : tools) {
            click(s, t);
            // Item 1 puts something on; Cancel must give back the exact bare photo.
            item(s, 1);
            assertFalse(flat(s).sameAs(bare));
            click(s, R.id.btEtCancel);
            assertTrue(flat(s).sameAs(bare));
        }
        // the first item is none: it removes the part
        click(s, R.id.vMkEyes, R.id.vEtEyelash);
        item(s, 1);
        item(s, 0);
        // Item 1 then item 0 gives the bare photo back.
        assertTrue(flat(s).sameAs(bare));
        click(s, R.id.btEtCancel);
        // colour tools tint their part
        int[][] tints = { { R.id.vMkBrow, R.id.vEtBrowTexel, R.id.vEtBrowColor }, { R.id.vMkHair, R.id.vEtHairStyle, R.id.vEtHairColor } };
        for (int[] t : tints) {
            click(s, t[0], t[1]);
            item(s, 1);
            Bitmap plain = flat(s);
            click(s, t[2]);
            item(s, 4);
            // Colour item 4 must change the styled photo.
            assertFalse(flat(s).sameAs(plain));
            click(s, R.id.btEtCancel);
        }
    }

    @Test
    public void everyCosplayButtonReachesItsToolAndFineTuneMovesIt() throws Exception {
        MakeupStudio s = start("PH_COSPLAY", face);
        int[][] tools = { { R.id.vCsEyesMask }, { R.id.vCsMouLips }, { R.id.vCsPaint }, { R.id.vCsHair },
                { R.id.vCsJewel, R.id.vEtJewelEar }, { R.id.vCsAnimal } };
        Bitmap before = null;
        for (int[] t : tools) {
            // Taken before each tool, so after the loop it holds the photo from before the animal
            // tool.
            before = flat(s);
            click(s, t);
            item(s, 1);
            assertFalse(flat(s).sameAs(before));
            // The animal tool is left open, uncommitted, for the drag below.
            if (t[0] != R.id.vCsAnimal) click(s, R.id.btEtDone);
        }
        // drag the face art's point (the face box centre) 30 px right; the sub Cancel drops the tool's change
        MakeupView v = view(s);
        // Centre of the face box: landmarks 136 and 138 are its left and right, 137 and 139 its
        // top and bottom.
        float x = (v.landmarks[136] + v.landmarks[138]) / 2, y = (v.landmarks[137] + v.landmarks[139]) / 2;
        Bitmap placed = flat(s);
        // Down at the centre, then move and up 30 px to the right.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 30 }, { MotionEvent.ACTION_UP, 30 } })
            touch(s, v, e[0], x + e[1], y);
        assertFalse(flat(s).sameAs(placed));
        click(s, R.id.btSubCancel);
        // Sub Cancel drops the uncommitted animal tool along with the drag, so the photo returns
        // to before.
        assertTrue(flat(s).sameAs(before));
        // Done then Details; the dialog shows the four committed cosplay parts and no ivCosHallo
        // image.
        click(s, R.id.btEtDone, R.id.btDetails);
        Dialog d = ShadowDialog.getLatestDialog();
        for (int id : new int[] { R.id.ivCosEyes, R.id.ivCosLips, R.id.ivCosDaw, R.id.ivCosHair })
            assertNotNull(image(d, id));
        assertNull(image(d, R.id.ivCosHallo));
    }
}
