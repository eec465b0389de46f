/*
 * Eyebrow part of mode 1. Option 1 places the brow bitmap along each brow, and the right brow is
 * mirrored. Option 2 only holds a colour, which tints option 1 through a colour filter.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/** Eyebrow (1,1) over points 17-21 and, mirrored, 22-26; eyebrow colour (1,2) tints it. */
public class BrowMakeup extends MakeupPart {
    public BrowMakeup() {
        // Option 3 gets no layer (-1). Option 2 becomes a colour layer because colors(2) returns a
        // table.
        super(1, 80, 60, -1);
    }

    public Bitmap getEyebrowBitmap() {
        return bitmap(1);
    }

    @Override
    public int[] colors(int opt) {
        return opt == 2 ? Helpers.eyebrowColors : null;
    }

    @Override
    protected int target(int opt) {
        // The colour option's Fine tune points move the brow layer itself, because the colour has
        // no place of its own.
        return 1;
    }

    @Override
    protected int sides(int opt) {
        return 2;
    }

    @Override
    protected float[] place(int opt, int side) {
        return opt == 1 ? feature(side, 17, 21, 22, 26, 0.1f, 0.1f, 0) : null;
    }

    @Override
    protected ColorFilter filter(int opt) {
        MakeupLayer c = layers[1];
        if (!c.hasColor()) return null;
        // The colour strength 0..100 becomes the tint's alpha 0..255, so 60 gives 153. SRC_ATOP
        // keeps the brow's own shape and alpha.
        return new PorterDuffColorFilter(Color.argb(c.strength * 255 / 100, Color.red(c.color), Color.green(c.color),
                Color.blue(c.color)), PorterDuff.Mode.SRC_ATOP);
    }
}
