/*
 * Robolectric tests of NativeFunc's pixel slots, editor sessions, face detection and curve
 * mapping, called directly or through Helpers. Slot 0 keeps the original photo and slot 1 the
 * committed one; after onStartEditor slot 2 holds a copy of slot 1, onEndEditor(1) copies slot 2
 * back into slot 1 and onEndEditor(0) leaves slot 1 as it was. Face detection fills 140 floats: 68
 * x,y points and then the face box as left, top, right and bottom.
 */
package com.prinotra.android.YouFace;

import static com.prinotra.android.YouFace.StudioEnv.photo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeFuncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void loadLibrary() throws Exception {
        // Runs AppMain's class initialisation before each test, ahead of any NativeFunc call.
        Class.forName("com.prinotra.android.YouFace.AppMain");
    }

    /** Copies the model as AppMain.prepareFacialData does, sets it, then deletes Venus/ as it does. */
    private void setModel() throws Exception {
        File dir = tmp.newFolder(), venus = new File(dir, "Venus");
        venus.mkdirs();
        AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        try (InputStream in = am.open("facial_model/frontalface.xml")) {
            Files.copy(in, new File(dir, "frontalface.xml").toPath());
        }
        try (ZipInputStream z = new ZipInputStream(am.open("facial_model/venus_reg.clm"))) {
            // Each entry's bytes, read up to the end of that entry, become a file of the same name
            // in Venus.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) Files.copy(z, new File(venus, e.getName()).toPath());
        }
        // The model files exist only during this call; detection still works after they are
        // deleted below.
        NativeFunc.setCacheFolder(dir.getPath());
        for (File f : venus.listFiles()) f.delete();
        venus.delete();
    }

    @Test
    public void slotsGiveBackWhatWasPutAndEditorSessionsCopy() {
        Bitmap in = Bitmap.createBitmap(new int[] {0xFF102030, 0xFF405060, 0xFF708090, 0xFFA0B0C0}, 2, 2,
                Bitmap.Config.ARGB_8888);
        Bitmap out = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Helpers.nativeInitPhoto(in);
        Helpers.nativeGetPhoto(out, 1); // the committed photo starts as the original
        assertTrue(out.sameAs(in));
        int[] a = {1, 2}, b = {3, 4}, r = new int[2];
        NativeFunc.setRowPixels(1, 1, a);
        // Slot 2 starts as a copy of slot 1, so it reads back a.
        NativeFunc.onStartEditor(1);
        NativeFunc.getRowPixels(2, 1, r);
        assertArrayEquals(a, r);
        NativeFunc.setRowPixels(2, 1, b);
        // Ending with 0 leaves slot 1 holding a.
        NativeFunc.onEndEditor(0);
        NativeFunc.getRowPixels(1, 1, r);
        assertArrayEquals(a, r);
        // Ending with 1 copies slot 2's b into slot 1.
        NativeFunc.onEndEditor(1);
        NativeFunc.getRowPixels(1, 1, r);
        assertArrayEquals(b, r);
        Helpers.nativeGetPhoto(out, 0);
        // Slot 0 still holds the original photo.
        assertTrue(out.sameAs(in));
        // bad calls return quietly
        NativeFunc.setRowPixels(3, 0, a);
        NativeFunc.setRowPixels(0, 2, a);
        NativeFunc.getRowPixels(0, 0, new int[1]);
        // After exit nothing is read: r keeps its 7s.
        NativeFunc.exit();
        r = new int[] {7, 7};
        NativeFunc.getRowPixels(1, 1, r);
        assertArrayEquals(new int[] {7, 7}, r);
    }

    @Test
    public void detectsTheSkinOvalOnlyWithTheModel() throws Exception {
        // A 200 by 240 photo with a skin oval filling 50,40 to 150,190.
        Helpers.nativeInitPhoto(photo(200, 240, new RectF(50, 40, 150, 190)));
        float[] out = new float[140];
        NativeFunc.setCacheFolder(tmp.newFolder().getPath());
        // With an empty cache folder there is no model and no face.
        assertEquals(0, NativeFunc.facialDetect(out, out.length));
        setModel();
        assertEquals(1, NativeFunc.facialDetect(out, out.length));
        float[] box = {50, 40, 150, 190};
        // The box matches the oval within 1.5 px.
        for (int i = 0; i < 4; i++) assertEquals(box[i], out[136 + i], 1.5f);
        for (int i = 0; i < 136; i += 2) {
            // All 68 points lie inside the box.
            assertTrue(out[i] >= out[136] && out[i] <= out[138] && out[i + 1] >= out[137] && out[i + 1] <= out[139]);
        }
    }

    @Test
    public void noFaceWithoutSkinOrWithTooSmallSkin() throws Exception {
        setModel();
        float[] out = new float[140];
        // No skin at all, then a 15 by 15 oval, both give no face.
        Helpers.nativeInitPhoto(photo(200, 240, null));
        assertEquals(0, NativeFunc.facialDetect(out, out.length));
        Helpers.nativeInitPhoto(photo(200, 240, new RectF(20, 20, 35, 35)));
        assertEquals(0, NativeFunc.facialDetect(out, out.length));
    }

    @Test
    public void procCurveMapsSlot1IntoSlot2() {
        // A 2 by 1 photo.
        NativeFunc.init(2, 1);
        NativeFunc.setRowPixels(1, 0, new int[] {0xFF305080, 0x80FF0000});
        NativeFunc.onStartEditor(0);
        // Laid out as Helpers.nativeProcCurve does: master halves; red up; green as is; blue inverted.
        NativeFunc.procCurve(new float[] {0, 0, 128, 64, 255, 128, 0, 0, 128, 200, 255, 255,
                0, 0, 128, 128, 255, 255, 0, 255, 128, 127, 255, 0, 0, 0, 0, 0}, 4);
        int[] r = new int[2];
        NativeFunc.getRowPixels(2, 0, r);
        // The results fit each channel going through its own curve and then the master, linearly
        // between points: red 0x30 = 48 gives 48 × 200/128 = 75, halved 37.5, about 0x26; blue
        // 0x80 = 128 gives 127, halved 63.5, about 0x40; alpha is kept.
        assertArrayEquals(new int[] {0xFF262840, 0x80800080}, r);
    }
}
