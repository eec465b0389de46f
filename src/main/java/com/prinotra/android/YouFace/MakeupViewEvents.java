/*
 * Shows a photo in a matrix-driven ImageView and keeps two transforms apart: a fit worked out from
 * the bitmap and view sizes, and the user's zoom and pan applied after it. setPhoto stores the
 * photo and either fits it at once or leaves the fit pending until onLayout gives the view a size.
 * Each fit resets the user transform and ends in initCrop. center maps the photo's bounds through
 * the combined matrix and corrects only the user transform.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView base of the photo views: shows {@link #bitmap} through baseScale (fit to the view)
 * followed by imageMatrix (the user's zoom and pan).
 */
public class MakeupViewEvents extends ImageView {
    public Bitmap bitmap = null;
    protected Matrix baseScale = new Matrix();
    protected Matrix imageMatrix = new Matrix();
    protected Listener listener = null;

    private boolean fitPending = false, fitAll = true;

    public interface Listener {
        default void onEditBegin() {}
        default void onEditEnd() {}
        default void onEdited() {}
        default void onMatrixChanged() {}
    }

    public MakeupViewEvents(Context context) {
        super(context);
        // The MATRIX scale type is needed so that setImageMatrix decides placement rather than the
        // ImageView's own scaling.
        setScaleType(ScaleType.MATRIX);
    }

    /** fit: scale the photo to fill the view; otherwise only shrink a photo larger than the view. */
    public void setPhoto(Bitmap bmp, boolean fit) {
        bitmap = bmp;
        fitAll = fit;
        setImageBitmap(bmp);
        fitPending = bmp != null;
        // While the view has no size the fit stays pending, and the layout pass picks it up in
        // onLayout.
        if (getWidth() > 0 && getHeight() > 0) fitPhoto();
        else requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (fitPending && getWidth() > 0 && getHeight() > 0) fitPhoto();
    }

    private void fitPhoto() {
        fitPending = false;
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        // Example: a 2000x1000 photo in a 1000x1000 view gives s = min(0.5, 1) = 0.5, then a
        // vertical offset of (1000 - 500) / 2 = 250.
        float s = Math.min(getWidth() / bw, getHeight() / bh);
        if (!fitAll) s = Math.min(s, 1f);
        baseScale.setScale(s, s);
        baseScale.postTranslate((getWidth() - bw * s) / 2, (getHeight() - bh * s) / 2);
        // The user zoom is dropped, so a new photo or a refit starts unzoomed.
        imageMatrix.reset();
        setImageMatrix(getPhotoMatrix());
        initCrop();
    }

    /** Called once the view has a size after setPhoto. */
    public void initCrop() {
        invalidate();
    }

    public Matrix getPhotoMatrix() {
        Matrix m = new Matrix(baseScale);
        m.postConcat(imageMatrix);
        return m;
    }

    public float getScale(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        // This is the length of the first matrix column, so the scale reads correctly even when
        // the matrix holds a rotation.
        return (float)Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /** The user's zoom. */
    public float getScale() {
        return getScale(imageMatrix);
    }

    /** Centres the photo on each asked axis where it is smaller than the view, else pulls its edges to the view's. */
    public void center(boolean horizontal, boolean vertical) {
        if (bitmap == null) return;
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getPhotoMatrix().mapRect(r);
        float dx = horizontal ? shift(r.left, r.right, getWidth()) : 0;
        float dy = vertical ? shift(r.top, r.bottom, getHeight()) : 0;
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(getPhotoMatrix());
    }

    private static float shift(float a, float b, float size) {
        // Example: a 600-wide photo at left 100 in a 1000 view gives (1000 - 600) / 2 - 100 = 100,
        // which centres it. A wider photo with left 20 gives -20. One that spans past both edges
        // gives 0.
        if (b - a <= size) return (size - (b - a)) / 2 - a;
        if (a > 0) return -a;
        return b < size ? size - b : 0;
    }
}
