/*
 * Holds one tool's state and draws an item bitmap onto two anchor points. A colour tool is
 * recognised by its negative default index. copy and set take and restore snapshots, and they
 * share the bitmap object rather than copying it.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * The state of one makeup tool: its bar item (index, asset file and bitmap, or a colour), its
 * strength 0..100 and the Fine tune offsets (dx, dy per side) in photo coordinates.
 */
public class MakeupLayer {
    public int index, color, strength;
    public String file;
    public Bitmap bitmap;
    /**
     * The offsets are dx, dy for side 0, then dx, dy for side 1.
     */
    public final float[] offset = new float[4];
    private final int defStrength, defIndex;

    /** defIndex: 0 for item tools (none), -1 for colour tools (no colour). */
    public MakeupLayer(int strength, int defIndex) {
        this.defStrength = strength;
        this.defIndex = defIndex;
        reset();
    }

    public void reset() {
        index = defIndex;
        strength = defStrength;
        // After reset, a colour tool has no colour again, because its index returns to -1.
        color = 0;
        file = null;
        bitmap = null;
        for (int i = 0; i < 4; i++) offset[i] = 0;
    }

    public void set(MakeupLayer o) {
        index = o.index;
        color = o.color;
        strength = o.strength;
        file = o.file;
        // The bitmap is shared, not copied, so a snapshot copies no pixels.
        bitmap = o.bitmap;
        System.arraycopy(o.offset, 0, offset, 0, 4);
    }

    public MakeupLayer copy() {
        MakeupLayer l = new MakeupLayer(defStrength, defIndex);
        l.set(this);
        return l;
    }

    /** A colour tool with a colour chosen. */
    public boolean hasColor() {
        // An item tool never has a colour, whatever its index. On a colour tool, an index of -1
        // means no colour is chosen.
        return defIndex < 0 && index >= 0;
    }

    /**
     * Draws bmp so that its points (0, h*v) and (w, h*v) land on (a[0], a[1]) and (a[2], a[3]),
     * where v = a[4]; mirrored left to right when asked.
     */
    public static void drawItem(Canvas canvas, Bitmap bmp, float[] a, boolean mirror, Paint paint) {
        float w = bmp.getWidth(), y = bmp.getHeight() * a[4];
        Matrix m = new Matrix();
        // Two point pairs fix translation, rotation and uniform scale. The bitmap's width becomes
        // the anchor distance, so a 200 px item on anchors 100 px apart is drawn at half size.
        m.setPolyToPoly(new float[] { 0, y, w, y }, 0, a, 0, 2);
        // The flip is about the bitmap's vertical centre line, applied before the mapping, so the
        // mirrored item still spans the same anchors.
        if (mirror) m.preScale(-1, 1, w / 2, 0);
        canvas.drawBitmap(bmp, m, paint);
    }
}
