/*
 * Runs the retouch tools on a synthetic face and checks pixels at points derived from the detected
 * landmarks. setUp starts MakeupStudio on a generated photo and reads the landmarks as flat x,y
 * pairs. It paints brows, eyes, lips, teeth, a spot and striped skin at those points, hands the
 * painted bitmap to Helpers.nativeSetPhoto and keeps an untouched copy in orig. Each test opens a
 * tool by clicking its buttons, then sets a strength with applyValue or drags on the photo. It
 * compares px, the current photo, with was, the original, both inside and outside the region the
 * tool should change. Cancel, Done and OK are checked by comparing the whole bitmap with orig or
 * with an earlier copy.
 */
package com.prinotra.android.YouFace;

import static com.prinotra.android.YouFace.StudioEnv.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.libapi.BitmapHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The pixel tools of issue 8, run from their buttons on a drawn face (features drawn at the detected landmarks). */
@RunWith(RobolectricTestRunner.class)
public class RetouchTest {
    /**
     * These colours are painted by drawFeatures and compared exactly through px and was.
     */
    static final int BROW = 0xFF322D2D, EYE = 0xFF1E1E22,
            LIP = 0xFFB0283C, TEETH = 0xFFC8B478, SPOT = 0xFF50505A;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MakeupStudio st;
    MakeupView mv;
    float[] L;
    Bitmap orig;

    @Before
    public void setUp() throws Exception {
        init(tmp.getRoot());
        File f = new File(tmp.getRoot(), "face.png");
        BitmapHelper.saveBitmapPNG(photo(300, 400, new RectF(30, 30, 270, 370)), f.getPath());
        st = start("PH_MAKEUP", f.getPath());
        mv = view(st);
        // Landmark point k is at L[2k], L[2k+1]; poly, eyeX and eyeY index it this way.
        L = mv.landmarks;
        // bx interpolates from L[136] to L[138], so this order makes a larger fraction lie further
        // right.
        assertTrue(L[138] > L[136]);
        drawFeatures(mv.photoBitmap);
        // The call comes after drawing, so it receives the painted features rather than the bare
        // photo.
        Helpers.nativeSetPhoto(mv.photoBitmap, 0);
        // This immutable copy is taken before any tool runs; was reads it, and sameAs checks
        // compare restored photos against it.
        orig = mv.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /** Skin in 2-px stripes (+-12), brows, eyes, lips with teeth, and a spot on the left cheek. */
    void drawFeatures(Bitmap b) {
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == SKIN) b.setPixel(x, y, y / 2 % 2 == 0 ? 0xFFECB898 : 0xFFD4A080);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(BROW);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(6);
        // The brows are 6-pixel strokes along points 17-21 and 22-26, so a landmark on them reads
        // BROW.
        c.drawPath(poly(17, 21, false), p);
        c.drawPath(poly(22, 26, false), p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(EYE);
        // One 28x10 oval is drawn per eye, centred between points e and e + 3, for e = 36 and e =
        // 42.
        for (int e = 36; e <= 42; e += 6) c.drawOval(eyeX(e) - 14, eyeY(e) - 5, eyeX(e) + 14, eyeY(e) + 5, p);
        p.setColor(LIP);
        c.drawPath(poly(48, 59, true), p);
        p.setColor(TEETH);
        // The teeth are painted over the lip polygon, inside points 60-67.
        c.drawPath(poly(60, 67, true), p);
        p.setColor(SPOT);
        // The spot has a radius of 4, so the point 20 pixels to its right, used by the blemish
        // test, lies outside it.
        c.drawCircle(bx(0.22f), by(0.62f), 4, p);
    }

    Path poly(int from, int to, boolean close) {
        Path path = new Path();
        path.moveTo(L[2 * from], L[2 * from + 1]);
        for (int i = from + 1; i <= to; i++) path.lineTo(L[2 * i], L[2 * i + 1]);
        if (close) path.close();
        return path;
    }

    float eyeX(int e) { return (L[2 * e] + L[2 * e + 6]) / 2; }
    float eyeY(int e) { return (L[2 * e + 1] + L[2 * e + 7]) / 2; }
    /**
     * Gives fraction f of the span from L[136] to L[138]; by does the same between L[137] and
     * L[139].
     */
    float bx(float f) { return L[136] + f * (L[138] - L[136]); }
    float by(float f) { return L[137] + f * (L[139] - L[137]); }
    int px(float x, float y) { return mv.photoBitmap.getPixel((int) x, (int) y); }
    int was(float x, float y) { return orig.getPixel((int) x, (int) y); }
    static int sum(int c) { return Color.red(c) + Color.green(c) + Color.blue(c); }
    /**
     * Gives the gap between red and blue; TEETH gives 200 - 120 = 80.
     */
    static int spread(int c) { return Math.max(Color.red(c), Color.blue(c)) - Math.min(Color.red(c), Color.blue(c)); }

    void click(int... ids) { StudioEnv.click(st, ids); }

    /** A touch at photo point (x,y), through the window as a finger gives it. */
    void touch(int action, float x, float y) {
        StudioEnv.touch(st, mv, action, x, y);
        // idle runs after every event, so each step's work is done before the next touch.
        idle();
    }

    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The drag takes four equal steps: a drag from 0 to 8 sends moves at 2, 4, 6 and 8.
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void smoothAndWhitenTouchOnlyFaceSkinCancelDropsDoneKeeps() {
        float x = bx(0.75f), y = by(0.62f);
        // y and y + 2 lie in opposite stripes, so this value is +72 or -72.
        int stripes = sum(was(x, y)) - sum(was(x, y + 2));
        click(R.id.vBbFaceSmooth); // applies its default strength
        // Smoothing must shrink that gap below 0.7 of it, about 50, while the background and the
        // brow stay exact.
        assertTrue(Math.abs(sum(px(x, y)) - sum(px(x, y + 2))) < Math.abs(stripes) * 0.7);
        assertEquals(BG, px(5, 5));
        assertEquals(BROW, px(L[38], L[39]));
        click(R.id.btEtCancel);
        // Cancel must restore every pixel.
        assertTrue(orig.sameAs(mv.photoBitmap));

        click(R.id.vBbFaceWhiten);
        int white = px(x, y);
        assertTrue(sum(white) > sum(was(x, y)) + 30);
        assertEquals(EYE, px(eyeX(36), eyeY(36)));
        assertEquals(BG, px(5, 5));
        click(R.id.btEtDone);
        // Done keeps the whitened pixel.
        assertEquals(white, px(x, y));
    }

    @Test
    public void faceShapePullsJawTowardChin() {
        click(R.id.vBbFaceVLine);
        mv.applyValue(1, 100);
        float ux = L[16] - L[8], uy = L[17] - L[9], n = (float) Math.hypot(ux, uy);
        // The point lies two pixels from point 4 toward point 8: it is skin before the
        // full-strength reshape and not skin after it.
        float x = L[8] + 2 * ux / n, y = L[9] + 2 * uy / n;
        assertTrue(Helpers.isSkinColor(was(x, y)));
        assertFalse(Helpers.isSkinColor(px(x, y)));
        // The point near the top of the face's span and the eye must stay as they were.
        assertEquals(was(bx(0.5f), by(0.1f)), px(bx(0.5f), by(0.1f)));
        assertEquals(EYE, px(eyeX(42), eyeY(42)));
    }

    @Test
    public void slimmingPushesAlongTheDrag() {
        click(R.id.vBbSlim);
        // x0 lies 6 pixels inside point 2 on its row, and x1 lies 10 pixels outside it, on the
        // background.
        float y = L[5], x0 = L[4] + 6, x1 = L[4] - 10;
        assertEquals(BG, was(x1, y));
        drag(x0, y, x1, y);
        // Dragging from x0 to x1 must push skin out to x1, while a point near the far side of the
        // span stays unchanged.
        assertTrue(Helpers.isSkinColor(px(x1, y)));
        assertEquals(was(bx(0.9f), y), px(bx(0.9f), y));
    }

    @Test
    public void blemishPatchCoversTheSpotOnly() {
        click(R.id.vBbBlemish);
        float x = bx(0.22f), y = by(0.62f);
        assertEquals(SPOT, was(x, y));
        // Dragging from 30 pixels below the spot onto it must cover the spot with skin.
        drag(x, y + 30, x, y);
        assertTrue(Helpers.isSkinColor(px(x, y)));
        assertEquals(was(x + 20, y), px(x + 20, y));
    }

    @Test
    public void teethWhitenInsideInnerMouthAndSubCancelDrops() {
        click(R.id.vMkLips, R.id.vEtTeethWhiten);
        mv.applyValue(1, 100);
        // The point midway between points 62 and 66 lies inside the painted teeth.
        float x = (L[124] + L[132]) / 2, y = (L[125] + L[133]) / 2;
        // Whitening must bring the red-blue gap under 40 and raise blue above TEETH's 120.
        assertTrue(spread(px(x, y)) < spread(TEETH) / 2 && Color.blue(px(x, y)) > Color.blue(TEETH));
        assertEquals(LIP, was(bx(0.4f), by(0.788f)));
        // A lip pixel outside the inner mouth must stay LIP.
        assertEquals(LIP, px(bx(0.4f), by(0.788f)));
        click(R.id.btSubCancel);
        // btSubCancel drops the whitening.
        assertEquals(TEETH, px(x, y));
    }

    @Test
    public void browCleaningCoversBrowsWithSkin() {
        click(R.id.vMkBrow, R.id.vEtBrowClean);
        mv.applyValue(1, 100);
        // Points 19 and 24 lie on the brow strokes and must read as skin after cleaning.
        assertTrue(Helpers.isSkinColor(px(L[38], L[39])));
        assertTrue(Helpers.isSkinColor(px(L[48], L[49])));
        assertEquals(EYE, px(eyeX(36), eyeY(36)));
    }

    @Test
    public void eyeEnlargeMagnifiesEachEyeAndSubCancelKeepsWhatOkKept() {
        click(R.id.vMkEyes, R.id.vEtEyeBig);
        mv.applyValue(1, 100);
        for (int e = 36; e <= 42; e += 6) {
            assertTrue(Helpers.isSkinColor(was(eyeX(e) + 17, eyeY(e))));
            // A point 17 pixels from an eye's centre lies 3 pixels beyond its oval's 14-pixel half
            // width: it is skin before and dark after magnifying. EYE sums to 94, which is under
            // 150.
            assertTrue(sum(px(eyeX(e) + 17, eyeY(e))) < 150);
        }
        assertEquals(TEETH, px((L[124] + L[132]) / 2, (L[125] + L[133]) / 2));
        Bitmap kept = mv.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // OK commits strength 100, then the tool is reopened and set to 30.
        click(R.id.btSubOK, R.id.vEtEyeBig);
        mv.applyValue(1, 30);
        click(R.id.btSubCancel);
        assertTrue(kept.sameAs(mv.photoBitmap));
        // The tool state must keep the committed 100 rather than the cancelled 30.
        assertEquals(100, mv.getToolState(6).x);
    }

    @Test
    public void filtersBlendByStrengthAndNoneIsTheBase() {
        ViewGroup box = st.findViewById(R.id.vEtItemsBox);
        float x = bx(0.75f), y = by(0.62f);
        click(R.id.vBbSkFilter);
        box.getChildAt(1).performClick();
        assertNotEquals(was(x, y), px(x, y));
        mv.applyValue(1, 0);
        // Strength 0 must give back the original exactly.
        assertTrue(orig.sameAs(mv.photoBitmap));
        click(R.id.btEtDone);

        click(R.id.vBbCvFilter);
        box.getChildAt(1).performClick();
        int full = px(x, y);
        assertNotEquals(was(x, y), full);
        mv.applyValue(1, 50);
        for (int s = 0; s < 24; s += 8) {
            // Shifts 0, 8 and 16 take blue, green and red; at strength 50 each channel must lie
            // between its original and its full-strength value.
            int a = was(x, y) >> s & 255, b = full >> s & 255, h = px(x, y) >> s & 255;
            assertTrue(h >= Math.min(a, b) && h <= Math.max(a, b));
        }
        assertNotEquals(full, px(x, y));
        // Child 0 must return the photo to orig.
        box.getChildAt(0).performClick();
        assertTrue(orig.sameAs(mv.photoBitmap));
    }
}
