/*
 * Cosplay part of mode 10 with four item tools, each a single bitmap placed from the landmarks.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;

/** Cosplay eyes mask (10,1) over both eyes, lips (10,2) over the mouth, tattoo (10,3) on the cheek, face art (10,4) over the face. */
public class CosplayMakeup extends MakeupPart {
    public CosplayMakeup() {
        super(10, 100, 100, 80, 80);
    }

    public Bitmap getEyesBitmap() { return bitmap(1); }
    public Bitmap getLipsBitmap() { return bitmap(2); }
    public Bitmap getDrawBitmap() { return bitmap(3); }
    public Bitmap getHalloBitmap() { return bitmap(4); }

    @Override
    protected int[] order() {
        // Face art is drawn at the bottom and lips on top, so the eyes mask and the lips stay
        // visible over the art and the tattoo.
        return new int[] { 4, 3, 1, 2 };
    }

    @Override
    protected float[] place(int opt, int side) {
        switch (opt) {
        case 1: return pair(36, 45, 0.3f, 0.3f, 0.1f, 0.5f);
        case 2: return pair(48, 54, 0.2f, 0.2f, 0, 0.5f);
        // The tattoo is centred between points 2 and 31, with a half width of 12% of the face box
        // width.
        case 3: return across(mx(2, 31), my(2, 31), 0.12f * fw, 0.5f);
        default: return across(cx, cy, 0.55f * fw, 0.5f);
        }
    }
}
