/*
 * A photo crop view that draws a movable crop frame over the photo and applies a tone filter built
 * from contrast, brightness, saturation and hue. Single-finger touches go to the crop frame, and
 * two-finger touches pan and scale the photo matrix. Whenever the photo matrix changes,
 * applyMatrix hands the old and new matrices to the frame so it can follow the photo. getCropRect
 * maps the frame back into bitmap pixels for the caller that does the actual cropping.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.libapi.AppUtil;

public class MCropView extends MakeupViewEvents {
    /**
     * Static handle to the most recently constructed view; each constructor call overwrites it.
     */
    public static MCropView instance = null;
    public Context context = null;

    /**
     * Ratio mode: 0 keeps the photo's own aspect, 1 is free, 2 is 1:1, 3 is 3:4, 4 is 4:6. It
     * starts free and is reapplied by initCrop.
     */
    private int cropMode = 1;
    private CropFrame cropFrame = new CropFrame();

    /**
     * Reused buffer that getPhotoRect fills and returns, so every caller gets this same object and
     * sees it change on the next call.
     */
    private RectF photoRect = new RectF();

    /**
     * Neutral defaults: contrast 0, brightness 0, saturation 1 and hue 0 each yield an identity
     * step in getToneColor.
     */
    public float contrast = 0;
    public float brightness = 0;
    public float saturation = 1.0f;
    public float hue = 0;

    private float[] rectValues = new float[4];
    /**
     * Snapshot of the photo matrix at the last applyMatrix call, used as the "before" matrix for
     * the crop frame.
     */
    private Matrix lastMatrix = null;

    public int etMode = MODE_OF_FOCUS;
    private static final int MODE_OF_FOCUS = 0;

    private Paint textPaint, strokePaint, bitmapPaint;

    public MCropView(Context context) {
        super(context);

        etMode = MODE_OF_FOCUS;
        this.context = context;
        instance = this;

        // Any failure while loading handle images or building paints is only printed, so the view
        // can end up without its handle bitmaps.
        try {
            cropFrame.setup(0, false, true);
            cropFrame.setOptions(true, true);
            cropFrame.setHandleBitmaps(
                    BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_crop_height),
                    BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_crop_width)
            );

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            strokePaint = new Paint();
            strokePaint.setStrokeWidth(5);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(Color.WHITE);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(26f);

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void initCrop() {
        super.initCrop();

        try {
            // Copied rather than referenced, so that a later applyMatrix compares against the
            // matrix as it is now.
            lastMatrix = new Matrix(getPhotoMatrix());
            RectF photoRect = getPhotoRect();

            // The frame is reset and then bounded to the photo's on-screen rect, so it cannot be
            // dragged off the image.
            cropFrame.reset();
            cropFrame.setBounds(photoRect.left, photoRect.top, photoRect.right, photoRect.bottom);
            cropFrame.enableBounds(true);
            cropFrame.enable(true);

            // The starting frame is inset by one sixth of the photo on each side. For example, a
            // 600x900 photo at the origin gives a frame from (100,150) to (500,750).
            float left = photoRect.left + (photoRect.width() / 6);
            float right = photoRect.right - (photoRect.width() / 6);
            float top = photoRect.top + (photoRect.height() / 6);
            float bottom = photoRect.bottom - (photoRect.height() / 6);
            cropFrame.setCropRect(left, top, right, bottom);
            cropFrame.setRatioMode(true, false);

            // Re-applies the current ratio mode so the starting frame already matches the
            // highlighted ratio.
            setCropMode(cropMode);
            invalidate();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.setPhoto(bitmap, true);
    }

    public void setCropMode(int crop) {
        try {
            cropMode = crop;
            // Mode 0 insets the frame so that it keeps the photo's own aspect. insetY is scaled
            // from insetX by height/width, so a 600x900 photo gets insets of 100 and 150 and a
            // 400x600 frame, which is still 2:3.
            if (cropMode == 0) {
                RectF photoRect = getPhotoRect();
                float insetX = photoRect.width() / 6;

                float insetY = (insetX * photoRect.height()) / photoRect.width();
                cropFrame.setCropRect(
                        photoRect.left + insetX,
                        photoRect.top + insetY,
                        photoRect.right - insetX,
                        photoRect.bottom - insetY
                );

                cropFrame.setRatioMode(true, true);
                cropFrame.setLabel("Original");

            } else if (cropMode == 2) {
                // Mode 2 makes a square from the frame's top-left corner, using the shorter side.
                // A 400x600 frame becomes 400x400.
                RectF cropRect = cropFrame.getCropRect();
                float size = Math.min(cropRect.width(), cropRect.height());
                cropFrame.setCropRect(cropRect.left, cropRect.top, cropRect.left + size, cropRect.top + size);

                cropFrame.setRatioMode(true, true);
                cropFrame.setLabel("1:1");

            } else if (cropMode == 3) {
                // The return value is not used here; the sizing below works only from the current
                // frame.
                getPhotoRect();

                RectF cropRect = cropFrame.getCropRect();
                float width, height;
                // Mode 3 first tries the full height with width = 3/4 of it. If that is too wide,
                // it keeps the width and derives height = 4/3 of it. A 400x600 frame gives width
                // 450 > 400, so the result is 400 by about 533.
                height = cropRect.height();
                width = height * 3.0f / 4.0f;

                if (width > cropRect.width()) {
                    width = cropRect.width();
                    height = width * 4.0f / 3.0f;
                }
                cropFrame.setCropRect(cropRect.left, cropRect.top, cropRect.left + width, cropRect.top + height);

                cropFrame.setRatioMode(true, true);
                cropFrame.setLabel("3:4");

            } else if (cropMode == 4) {
                getPhotoRect();

                RectF cropRect = cropFrame.getCropRect();
                float width, height;
                height = cropRect.height();
                // Same fitting as mode 3, with width = 2/3 of the height. A 400x600 frame gives
                // exactly 400 wide, so it keeps 400x600 unchanged.
                width = height * 2.0f / 3.0f;

                if (width > cropRect.width()) {
                    width = cropRect.width();
                    height = width * 3.0f / 2.0f;
                }
                cropFrame.setCropRect(cropRect.left, cropRect.top, cropRect.left + width, cropRect.top + height);

                cropFrame.setRatioMode(true, true);
                cropFrame.setLabel("4:6");

            } else if (cropMode == 1) {
                // Free mode changes only the ratio setting and the label; the frame's current size
                // is kept.
                cropFrame.setRatioMode(true, false);
                cropFrame.setLabel("Free X:Y");
            }

            invalidate();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEtMode(int mode) {
        etMode = mode;
    }

    public int getEtMode() {
        return etMode;
    }

    public int getZoomVal() {
        // Zoom percent is the product of the base scale and the image-matrix scale, times 100. For
        // example, 0.5 × 2 × 100 gives 100.
        float val = getScale(baseScale) * getScale(imageMatrix) * 100.0f;
        return Math.round(val);
    }

    public void setZoomVal(int val) {
        try {
            // The factor needed to move from the current zoom to val. Going from 100 to 150 gives
            // 1.5, which is then applied about the view centre after recentring.
            float scale = val / (getScale(baseScale) * getScale(imageMatrix) * 100.0f);
            this.center(true, true);
            float px = getWidth() / 2.0f;
            float py = getHeight() / 2.0f;
            imageMatrix.postScale(scale, scale, px, py);
            setImageMatrix(getPhotoMatrix());
            // Applying the matrix keeps the crop frame in step with the new zoom.
            applyMatrix();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public Rect getCropRect() {
        RectF cropRect = cropFrame.getCropRect();

        // The frame lives in screen coordinates, so the inverse photo matrix maps it into bitmap
        // pixels. With scale 0.5 and offset (20,40), screen (120,140)-(320,340) becomes
        // (200,200)-(600,600). The int casts truncate.
        Matrix inv = new Matrix();
        getPhotoMatrix().invert(inv);
        inv.mapRect(cropRect);

        return new Rect((int)cropRect.left, (int)cropRect.top, (int)cropRect.right, (int)cropRect.bottom);
    }

    public RectF getPhotoRect() {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        Matrix matrix = getPhotoMatrix();

        // Maps the bitmap's full pixel rect through the photo matrix, giving where the photo sits
        // on screen.
        photoRect.set(0, 0, width, height);
        matrix.mapRect(photoRect);

        return photoRect;
    }

    public Rect getBoundsRect() {
        Matrix matrix = getPhotoMatrix();

        // Same mapping as getPhotoRect, but into a fresh rect truncated to ints, so the shared
        // photoRect buffer is left untouched.
        RectF rect = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        matrix.mapRect(rect);

        return new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
    }

    public void applyMatrix() {
        Matrix newMatrix = getPhotoMatrix();
        // The frame receives both the previous and the current matrix, so it can move and scale
        // with the photo.
        cropFrame.updateMatrix(lastMatrix, newMatrix);

        lastMatrix = new Matrix(newMatrix);

        if (listener != null)
            listener.onMatrixChanged();
        invalidate();
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        this.updateColorFilter();
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        this.updateColorFilter();
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        this.updateColorFilter();
    }

    public void setHueColor(float hue) {
        this.hue = hue;
        this.updateColorFilter();
    }

    public ColorMatrix hueRotation(float degrees){
        ColorMatrix hueMatrix = new ColorMatrix();
        // Degrees are clamped to [-180, 180] and converted to radians. At exactly 0 the identity
        // matrix is returned.
        degrees = clamp(degrees, 180f) / 180f * (float) Math.PI;

        if (degrees != 0) {
            float cosVal = (float)Math.cos(degrees);
            float sinVal = (float)Math.sin(degrees);
            // Luminance weights for the hue rotation. With cos 1 and sin 0, each row reduces to
            // the identity, so a zero angle would leave colours unchanged even without the early
            // check.
            final float lumR = 0.213f;
            final float lumG = 0.715f;
            final float lumB = 0.072f;
            float[] mat = new float[] {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR),lumG + cosVal * (-lumG) + sinVal * (-lumG),lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f),lumG + cosVal * (1 - lumG) + sinVal * (0.140f),lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),lumG + cosVal * (-lumG) + sinVal * (lumG),lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                    0f, 0f, 0f, 1f, 0f,
                    0f, 0f, 0f, 0f, 1f };

            hueMatrix.postConcat(new ColorMatrix(mat));
        }
        return hueMatrix;
    }

    private float clamp(float value, float limit){
        if (value < -limit) {
            value = -limit;
        }
        if (value > limit) {
            value = limit;
        }
        return value;
    }

    public ColorMatrix getToneColor() {
        ColorMatrix result = new ColorMatrix();

        // Contrast scales each channel about mid-grey. For contrast 50, scale is 1.5 and translate
        // is -63.75, so a value of 127.5 maps to 191.25 - 63.75 = 127.5 and stays fixed, while
        // other values spread away from it.
        float scale = 1.f + contrast / 100.f;
        float translate = (-.5f * scale + .5f) * 255.f;
        result.set(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0
        });

        // Brightness is added directly to each channel value, in the same 0–255 units as
        // translate.
        float shift = brightness;
        ColorMatrix brightnessMatrix = new ColorMatrix();
        brightnessMatrix.set(new float[]{
                1, 0, 0, 0, shift,
                0, 1, 0, 0, shift,
                0, 0, 1, 0, shift,
                0, 0, 0, 1, 0
        });
        // Each postConcat applies its matrix after the previous ones. The order is therefore
        // contrast, then brightness, then saturation, then hue.
        result.postConcat(brightnessMatrix);

        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(saturation);
        result.postConcat(sat);

        ColorMatrix hueMatrix = hueRotation(hue);
        result.postConcat(hueMatrix);

        return result;
    }

    public void updateColorFilter() {
        // The filter is rebuilt from all four fields on every setter call, so changing one keeps
        // the other three in effect.
        clearColorFilter();
        ColorMatrix colorMatrix = getToneColor();
        setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            cropFrame.draw(canvas);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    //region ### 2-Fingers & Gestures
    private Matrix savedMatrix = new Matrix();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Gesture state: DRAG is entered on the first finger, and ZOOM only on a second finger whose
     * spread passes the threshold.
     */
    private int touchMode = NONE;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float oldDistance = 1f;
    private float oldRotation = 0;

    public void handleTouch(MotionEvent event) {

        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    float touchX = event.getX();
                    float touchY = event.getY();
                    // The saved matrix and start point are the baseline that zoom moves are
                    // measured from.
                    savedMatrix.set(imageMatrix);
                    startPoint.set(event.getX(), event.getY());
                    // A single finger goes to the crop frame, not the photo, so one-finger drags
                    // move or resize the frame.
                    cropFrame.touchDown(event.getX(), event.getY());
                    touchMode = DRAG;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDistance = AppUtil.spacing(event);
                    // A second finger switches to ZOOM only when AppUtil.spacing exceeds 10;
                    // otherwise the mode stays DRAG.
                    if (oldDistance > 10f) {
                        savedMatrix.set(imageMatrix);
                        startPoint.set(event.getX(0), event.getY(0));
                        setMidPoint(midPoint, event);
                        touchMode = ZOOM;
                    }
                    oldRotation = AppUtil.rotation(event);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // When the scale has dropped to 1 or below on release, the photo is recentred,
                    // and applyMatrix lets the frame follow.
                    if (getScale() <= 1) {
                        this.center(true, true);
                        applyMatrix();
                    }

                    cropFrame.touchUp();
                    touchMode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == DRAG) {
                        cropFrame.touchMove(event.getX(), event.getY());

                    } else if (touchMode==ZOOM) {
                        float newDistance = AppUtil.spacing(event);

                        if (newDistance > 10f) {
                            float scale = newDistance / oldDistance;

                            // Each move restarts from the saved matrix and applies the total
                            // translation and scale since the gesture began, so steps don't
                            // compound. A spacing change from 100 to 150 gives scale 1.5 about the
                            // midpoint.
                            imageMatrix.set(savedMatrix);
                            float dx = event.getX(0) - startPoint.x;
                            float dy = event.getY(0) - startPoint.y;
                            imageMatrix.postTranslate(dx, dy);
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                            setImageMatrix(getPhotoMatrix());
                            applyMatrix();
                        }
                    }
                    break;
            }

            invalidate();
            // The parent is also invalidated so that the surrounding layout redraws.
            if (getParent() != null)
                ((ViewGroup)getParent()).invalidate();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void setMidPoint(PointF point, MotionEvent event) {
        // Average of the first two pointers, used as the pivot for pinch scaling.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    //endregion

}
