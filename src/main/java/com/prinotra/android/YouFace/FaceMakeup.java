/*
 * Face part of mode 3. Option 1 is a lipstick colour painted straight onto the lip ring. Option 3
 * is a blusher bitmap on each cheek. Option 2 has no layer.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Lipstick (3,1): a colour blended into the lips (48-59 outside 60-67); blusher (3,3) on each
 * cheek. Teeth whitening (3,2) is a pixel tool.
 */
public class FaceMakeup extends MakeupPart {
    public FaceMakeup() {
        // Option 2 gets -1, so it has no layer here.
        super(3, 60, -1, 70);
    }

    public Bitmap getBlusherBitmap() {
        return bitmap(3);
    }

    /** The lipstick colour; white (no tint) without lipstick. */
    public int getLipColor() {
        return layers[0].hasColor() ? layers[0].color : Color.WHITE;
    }

    @Override
    public int[] colors(int opt) {
        return opt == 1 ? Helpers.lipColors : null;
    }

    @Override
    protected int sides(int opt) {
        // Blusher is drawn on both cheeks. Lipstick is drawn once.
        return opt == 3 ? 2 : 1;
    }

    @Override
    protected float[] place(int opt, int side) {
        // For lipstick, place only serves as the Fine tune point: the midpoint of mouth corners 48
        // and 54.
        if (opt == 1) return pair(48, 54, 0, 0, 0, 0.5f);
        // Each cheek sits at the midpoint of a jaw point and a nose point: 2 and 31 on side 0, 14
        // and 35 on side 1.
        return side == 0 ? across(mx(2, 31), my(2, 31), 0.17f * fw, 0.5f) : across(mx(14, 35), my(14, 35), 0.17f * fw, 0.5f);
    }

    @Override
    protected void drawLayer(Canvas c, int opt, int side, MakeupLayer l, int w, int h) {
        if (opt != 1) {
            super.drawLayer(c, opt, side, l, w, h);
        } else if (l.hasColor()) {
            Path lips = polygon(48, 59);
            lips.addPath(polygon(60, 67));
            // EVEN_ODD leaves the inner mouth (60-67) unpainted inside the outer lip outline.
            lips.setFillType(Path.FillType.EVEN_ODD);
            // Only side 0's offset is used, because lipstick has a single side.
            lips.offset(l.offset[0], l.offset[1]);
            Paint paint = paint(l);
            paint.setColor(l.color);
            // setColor also sets the alpha, so the strength has to be applied after it. A strength
            // of 60 gives alpha 153.
            paint.setAlpha(l.strength * 255 / 100);
            c.drawPath(lips, paint);
        }
    }
}
