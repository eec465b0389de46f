/*
 * Base class of the makeup parts. A subclass gives, per option, its number of sides, its place,
 * and optionally a colour table, a tint filter and a clip. The base draws every layer in order().
 * draw and keyPoints first call frame, which sets p and the eye-line and face-box values that
 * place and its helpers read, so those helpers only work inside one of them. placed adds the
 * user's Fine tune offsets. save, restore and clear snapshot and reset the layers for editor
 * sessions.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A makeup part: the layers of the tools (mode, opt) of one editor mode, placed on the photo from
 * the 68 landmarks (x, y at 2i, 2i+1) and the face box (136..139).
 */
public abstract class MakeupPart {
    /**
     * MakeupView finds a part by this mode number.
     */
    public final int mode;
    /** Layer of opt at opt-1; null for the options this part does not draw (pixel tools). */
    protected final MakeupLayer[] layers;
    /**
     * This is the landmark array passed to the last draw or keyPoints call, not a copy.
     */
    protected float[] p;
    /** The eye line's unit direction, face box size and centre. */
    protected float ux = 1, uy, fw, fh, cx, cy;

    /** One default strength per option; a negative one leaves the option without a layer. */
    protected MakeupPart(int mode, int... strengths) {
        this.mode = mode;
        layers = new MakeupLayer[strengths.length];
        // colors is called while the part is still being constructed, so a subclass's colors must
        // not depend on its own fields.
        for (int i = 0; i < strengths.length; i++)
            if (strengths[i] >= 0) layers[i] = new MakeupLayer(strengths[i], colors(i + 1) != null ? -1 : 0);
    }

    public MakeupLayer layer(int opt) {
        // An option outside 1..layers.length gives null, and that includes -1 for no tool.
        return opt >= 1 && opt <= layers.length ? layers[opt - 1] : null;
    }

    protected Bitmap bitmap(int opt) {
        // opt must have a layer. For an option without one, this would throw.
        return layers[opt - 1].bitmap;
    }

    /** The colour table of a colour tool, else null. */
    public int[] colors(int opt) {
        return null;
    }

    /** The option whose layer a tool moves (a colour tool moves the layer it tints). */
    protected int target(int opt) {
        return opt;
    }

    protected int sides(int opt) {
        return 1;
    }

    /** Anchors {ax, ay, bx, by, v} of an option's item on a side, before the user's offset; null if none. */
    protected abstract float[] place(int opt, int side);

    protected ColorFilter filter(int opt) {
        return null;
    }

    protected Path clip(int opt, int side) {
        return null;
    }

    private void frame(float[] lm) {
        p = lm;
        // Entries 72 and 90 are points 36 and 45, the outer eye corners, and their direction is
        // the eye line. A rise of 3 px over 100 px gives ux ≈ 0.9996 and uy ≈ 0.03.
        float dx = lm[90] - lm[72], dy = lm[91] - lm[73], d = (float)Math.hypot(dx, dy);
        // When the two points coincide, the previous direction is kept, which is (1, 0) at first.
        if (d > 0) { ux = dx / d; uy = dy / d; }
        // The face box is stored as l, t, r, b in entries 136 to 139.
        fw = lm[138] - lm[136];
        fh = lm[139] - lm[137];
        cx = (lm[136] + lm[138]) / 2;
        cy = (lm[137] + lm[139]) / 2;
    }

    /** Draws the layers in photo coordinates; w, h: the photo size. */
    public void draw(Canvas c, float[] lm, int w, int h) {
        frame(lm);
        for (int o : order()) {
            // An option listed by order() but without a layer is skipped.
            MakeupLayer l = layers[o - 1];
            if (l == null) continue;
            // Each side gets its own drawLayer call. Side 1 is drawn mirrored.
            for (int s = 0; s < sides(o); s++) drawLayer(c, o, s, l, w, h);
        }
    }

    /** The options from the bottom layer up. */
    protected int[] order() {
        int[] o = new int[layers.length];
        for (int i = 0; i < o.length; i++) o[i] = i + 1;
        return o;
    }

    protected void drawLayer(Canvas c, int opt, int side, MakeupLayer l, int w, int h) {
        float[] a = placed(opt, side);
        // A missing item or place draws nothing. Colour-only layers are drawn by the part they
        // tint, or by an override.
        if (l.bitmap == null || a == null) return;
        Paint paint = paint(l);
        // A null filter clears any filter on the paint.
        paint.setColorFilter(filter(opt));
        Path clip = clip(opt, side);
        // save and restore keep one layer's clip from reaching the next.
        c.save();
        if (clip != null) c.clipPath(clip);
        MakeupLayer.drawItem(c, l.bitmap, a, side == 1, paint);
        c.restore();
    }

    protected static Paint paint(MakeupLayer l) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Strength 0..100 is scaled to alpha 0..255, so 80 gives 204.
        paint.setAlpha(l.strength * 255 / 100);
        return paint;
    }

    protected float[] placed(int opt, int side) {
        // place has to return a new array each time, because the offsets are added into it.
        float[] a = place(opt, side);
        if (a == null) return null;
        float[] o = layer(opt).offset;
        // Both anchors move by the side's offset, so Fine tune shifts an item without turning or
        // scaling it.
        a[0] += o[side * 2]; a[2] += o[side * 2];
        a[1] += o[side * 2 + 1]; a[3] += o[side * 2 + 1];
        return a;
    }

    /** The Fine tune points of a tool: the centre of each side of its layer (none while unset). */
    public List<float[]> keyPoints(int opt, float[] lm) {
        List<float[]> list = new ArrayList<float[]>();
        // A colour tool shows the points of the layer it tints.
        int t = target(opt);
        MakeupLayer l = layer(t);
        if (l == null || (l.bitmap == null && !l.hasColor())) return list;
        frame(lm);
        for (int s = 0; s < sides(t); s++) {
            float[] a = placed(t, s);
            // Each point is the midpoint of the two anchors, so (100, 50) and (140, 58) give (120,
            // 54).
            if (a != null) list.add(new float[] { (a[0] + a[2]) / 2, (a[1] + a[3]) / 2 });
        }
        return list;
    }

    public void moveKey(int opt, int side, float dx, float dy) {
        // The drag is added to the target layer, the same one whose points keyPoints showed for
        // this opt.
        float[] o = layer(target(opt)).offset;
        o[side * 2] += dx;
        o[side * 2 + 1] += dy;
    }

    public MakeupLayer[] save() {
        MakeupLayer[] s = new MakeupLayer[layers.length];
        // Options without a layer stay null in the snapshot.
        for (int i = 0; i < s.length; i++) if (layers[i] != null) s[i] = layers[i].copy();
        return s;
    }

    public void restore(MakeupLayer[] s) {
        // s must come from save on this same part, so that every layer has a copy to restore from.
        for (int i = 0; i < s.length; i++) if (layers[i] != null) layers[i].set(s[i]);
    }

    public void clear() {
        for (MakeupLayer l : layers) if (l != null) l.reset();
    }

    /**
     * Anchors along the line of points l -> r, extended by el, er of its length at each end and
     * moved up by up of its length.
     */
    protected float[] pair(int l, int r, float el, float er, float up, float v) {
        float x0 = p[2 * l], y0 = p[2 * l + 1], x1 = p[2 * r], y1 = p[2 * r + 1], dx = x1 - x0, dy = y1 - y0;
        // (dy, -dx) is the line turned a quarter turn toward negative y, so with the line running
        // left to right, up moves toward the top of the photo. For example, with points 100 apart
        // and el = 0.15, the first anchor starts 15 before l.
        return new float[] { x0 - dx * el + dy * up, y0 - dy * el - dx * up, x1 + dx * er + dy * up, y1 + dy * er - dx * up, v };
    }

    /** A feature of the left side of the photo (outer0, inner0) or its mirror (inner1, outer1). */
    protected float[] feature(int side, int outer0, int inner0, int inner1, int outer1, float eOut, float eIn, float up) {
        // Side 1 runs from inner to outer, so eOut goes on its far end. Because side 1 is
        // mirrored, the bitmap's left end lands on the outer end on both sides.
        return side == 0 ? pair(outer0, inner0, eOut, eIn, up, 0.5f) : pair(inner1, outer1, eIn, eOut, up, 0.5f);
    }

    /** Anchors centred on (x, y) along the eye line, half apart. */
    protected float[] across(float x, float y, float half, float v) {
        // The anchors sit half a distance on either side of (x, y) along the eye line, so items
        // tilt with the head.
        return new float[] { x - ux * half, y - uy * half, x + ux * half, y + uy * half, v };
    }

    protected float mx(int i, int j) {
        return (p[2 * i] + p[2 * j]) / 2;
    }

    protected float my(int i, int j) {
        return (p[2 * i + 1] + p[2 * j + 1]) / 2;
    }

    /** Closed polygon through points from..to. */
    protected Path polygon(int from, int to) {
        Path path = new Path();
        path.moveTo(p[2 * from], p[2 * from + 1]);
        // Points are joined in index order, from through to inclusive.
        for (int i = from + 1; i <= to; i++) path.lineTo(p[2 * i], p[2 * i + 1]);
        path.close();
        return path;
    }
}
