/*
 * Keeps a crop rectangle in view coordinates and turns touches into edits of it. touchDown picks
 * the edges the finger holds, or a move, by its distance to each edge. touchMove rebuilds the
 * rectangle from the one saved at touchDown plus the finger's travel. fitRatio and keepInside hold
 * the rectangle to the locked ratio and inside the bounds. draw paints the dimmed surroundings,
 * the border, the edge handles and the label. updateMatrix carries the frame along when the photo
 * under it is zoomed or moved.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Crop rectangle in view coordinates, kept inside its bounds. Its edges and corners are dragged
 * (keeping the ratio when locked), a touch inside moves it.
 */
public class CropFrame {
    /**
     * These are bit flags. A corner drag holds two of them, for example LEFT | TOP = 3. MOVE is
     * only ever used alone.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    /**
     * startRect is the frame as it was at touchDown. Every move is computed from it, so rounding
     * errors do not build up over many events.
     */
    private RectF cropRect = new RectF(), bounds = new RectF(), startRect = new RectF();
    private boolean boundsOn, enabled, moveOnly, dimOutside = true, showBorder = true, showLabel = true, locked;
    private float minSize = 60, ratio = 1, downX, downY;
    /**
     * A drag of 0 means the touch hit nothing, and moves are then ignored.
     */
    private int drag = 0;
    private String label = null;
    private Bitmap hHandle, wHandle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** minSize in px (0: default), moveOnly: no resizing, dimOutside: darken the photo around the frame. */
    public void setup(int minSize, boolean moveOnly, boolean dimOutside) {
        // Zero or a negative value keeps the current minimum, which is 60 px at first.
        if (minSize > 0) this.minSize = minSize;
        this.moveOnly = moveOnly;
        this.dimOutside = dimOutside;
    }

    public void setOptions(boolean showBorder, boolean showLabel) {
        this.showBorder = showBorder;
        this.showLabel = showLabel;
    }

    /** Handles: heightHandle on the top and bottom edges, widthHandle on the left and right. */
    public void setHandleBitmaps(Bitmap heightHandle, Bitmap widthHandle) {
        hHandle = heightHandle;
        wHandle = widthHandle;
    }

    public void reset() {
        // reset leaves ratio, minSize, the options and the handle bitmaps as they were.
        cropRect.setEmpty();
        bounds.setEmpty();
        boundsOn = enabled = locked = false;
        drag = 0;
    }

    public void setBounds(float l, float t, float r, float b) {
        bounds.set(l, t, r, b);
    }

    public void enableBounds(boolean on) {
        boundsOn = on;
    }

    public void enable(boolean on) {
        enabled = on;
    }

    public void setCropRect(float l, float t, float r, float b) {
        cropRect.set(l, t, r, b);
        // keepInside does nothing until bounds are enabled and non-empty, so set the bounds first
        // if the new rectangle must be clamped.
        keepInside(cropRect);
    }

    /** fromFrame: the locked ratio becomes the frame's current one (else the last one is kept). */
    public void setRatioMode(boolean fromFrame, boolean locked) {
        this.locked = locked;
        // The ratio is width over height, so 300 x 200 gives 1.5. A frame with no height keeps the
        // old ratio.
        if (fromFrame && cropRect.height() > 0) ratio = cropRect.width() / cropRect.height();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RectF getCropRect() {
        // Returns a copy, so callers cannot change the frame through it.
        return new RectF(cropRect);
    }

    public void draw(Canvas canvas) {
        if (!enabled || cropRect.isEmpty()) return;
        RectF r = cropRect;
        paint.setStyle(Paint.Style.FILL);
        if (dimOutside) {
            // The four rectangles cover the areas above, below, left and right of the frame
            // without overlapping, so the dimming is even.
            float w = canvas.getWidth(), h = canvas.getHeight();
            paint.setColor(0x99000000);
            canvas.drawRect(0, 0, w, r.top, paint);
            canvas.drawRect(0, r.bottom, w, h, paint);
            canvas.drawRect(0, r.top, r.left, r.bottom, paint);
            canvas.drawRect(r.right, r.top, w, r.bottom, paint);
        }
        paint.setColor(Color.WHITE);
        if (showBorder) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // Height handles sit at the middle of the top and bottom edges. Width handles sit at the
        // middle of the left and right edges.
        drawHandle(canvas, hHandle, r.centerX(), r.top);
        drawHandle(canvas, hHandle, r.centerX(), r.bottom);
        drawHandle(canvas, wHandle, r.left, r.centerY());
        drawHandle(canvas, wHandle, r.right, r.centerY());
        if (showLabel && label != null) {
            paint.setTextSize(26);
            paint.setTextAlign(Paint.Align.CENTER);
            // The +9 lowers the baseline by about a third of the 26 px text size, so the label
            // sits near the vertical centre.
            canvas.drawText(label, r.centerX(), r.centerY() + 9, paint);
        }
    }

    private void drawHandle(Canvas canvas, Bitmap b, float x, float y) {
        if (b != null) canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight() / 2f, null);
    }

    public void touchDown(float x, float y) {
        drag = 0;
        if (!enabled || cropRect.isEmpty()) return;
        RectF r = cropRect;
        // The grab zone reaches 40 px to either side of an edge, or half the height handle's
        // height if that is larger.
        float tol = 40;
        if (hHandle != null) tol = Math.max(tol, hHandle.getHeight() / 2f);
        if (!moveOnly) {
            boolean inY = y > r.top - tol && y < r.bottom + tol, inX = x > r.left - tol && x < r.right + tol;
            float dl = Math.abs(x - r.left), dr = Math.abs(x - r.right), dt = Math.abs(y - r.top), db = Math.abs(y - r.bottom);
            // When a touch is within tol of both side edges, the nearer edge wins and a tie goes
            // to LEFT. For example, with the frame at x 100..300, a touch at x = 110 gives dl = 10
            // and selects LEFT. A corner sets one horizontal and one vertical flag.
            if (inY && Math.min(dl, dr) < tol) drag |= dl <= dr ? LEFT : RIGHT;
            if (inX && Math.min(dt, db) < tol) drag |= dt <= db ? TOP : BOTTOM;
        }
        // A touch inside the frame but away from every edge moves the whole frame. With moveOnly
        // set, this is the only possible drag.
        if (drag == 0 && r.contains(x, y)) drag = MOVE;
        startRect.set(r);
        downX = x;
        downY = y;
    }

    public void touchMove(float x, float y) {
        if (drag == 0) return;
        float dx = x - downX, dy = y - downY;
        RectF r = new RectF(startRect);
        if (drag == MOVE) {
            r.offset(dx, dy);
        } else {
            // Each edge stops minSize short of the opposite edge. With minSize 60 and the right
            // edge at 300, the left edge cannot pass 240.
            if ((drag & LEFT) != 0) r.left = Math.min(r.left + dx, r.right - minSize);
            if ((drag & RIGHT) != 0) r.right = Math.max(r.right + dx, r.left + minSize);
            if ((drag & TOP) != 0) r.top = Math.min(r.top + dy, r.bottom - minSize);
            if ((drag & BOTTOM) != 0) r.bottom = Math.max(r.bottom + dy, r.top + minSize);
            // With a locked ratio, the bounds are applied inside fitRatio. Otherwise the rectangle
            // is just cut to the bounds.
            if (locked) fitRatio(r);
            else if (boundsOn) r.intersect(bounds);
        }
        // After a move, keepInside shifts the whole frame back inside, so the frame slides along
        // the border instead of shrinking.
        keepInside(r);
        cropRect.set(r);
    }

    public void touchUp() {
        drag = 0;
    }

    /** Gives r the locked ratio, anchored at the sides (or centre) that are not dragged, within bounds. */
    private void fitRatio(RectF r) {
        // h means a left or right edge is held. v means a top or bottom edge is held.
        boolean h = (drag & (LEFT | RIGHT)) != 0, v = (drag & (TOP | BOTTOM)) != 0;
        float w = r.width();
        // The dragged width is kept unless only a vertical edge moves, or the height asks for
        // more. With ratio 1.5, a corner drag to 200 x 180 gives w = 270.
        if (v && (!h || r.height() * ratio > w)) w = r.height() * ratio;
        // Without bounds, the limits are so far away that only minSize matters.
        RectF b = boundsOn ? bounds : new RectF(-1e9f, -1e9f, 1e9f, 1e9f);
        // The anchor is the edge opposite the dragged one, or the centre on an axis where no edge
        // is dragged, so the frame grows away from it.
        float ax = (drag & LEFT) != 0 ? startRect.right : (drag & RIGHT) != 0 ? startRect.left : startRect.centerX();
        float ay = (drag & TOP) != 0 ? startRect.bottom : (drag & BOTTOM) != 0 ? startRect.top : startRect.centerY();
        // On an axis where no edge is dragged, the frame grows both ways from the centre, so it
        // may use twice the nearer distance to the bounds.
        float maxW = (drag & LEFT) != 0 ? ax - b.left : (drag & RIGHT) != 0 ? b.right - ax : 2 * Math.min(ax - b.left, b.right - ax);
        float maxH = (drag & TOP) != 0 ? ay - b.top : (drag & BOTTOM) != 0 ? b.bottom - ay : 2 * Math.min(ay - b.top, b.bottom - ay);
        // The width is capped by the room on both axes, then raised to meet minSize on both axes.
        // When the bounds are too small, minSize wins.
        w = Math.max(Math.min(w, Math.min(maxW, maxH * ratio)), Math.max(minSize, minSize * ratio));
        // For example, w = 270 at ratio 1.5 gives a height of 180.
        float hh = w / ratio;
        r.left = (drag & LEFT) != 0 ? ax - w : (drag & RIGHT) != 0 ? ax : ax - w / 2;
        r.top = (drag & TOP) != 0 ? ay - hh : (drag & BOTTOM) != 0 ? ay : ay - hh / 2;
        r.right = r.left + w;
        r.bottom = r.top + hh;
    }

    /** Shifts r inside the bounds, and trims it where it is larger. */
    private void keepInside(RectF r) {
        if (!boundsOn || bounds.isEmpty()) return;
        // One shift per axis brings the out-of-bounds edge back in. If r is larger than the
        // bounds, intersect then trims the far side.
        r.offset(r.left < bounds.left ? bounds.left - r.left : r.right > bounds.right ? bounds.right - r.right : 0,
                r.top < bounds.top ? bounds.top - r.top : r.bottom > bounds.bottom ? bounds.bottom - r.bottom : 0);
        r.intersect(bounds);
    }

    /** Moves the frame and its bounds with the photo: through inverse(oldMatrix), then newMatrix. */
    public void updateMatrix(Matrix oldMatrix, Matrix newMatrix) {
        Matrix inv = new Matrix();
        // A missing or non-invertible old matrix leaves the frame where it is.
        if (oldMatrix == null || !oldMatrix.invert(inv)) return;
        // inv now maps old view coordinates to photo coordinates, then on to new view coordinates.
        inv.postConcat(newMatrix);
        inv.mapRect(cropRect);
        inv.mapRect(bounds);
        // startRect follows the frame, so a drag in progress continues from the moved frame.
        startRect.set(cropRect);
    }
}
