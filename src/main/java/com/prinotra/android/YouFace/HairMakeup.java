/*
 * Hair part of mode 4. Option 1 places a hair bitmap over the top of the face box. Option 2 holds
 * a colour whose filter tints option 1, and its strength turns the hue.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/** Hair style (4,1) over the head from the face box; hair colour (4,2) tints it, its slider shifting the hue. */
public class HairMakeup extends MakeupPart {
    public HairMakeup() {
        // The hair colour strength starts at 0, so a chosen colour is used without any hue turn.
        super(4, 100, 0);
    }

    public Bitmap getHairBitmap() {
        return bitmap(1);
    }

    @Override
    public int[] colors(int opt) {
        return opt == 2 ? Helpers.hairColors : null;
    }

    @Override
    protected int target(int opt) {
        return 1;
    }

    @Override
    protected float[] place(int opt, int side) {
        // p[137] is the top of the face box. The item's anchor row, 30% down its height, lands 8%
        // of the face height below that top.
        return opt == 1 ? across(cx, p[137] + 0.08f * fh, 0.72f * fw, 0.3f) : null;
    }

    @Override
    protected ColorFilter filter(int opt) {
        MakeupLayer c = layers[1];
        if (!c.hasColor()) return null;
        float[] hsv = new float[3];
        Color.colorToHSV(c.color, hsv);
        // Each strength point turns the hue 3.6 degrees, so 100 makes a full turn back to the
        // start. For example, 50 moves red (0) to cyan (180).
        hsv[0] = (hsv[0] + 3.6f * c.strength) % 360;
        // A fixed alpha of 170 lets the hair's own shading show through the tint.
        return new PorterDuffColorFilter(Color.HSVToColor(170, hsv), PorterDuff.Mode.SRC_ATOP);
    }
}
