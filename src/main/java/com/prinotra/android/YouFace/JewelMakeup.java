/*
 * Jewellery part of mode 5. Options 1 to 4 are bitmaps placed from the landmarks. Option 5 is
 * stretched over the whole photo and does not use landmarks at all.
 */
package com.prinotra.android.YouFace;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Earrings (5,1) at the ear lobes, hairband (5,2) over the forehead, necklet (5,3) under the chin,
 * glasses (5,4) along the eye line and the magazine cover (5,5) over the whole photo.
 */
public class JewelMakeup extends MakeupPart {
    public JewelMakeup() {
        super(5, 100, 100, 100, 100, 100);
    }

    @Override
    protected int sides(int opt) {
        // Earrings are drawn at both ear lobes. Every other option is drawn once.
        return opt == 1 ? 2 : 1;
    }

    @Override
    protected float[] place(int opt, int side) {
        switch (opt) {
        case 1:
            // The lobe point is pushed outwards along the eye line by 3% of the face width: left
            // for point 2, right for point 14.
            float s = side == 0 ? -0.03f * fw : 0.03f * fw;
            int i = side == 0 ? 2 : 14;
            // An anchor row of 0 hangs the earring from its top edge.
            return across(p[2 * i] + ux * s, p[2 * i + 1] + uy * s, 0.06f * fw, 0);
        case 2: return across(cx, p[137] + 0.05f * fh, 0.55f * fw, 0.5f);
        // p[16] and p[17] are the x and y of point 8. The necklet hangs by its top edge a little
        // below it.
        case 3: return across(p[16], p[17] + 0.05f * fh, 0.4f * fw, 0);
        case 4: return pair(36, 45, 0.2f, 0.2f, 0, 0.5f);
        // Option 5 has no place, so it shows no Fine tune point.
        default: return null;
        }
    }

    @Override
    protected void drawLayer(Canvas c, int opt, int side, MakeupLayer l, int w, int h) {
        if (opt != 5) {
            super.drawLayer(c, opt, side, l, w, h);
        } else if (l.bitmap != null) {
            Matrix m = new Matrix();
            // FILL stretches the cover to the photo size without keeping its aspect ratio. The
            // strength still sets its alpha through paint.
            m.setRectToRect(new RectF(0, 0, l.bitmap.getWidth(), l.bitmap.getHeight()), new RectF(0, 0, w, h),
                    Matrix.ScaleToFit.FILL);
            c.drawBitmap(l.bitmap, m, paint(l));
        }
    }
}
