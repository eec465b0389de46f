/*
 * Eye part of mode 2. Options 1 to 4 are bitmaps stretched along each eye from corner to corner.
 * Option 5 is an eyeball centred in each eye and clipped to the eye outline. Option 6 has no
 * layer. Side 1, the mirrored copy, is flipped when drawn.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Path;

/**
 * Eyeliner (2,1), eyelash (2,2), double eyelid (2,3), eyeshadow (2,4) along each eye (36-41 and,
 * mirrored, 42-47) and the eyeball (2,5) at each eye centre, clipped to the eye outline.
 * Eye enlarge (2,6) is a pixel tool.
 */
public class EyesMakeup extends MakeupPart {
    /** Outer and inner extension and upward shift (of the eye width) of options 1-4. */
    private static final float[][] FIT = { { 0.15f, 0.05f, 0.05f }, { 0.2f, 0.05f, 0.1f }, { 0.1f, 0.05f, 0.25f },
            { 0.15f, 0.1f, 0.35f } };

    public EyesMakeup() {
        // Option 6 gets -1, so it has no layer here.
        super(2, 80, 80, 70, 60, 70, -1);
    }

    public Bitmap getEyelineBitmap() { return bitmap(1); }
    public Bitmap getEyelashBitmap() { return bitmap(2); }
    public Bitmap getEyelidBitmap() { return bitmap(3); }
    public Bitmap getEyeshadowBitmap() { return bitmap(4); }
    public Bitmap getEyeballBitmap() { return bitmap(5); }

    @Override
    protected int[] order() {
        // Eyeshadow and eyelid are drawn first, then the eyeball, so eyeliner and eyelash end up
        // on top.
        return new int[] { 4, 3, 5, 1, 2 };
    }

    @Override
    protected int sides(int opt) {
        return 2;
    }

    @Override
    protected float[] place(int opt, int side) {
        if (opt < 5) {
            float[] f = FIT[opt - 1];
            // For side 0, points 36 to 39 run from outer to inner. For side 1, points 42 to 45 run
            // from inner to outer, so feature swaps the extensions.
            return feature(side, 36, 39, 42, 45, f[0], f[1], f[2]);
        }
        int i = side == 0 ? 36 : 42;
        float x = 0, y = 0;
        // The eye centre is the average of the eye's six points.
        for (int k = i; k < i + 6; k++) { x += p[2 * k] / 6; y += p[2 * k + 1] / 6; }
        // The eye width is the distance from point i to point i+3. The eyeball spans 44% of that
        // width.
        float w = (float)Math.hypot(p[2 * i + 6] - p[2 * i], p[2 * i + 7] - p[2 * i + 1]);
        return across(x, y, 0.22f * w, 0.5f);
    }

    @Override
    protected Path clip(int opt, int side) {
        // Only the eyeball is clipped. The closed polygon through the six eye points keeps it
        // inside the lids.
        return opt == 5 ? polygon(side == 0 ? 36 : 42, side == 0 ? 41 : 47) : null;
    }
}
