/*
 * Robolectric tests for the libapi helpers: BitmapHelper's decoding, saving and EXIF rotation,
 * ResMgr's packed resource index, and AppShare's feature locks kept through PrefSave. Test images
 * are built with halves, so scaling or rotation is checked by which colour ends up where.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.PrefSave;
import com.prinotra.android.YouFace.libapi.ResMgr;

import beauty.camera.selfie.photoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibApiTest {
    private Context ctx;
    private File dir;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        dir = ctx.getCacheDir();
        // BitmapHelper.init must run before any decode or save; files go in the app's cache
        // folder.
        BitmapHelper.init(ctx);
    }

    /**
     * A w by h bitmap whose left half, x below w/2, has colour left and whose other half has
     * colour right.
     */
    private static Bitmap halves(int w, int h, int left, int right) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, x < w / 2 ? left : right);
        return b;
    }

    private static void assertMutable8888(Bitmap b) {
        assertTrue(b.isMutable());
        assertEquals(Bitmap.Config.ARGB_8888, b.getConfig());
    }

    @Test
    public void decodeFitsInsideMaxAsMutable8888() throws Exception {
        String path = new File(dir, "p/a.png").getPath();
        // The p subfolder does not exist yet, so the save has to create it for the decode to find
        // the file.
        BitmapHelper.saveBitmapPNG(halves(400, 200, Color.RED, Color.BLUE), path);
        // 400 by 200 into at most 90 by 300: the width limits it, 90/400 = 0.225, so 90 by 45
        // keeps the 2:1 shape.
        Bitmap b = BitmapHelper.decodeBitmapFromFile(path, 90, 300);
        assertEquals(90, b.getWidth());
        assertEquals(45, b.getHeight());
        assertMutable8888(b);
        // A missing file gives null.
        assertNull(BitmapHelper.decodeBitmapFromFile(dir + "/none.png", 90, 90));
    }

    @Test
    public void exifOrientationRotatesClockwise() throws Exception {
        File jpg = new File(dir, "r.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            halves(40, 20, Color.RED, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Bitmap plain = BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 1);
        // Without an orientation tag the same bitmap object comes back.
        assertSame(plain, BitmapHelper.modifyOrientation(plain, jpg.getPath()));

        ExifInterface exif = new ExifInterface(jpg.getPath());
        // Marks the file as rotated 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap b = BitmapHelper.modifyOrientation(BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 1), jpg.getPath());
        // Clockwise rotation turns 40 by 20 into 20 by 40 and moves the red left half to the top
        // and the blue half to the bottom.
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        assertTrue(Color.red(b.getPixel(10, 5)) > 200);
        assertTrue(Color.blue(b.getPixel(10, 35)) > 200);
    }

    @Test
    public void resMgrListsFolderInIndexOrder() {
        // The index is loaded from raw appres before any lookup.
        ResMgr.loadHeader(ctx, R.raw.appres);
        List<String> looks = new ArrayList<String>();
        ResMgr.getFolderFiles("ic_youlook_makeup", looks);
        assertTrue(looks.size() >= 8);
        // Order follows the index, with the None look first.
        assertEquals("ic_youlook_makeup/ic_None.png", looks.get(0));
        assertEquals("ic_youlook_makeup/ic_Lifetime.png", looks.get(1));
        for (String s : looks) assertTrue(s, s.startsWith("ic_youlook_makeup/"));

        assertMutable8888(ResMgr.getBitmapPath(looks.get(0), 1));
        // A name not in the index gives null.
        assertNull(ResMgr.getBitmapPath("ic_youlook_makeup/missing.png", 1));
    }

    @Test
    public void shareLockStartsLockedUnlocksOneAndResets() {
        PrefSave.init(ctx);
        // init reads the saved shares, so it runs again after each change for the change to show.
        AppShare.init();
        assertTrue(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        assertTrue(AppShare.isFeaLock(AppShare.SHARE_COSPLAY));

        AppShare.setShared(AppShare.FEATURE_MAKEUP);
        AppShare.init();
        assertFalse(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        assertTrue(AppShare.isFeaLock(AppShare.SHARE_COSPLAY));
        // The 5-star prompt stays on while SHARE_COSPLAY is still locked and goes once it is
        // shared too.
        assertTrue(AppShare.isShow5Star());
        AppShare.setShared(AppShare.SHARE_COSPLAY);
        assertFalse(AppShare.isShow5Star());

        // resetShared locks both again.
        AppShare.resetShared();
        AppShare.init();
        assertTrue(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        assertTrue(AppShare.isFeaLock(AppShare.SHARE_COSPLAY));
    }
}
