package com.prinotra.android.YouFace;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.PicFile;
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
        BitmapHelper.init(ctx);
    }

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
    public void savedPngDecodesBackAndFitsInsideMax() throws Exception {
        Bitmap src = halves(400, 200, Color.RED, Color.BLUE);
        String path = new File(dir, "p/a.png").getPath();
        assertTrue(BitmapHelper.saveBitmapPNG(src, path));
        Bitmap same = BitmapHelper.decodeBitmapFromFile(path, 1);
        assertTrue(src.sameAs(same));
        assertMutable8888(same);

        for (Bitmap b : new Bitmap[]{BitmapHelper.decodeBitmapFromFile(path, 90, 300),
                BitmapHelper.decodeBitmapFromURI(Uri.fromFile(new File(path)), 90, 300)}) {
            assertEquals(90, b.getWidth());
            assertEquals(45, b.getHeight());
            assertMutable8888(b);
        }
        assertNull(BitmapHelper.decodeBitmapFromFile(dir + "/none.png", 90, 90));
    }

    @Test
    public void exifOrientationRotatesClockwise() throws Exception {
        File jpg = new File(dir, "r.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            halves(40, 20, Color.RED, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Bitmap plain = BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 1);
        assertSame(plain, BitmapHelper.modifyOrientation(plain, jpg.getPath()));

        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap b = BitmapHelper.modifyOrientation(BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 1), jpg.getPath());
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        assertTrue(Color.red(b.getPixel(10, 5)) > 200);
        assertTrue(Color.blue(b.getPixel(10, 35)) > 200);
    }

    @Test
    public void flipsAndRotateMovePixels() {
        int[] px = {1, 2, 3, 4, 5, 6};
        for (int i = 0; i < 6; i++) px[i] |= 0xff000000;
        Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, 3, 0, 0, 3, 2);

        Bitmap r = BitmapHelper.getRotate(b, 90);
        assertEquals(2, r.getWidth());
        assertEquals(px[2], r.getPixel(0, 0));
        assertEquals(px[3], r.getPixel(1, 2));
        assertMutable8888(r);

        BitmapHelper.flipH(b);
        assertEquals(px[2], b.getPixel(0, 0));
        assertEquals(px[1], b.getPixel(1, 0));
        BitmapHelper.flipV(b);
        assertEquals(px[5], b.getPixel(0, 0));
        assertEquals(px[3], b.getPixel(2, 0));
    }

    @Test
    public void resMgrListsFolderInIndexOrder() {
        ResMgr.loadHeader(ctx, R.raw.appres);
        List<String> looks = new ArrayList<String>();
        ResMgr.getFolderFiles("ic_youlook_makeup", looks);
        assertTrue(looks.size() >= 8);
        assertEquals("ic_youlook_makeup/ic_None.png", looks.get(0));
        assertEquals("ic_youlook_makeup/ic_Lifetime.png", looks.get(1));
        for (String s : looks) assertTrue(s, s.startsWith("ic_youlook_makeup/"));

        assertMutable8888(ResMgr.getBitmapPath(looks.get(0), 1));
        assertNull(ResMgr.getBitmapPath("ic_youlook_makeup/missing.png", 1));
    }

    @Test
    public void picFilesAreImagesNewestFirst() throws Exception {
        File folder = new File(dir, "pics");
        folder.mkdirs();
        String[] names = {"a.png", "b.JPG", "c.jpeg", "d.txt"};
        long[] times = {1000000, 3000000, 2000000, 4000000};
        for (int i = 0; i < names.length; i++) {
            File f = new File(folder, names[i]);
            new FileOutputStream(f).close();
            f.setLastModified(times[i]);
        }
        List<PicFile> list = AppUtil.getPicFiles(folder.getPath());
        assertEquals(3, list.size());
        assertTrue(list.get(0).getPath().endsWith("b.JPG"));
        assertTrue(list.get(1).getPath().endsWith("c.jpeg"));
        assertTrue(list.get(2).getPath().endsWith("a.png"));
        assertTrue(AppUtil.getPicFiles(dir + "/nowhere").isEmpty());
    }

    @Test
    public void shareLockStartsLockedUnlocksOneAndResets() {
        PrefSave.init(ctx);
        AppShare.init();
        assertTrue(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        assertTrue(AppShare.isFeaLock(AppShare.SHARE_COSPLAY));

        AppShare.setShared(AppShare.FEATURE_MAKEUP);
        AppShare.init();
        assertFalse(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        assertTrue(AppShare.isFeaLock(AppShare.SHARE_COSPLAY));
        assertTrue(AppShare.isShow5Star());
        AppShare.setShared(AppShare.SHARE_COSPLAY);
        assertFalse(AppShare.isShow5Star());

        AppShare.resetShared();
        AppShare.init();
        assertTrue(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
        assertTrue(AppShare.isFeaLock(AppShare.SHARE_COSPLAY));
    }
}
