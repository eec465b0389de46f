/*
 * The studio's drawing view. It draws the photo through the photo matrix with each part's layers
 * on top. It keeps the editor session: startEditor snapshots every part, and endEditor keeps or
 * restores them. Tool selection, items, slider values and touches go either to the part that owns
 * the tool or, for pixel tools, to RetouchTools. Landmarks arrive off the UI thread through
 * setFaceLandmarks, and until then no layers or points are drawn. Look files set several parts at
 * once, and flattenLayers draws the layers into the photo bitmap.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.ResMgr;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The makeup engine: the photo through the photo matrix with the parts' layers over it, the
 * studio's editor sessions and tools; the pixel tools are handed to RetouchTools.
 */
public class MakeupView extends MakeupViewEvents {
    /**
     * This bitmap is shown, and flattenLayers also draws into it directly.
     */
    public Bitmap photoBitmap = null;
    /** The photo with its layers, in photo coordinates, for the magnifier. */
    public Bitmap maskBitmap = null;
    /** 68 points (x, y), then the face box l, t, r, b. */
    public float[] landmarks = new float[140];
    private final RetouchTools retouchTools = new RetouchTools(this);
    public BrowMakeup browMakeup = new BrowMakeup();
    public EyesMakeup eyesMakeup = new EyesMakeup();
    public FaceMakeup faceMakeup = new FaceMakeup();
    public HairMakeup hairMakeup = new HairMakeup();
    public CosplayMakeup cosplayMakeup = new CosplayMakeup();
    public JewelMakeup jewelMakeup = new JewelMakeup();
    /** In drawing order. */
    private final MakeupPart[] parts = { faceMakeup, browMakeup, eyesMakeup, cosplayMakeup, hairMakeup, jewelMakeup };

    /** Keys of a look file and their tools (mode * 100 + opt). */
    private static final String[] LOOK_KEYS = { "eyebrow", "eyebrowColor", "eyeliner", "eyelash", "eyelid", "eyeshadow",
            "eyeball", "lipstick", "blusher", "hair", "hairColor", "earring", "hairband", "necklet", "glasses", "cosEyes",
            "cosLips", "cosTattoo", "cosFaceart" };
    /**
     * For example, 1003 is mode 10 option 3, the cosplay tattoo. This array must match LOOK_KEYS
     * entry for entry.
     */
    private static final int[] LOOK_TOOLS = { 101, 102, 201, 202, 203, 204, 205, 301, 303, 401, 402, 501, 502, 503, 504,
            1001, 1002, 1003, 1004 };

    /**
     * This is volatile because setFaceLandmarks sets it off the UI thread.
     */
    private volatile boolean hasFace = false;
    private boolean skipDraw = false, keysVisible = false;
    /**
     * A toolOpt of -1 means no tool is selected.
     */
    private int editorMode = 0, toolOpt = -1;
    /** Every part as the editor session found it, and the current tool as it was selected. */
    private MakeupLayer[][] session = null;
    private MakeupLayer toolSnap = null;
    private Bitmap[] stars = null;
    private Bitmap moveIcon = null;
    private ImageView hintView = null;
    /**
     * animTotal starts at 1, so the fade fraction never divides by zero.
     */
    private int animFrames = 0, animTotal = 1;

    /**
     * In PAINT the finger goes to RetouchTools. KEY drags a Fine tune point. ZOOM is a two-finger
     * pinch.
     */
    private static final int NONE = 0, PAINT = 1, KEY = 2, ZOOM = 3;
    private int touchMode = NONE, keySide = 0;
    private float[] lastPt = new float[2];
    private float viewX, viewY, startDist = 1, startX, startY;
    private final Matrix savedMatrix = new Matrix();
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MakeupView(Context context) {
        super(context);
    }

    public void setAnimBitmaps(Bitmap[] bitmaps) { stars = bitmaps; }
    public void setMoveIcon(Bitmap icon) { moveIcon = icon; }
    public void setEtMode(int mode) { editorMode = mode; }
    public void setListener(Listener listener) { this.listener = listener; }

    public void startAnim(int count) {
        animFrames = animTotal = count;
        invalidate();
    }

    public void setHintView(ImageView hint) {
        hintView = hint;
        updateHint();
    }

    public void setSkipDraw(boolean skip) {
        skipDraw = skip;
        invalidate();
    }

    /** A new photo: no face and no layers until landmarks come. */
    public void setPhoto(Bitmap bmp) {
        photoBitmap = bmp;
        hasFace = false;
        maskBitmap = null;
        // All layers are reset, because their positions belong to the old face.
        clearLook();
        setPhoto(bmp, true);
    }

    /** Called off the UI thread. */
    public void setFaceLandmarks(float[] points) {
        // The points are cloned, so the caller can reuse its array. landmarks is written before
        // the volatile hasFace, so a draw that reads hasFace as true sees the new points.
        landmarks = points.clone();
        hasFace = true;
        // postInvalidate is used because this runs off the UI thread.
        postInvalidate();
    }

    public void setKeyPointsVisible(boolean visible) {
        keysVisible = visible;
        updateHint();
        invalidate();
    }

    private boolean pixelTool() {
        return RetouchTools.owns(editorMode, toolOpt);
    }

    /** Slimming and blemish removal take the finger. */
    private boolean touchTool() {
        // These are mode 15, options 5 and 6.
        return editorMode == 15 && (toolOpt == 5 || toolOpt == 6);
    }

    private MakeupPart part(int mode) {
        for (MakeupPart part : parts) if (part.mode == mode) return part;
        return null;
    }

    private MakeupLayer layer(int mode, int opt) {
        MakeupPart part = part(mode);
        return part == null ? null : part.layer(opt);
    }

    /** Selects a tool of the editor mode; returns its strength (x) and item (y). */
    public Point getToolState(int opt) {
        toolOpt = opt;
        updateHint();
        if (pixelTool()) {
            // A pixel tool starts its own work and reports its own state. No layer snapshot is
            // taken for it.
            retouchTools.begin(editorMode, opt);
            return retouchTools.getState(editorMode, opt);
        }
        MakeupLayer l = layer(editorMode, opt);
        // This snapshot is what commitSubEdit(false) restores.
        toolSnap = l == null ? null : l.copy();
        // A tool without a layer reports (0, 0).
        return l == null ? new Point() : new Point(l.strength, l.index);
    }

    public void applyItem(MakeupStudio.BarItem item) {
        if (pixelTool()) {
            retouchTools.setItem(editorMode, toolOpt, item.index, item.filePath);
        } else {
            MakeupLayer l = layer(editorMode, toolOpt);
            if (l == null) return;
            // With no file, the entry is a colour or the none entry, so its index and colour value
            // are stored as given.
            if (item.filePath == null) {
                l.index = item.index;
                l.color = item.colorValue;
            } else {
                setFile(l, item.index, item.filePath);
            }
        }
        edited();
    }

    /** Index 0 is none; an item outside the bar (index -1) is still loaded. */
    private static void setFile(MakeupLayer l, int index, String file) {
        l.index = index;
        // Index 0 clears both the file and the bitmap, even when a path is given.
        l.file = index == 0 ? null : file;
        l.bitmap = l.file == null ? null : ResMgr.getBitmapPath(file, 1);
    }

    /**
     * The live preview and the final value both go through setValue, so the preview already
     * changes the layer.
     */
    public void previewValue(int ch, int value) { setValue(value); }
    public void applyValue(int ch, int value) { setValue(value); }

    private void setValue(int value) {
        if (pixelTool()) {
            retouchTools.setValue(editorMode, toolOpt, value);
        } else {
            MakeupLayer l = layer(editorMode, toolOpt);
            if (l == null) return;
            // Strength is taken to be 0..100, because paint scales it to alpha with *255/100.
            l.strength = value;
        }
        edited();
    }

    /** Keeps the current tool's change, or puts the tool back as it was when selected. */
    public void commitSubEdit(boolean keep) {
        if (pixelTool()) {
            retouchTools.commit(keep);
        } else {
            MakeupLayer l = layer(editorMode, toolOpt);
            if (l != null && toolSnap != null) {
                // Keeping moves the snapshot forward, so a later drop only undoes changes made
                // after this point.
                if (keep) toolSnap = l.copy(); else l.set(toolSnap);
            }
        }
        invalidate();
    }

    public void startEditor(int mode) {
        editorMode = mode;
        toolOpt = -1;
        toolSnap = null;
        // Every part is saved, not only the current mode's, because applyLook and setFrameCover
        // change parts outside it.
        session = new MakeupLayer[parts.length][];
        for (int i = 0; i < parts.length; i++) session[i] = parts[i].save();
    }

    /** Dropping puts every part back as the session found it. */
    public void endEditor(boolean keep) {
        // retouchTools.end runs whether the edit is kept or dropped.
        retouchTools.end();
        // Without an open session, nothing is restored.
        if (!keep && session != null) for (int i = 0; i < parts.length; i++) parts[i].restore(session[i]);
        session = null;
        editorMode = 0;
        toolOpt = -1;
        keysVisible = false;
        updateHint();
        invalidate();
    }

    private void drawLayers(Canvas c) {
        // Layers are drawn in photo pixels. The canvas carries any view transform.
        for (MakeupPart part : parts) part.draw(c, landmarks, photoBitmap.getWidth(), photoBitmap.getHeight());
    }

    public void flattenLayers() {
        // Without a face, the photo is left as it is.
        if (photoBitmap != null && hasFace) drawLayers(new Canvas(photoBitmap));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photoBitmap == null || photoBitmap.isRecycled()) return;
        Matrix m = getPhotoMatrix();
        boolean layers = hasFace && !skipDraw;
        canvas.save();
        canvas.concat(m);
        canvas.drawBitmap(photoBitmap, 0, 0, photoPaint);
        if (layers) drawLayers(canvas);
        canvas.restore();
        // Fine tune icons are drawn after restore, in view coordinates, so they keep their size at
        // any zoom.
        if (layers && keysVisible && moveIcon != null) {
            for (float[] k : keyPoints()) {
                // mapPoints turns each new point from photo into view coordinates in place.
                m.mapPoints(k);
                canvas.drawBitmap(moveIcon, k[0] - moveIcon.getWidth() / 2f, k[1] - moveIcon.getHeight() / 2f, null);
            }
        }
        // The magnifier shows around the finger while painting or dragging a point.
        if ((touchMode == PAINT || touchMode == KEY) && maskBitmap != null) Helpers.drawViewer(this, canvas, viewX, viewY);
        if (animFrames > 0 && stars != null && hasFace) drawStars(canvas, m);
    }

    /** Stars flying out from around the face box, fading. */
    private void drawStars(Canvas canvas, Matrix m) {
        float[] box = { landmarks[136], landmarks[137], landmarks[138], landmarks[139] };
        m.mapPoints(box);
        // k runs from 0 on the first frame up to 1 - 1/animTotal. With 10 frames it goes 0, 0.1,
        // ... 0.9.
        float k = 1 - animFrames / (float)animTotal;
        // The radius starts at half the face box diagonal and grows toward 1.5 times that as k
        // nears 1.
        float r = (float)Math.hypot(box[2] - box[0], box[3] - box[1]) / 2 * (1 + k / 2);
        Paint paint = new Paint();
        // The alpha falls from 255 as k grows.
        paint.setAlpha((int)(255 * (1 - k)));
        for (int i = 0; i < 8; i++) {
            Bitmap s = stars[i % stars.length];
            // Eight stars sit 45 degrees apart, all turned by k radians.
            double a = Math.PI * i / 4 + k;
            canvas.drawBitmap(s, (box[0] + box[2] - s.getWidth()) / 2 + (float)Math.cos(a) * r,
                    (box[1] + box[3] - s.getHeight()) / 2 + (float)Math.sin(a) * r, paint);
        }
        // Each draw uses up one frame and asks for another in 40 ms, so the animation lasts about
        // animTotal × 40 ms.
        animFrames--;
        postInvalidateDelayed(40);
    }

    /** Fine tune points of the current tool, in photo coordinates. */
    private List<float[]> keyPoints() {
        MakeupPart part = part(editorMode);
        // No points are given for pixel tools, without a face, or when no part matches the mode.
        if (part == null || pixelTool() || !hasFace) return new ArrayList<float[]>();
        return part.keyPoints(toolOpt, landmarks);
    }

    private void updateHint() {
        if (hintView == null) return;
        // The hint icon shows while an editor is open and either the Fine tune points are visible
        // or a painting tool is selected.
        boolean on = editorMode != 0 && (keysVisible || touchTool());
        hintView.setImageBitmap(on ? moveIcon : null);
        hintView.setVisibility(on ? VISIBLE : GONE);
    }

    private void updateMask() {
        int w = photoBitmap.getWidth(), h = photoBitmap.getHeight();
        // The bitmap is reused when its size matches. Otherwise a new ARGB bitmap is made.
        if (maskBitmap == null || maskBitmap.getWidth() != w || maskBitmap.getHeight() != h)
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Erasing first stops transparent photo pixels from keeping the previous content.
        maskBitmap.eraseColor(0);
        Canvas c = new Canvas(maskBitmap);
        c.drawBitmap(photoBitmap, 0, 0, null);
        if (hasFace && !skipDraw) drawLayers(c);
    }

    private void edited() {
        invalidate();
        if (listener != null) listener.onEdited();
    }

    /**
     * Touches the activity did not consume (window coordinates): a finger paints with the
     * slimming/blemish tools or drags a Fine tune point; two fingers zoom and pan.
     */
    public void handleTouch(MotionEvent event) {
        if (photoBitmap == null) return;
        int[] loc = new int[2];
        getLocationInWindow(loc);
        // A copy is shifted to view coordinates, so the caller's event is untouched. The copy is
        // recycled in finally.
        MotionEvent e = MotionEvent.obtain(event);
        e.offsetLocation(-loc[0], -loc[1]);
        try {
            touch(e);
        } catch (Exception ex) {
            // An exception during a touch is printed and the event is dropped.
            ex.printStackTrace();
        } finally {
            e.recycle();
        }
    }

    private void touch(MotionEvent e) {
        int action = e.getActionMasked();
        viewX = e.getX();
        viewY = e.getY();
        float[] pt = { viewX, viewY };
        Matrix inv = new Matrix();
        // pt is the finger in photo coordinates, used by the pixel tools and by Fine tune drags.
        // viewX and viewY stay in view coordinates for hit tests and the magnifier.
        getPhotoMatrix().invert(inv);
        inv.mapPoints(pt);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            touchMode = NONE;
            if (touchTool()) {
                touchMode = PAINT;
                retouchTools.touch(action, pt[0], pt[1]);
            } else if (keysVisible && !skipDraw) {
                List<float[]> keys = keyPoints();
                // The hit radius is 24 dp, or half the move icon's width if that is larger.
                float r = Math.max(AppUtil.dp2Px(24), moveIcon == null ? 0 : moveIcon.getWidth() / 2f);
                Matrix m = getPhotoMatrix();
                for (int i = 0; i < keys.size(); i++) {
                    float[] k = keys.get(i);
                    m.mapPoints(k);
                    // When points overlap, the later point wins, because the loop keeps the last
                    // hit.
                    if (Math.hypot(k[0] - viewX, k[1] - viewY) <= r) {
                        touchMode = KEY;
                        keySide = i;
                    }
                }
            }
            if (touchMode != NONE && listener != null) listener.onEditBegin();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Zoom starts only when no finger edit is running and the two fingers are more than 10
            // px apart. startDist is assigned inside the condition.
            if (touchMode == NONE && e.getPointerCount() == 2 && (startDist = AppUtil.spacing(e)) > 10f) {
                savedMatrix.set(imageMatrix);
                startX = (e.getX(0) + e.getX(1)) / 2;
                startY = (e.getY(0) + e.getY(1)) / 2;
                touchMode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (touchMode == PAINT) {
                retouchTools.touch(action, pt[0], pt[1]);
            } else if (touchMode == KEY) {
                part(editorMode).moveKey(toolOpt, keySide, pt[0] - lastPt[0], pt[1] - lastPt[1]);
            } else if (touchMode == ZOOM && e.getPointerCount() >= 2) {
                float d = AppUtil.spacing(e), x = (e.getX(0) + e.getX(1)) / 2, y = (e.getY(0) + e.getY(1)) / 2;
                if (d > 10f) {
                    imageMatrix.set(savedMatrix);
                    // The pinch centre's travel pans the photo, then the photo scales by d /
                    // startDist about that centre. Fingers going from 100 to 150 px apart zoom 1.5
                    // times from the saved matrix.
                    imageMatrix.postTranslate(x - startX, y - startY);
                    imageMatrix.postScale(d / startDist, d / startDist, x, y);
                    setImageMatrix(getPhotoMatrix());
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            if (touchMode == ZOOM) {
                // Zooming out below 1 resets the matrix, and center then places the photo.
                if (getScale() < 1) imageMatrix.reset();
                center(true, true);
                if (listener != null) listener.onMatrixChanged();
                touchMode = NONE;
            } else if (action == MotionEvent.ACTION_UP && touchMode != NONE) {
                if (touchMode == PAINT) retouchTools.touch(action, pt[0], pt[1]);
                touchMode = NONE;
                if (listener != null) listener.onEditEnd();
                edited();
            }
            break;
        }
        // lastPt always holds the previous event's point, so each MOVE adds only the travel since
        // the last event to a Fine tune offset.
        lastPt = pt;
        // The magnifier's bitmap is rebuilt on every paint or key event, before invalidate draws
        // it.
        if (touchMode == PAINT || touchMode == KEY) updateMask();
        invalidate();
    }

    public void applyMakeupLook(int index, String file) {
        applyLook(index, file);
    }

    public void applyCosplayLook(int index, String file) {
        applyLook(index, file);
    }

    /** Replaces every part by the ones the .yol file names. */
    private void applyLook(int index, String file) {
        try {
            // The bytes from ResMgr are read as UTF-8 JSON text.
            JSONObject look = new JSONObject(new String(ResMgr.getDataPath("", file), "UTF-8"));
            // Parts are cleared only after the file parses, so a file that does not parse leaves
            // the current look. An error later on leaves the parts set so far.
            clearLook();
            for (int i = 0; i < LOOK_KEYS.length; i++) {
                JSONObject o = look.optJSONObject(LOOK_KEYS[i]);
                if (o == null) continue;
                MakeupPart part = part(LOOK_TOOLS[i] / 100);
                int opt = LOOK_TOOLS[i] % 100, colors[] = part.colors(opt);
                MakeupLayer l = part.layer(opt);
                l.strength = o.optInt("value", l.strength);
                if (colors != null) {
                    // A colour tool stores both the colour from its table and the table index. An
                    // index out of range throws, and the look stops there.
                    l.color = colors[o.getInt("color")];
                    l.index = o.getInt("color");
                } else {
                    String item = o.getString("item");
                    List<String> files = new ArrayList<String>();
                    // The item's bar index is its position in its folder listing. An item that is
                    // not found gets -1 and is still loaded by setFile.
                    ResMgr.getFolderFiles(item.substring(0, item.lastIndexOf('/')), files);
                    setFile(l, files.indexOf(item), item);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // edited runs even after a failure, so the view redraws whatever was set.
        edited();
    }

    /** Removes every part (the studio redraws). */
    public void clearLook() {
        for (MakeupPart part : parts) part.clear();
    }

    /** A cover over the whole photo; null removes it. */
    public void setFrameCover(Bitmap cover) {
        MakeupLayer l = jewelMakeup.layer(5);
        l.bitmap = cover;
        l.file = null;
        // A cover gets index -1, which is outside the bar. Removing it sets 0, the none entry.
        l.index = cover == null ? 0 : -1;
        edited();
    }
}
