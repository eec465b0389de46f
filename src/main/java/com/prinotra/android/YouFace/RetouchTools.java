/*
 * Each tool is keyed as mode * 100 + opt. Its result is always rebuilt from base, the slot 2
 * pixels read when the tool opened, so moving a slider replaces the earlier result instead of
 * stacking on it. Every result goes through show, which writes both native slot 2 and the view's
 * bitmap. Slider and item choices live in per-key Points. commit either makes the current pixels
 * the new return point or restores the last kept ones, and end clears everything so the next tool
 * rereads slot 2.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.prinotra.android.YouFace.libapi.ResMgr;

import java.util.HashMap;

/**
 * The tools that change the photo's own pixels. They work on the editor's working copy (native
 * slot 2): base is slot 2 when the tool first began in the session, cur what slot 2 holds now,
 * kept what a dropped sub-edit returns to.
 */
public class RetouchTools {
    private final MakeupView view;
    private final HashMap<Integer, Point> states = new HashMap<>();
    private int w, h, tool = -1;
    private int[] base, cur, fx, kept, keptFx;
    private Point keptState;
    private float downX, downY, lastX, lastY;

    public RetouchTools(MakeupView view) { this.view = view; }

    /**
     * This returns true only for the listed keys, built the same way as in begin.
     */
    public static boolean owns(int mode, int opt) {
        switch (mode * 100 + opt) {
            case 1501: case 1502: case 1504: case 1505: case 1506: case 302: case 103: case 206: case 1602: case 1603:
                return true;
        }
        return false;
    }

    // The same tool begun again in one session keeps its base, so its slider adjusts rather than stacks;
    // a dropped sub-edit returns to where the tool was begun or last kept.
    public void begin(int mode, int opt) {
        open(mode * 100 + opt);
        mark();
    }

    private void open(int key) {
        // Reopening the open tool keeps its base, so its effects stay relative to that base.
        if (key == tool && base != null) return;
        tool = key;
        w = view.photoBitmap.getWidth();
        h = view.photoBitmap.getHeight();
        base = slot2();
        // This is a copy, so base is never the array that later steps hand on.
        cur = base.clone();
        fx = null;
        mark();
    }

    private void mark() {
        // Sharing the array is enough here, because results are always new arrays and cur is never
        // written in place.
        kept = cur;
        keptFx = fx;
        // The Point is copied because setValue and setItem change the stored one in place.
        keptState = new Point(state(tool));
    }

    public Point getState(int mode, int opt) {
        return new Point(state(mode * 100 + opt));
    }

    private Point state(int key) {
        Point p = states.get(key);
        // A new key starts at slider 100 when key / 100 is 16 and at 50 otherwise, with item 0.
        if (p == null) states.put(key, p = new Point(key / 100 == 16 ? 100 : 50, 0));
        return p;
    }

    public void setValue(int mode, int opt, int value) {
        open(mode * 100 + opt);
        state(tool).x = value;
        // The value is clamped to 0..100 and scaled to 0..1, so 75 gives t = 0.75.
        float t = Math.max(0, Math.min(100, value)) / 100f;
        switch (tool) {
            case 1501: show(smooth(t)); break;
            case 1502: show(whiten(t)); break;
            case 1504: show(faceShape(t)); break;
            case 302: show(teeth(t)); break;
            case 103: show(browClean(t)); break;
            case 206: show(eyeEnlarge(t)); break;
            case 1602: case 1603: show(blend(t)); break;
            default: break; // slimming has no slider; the blemish slider is the patch size
        }
    }

    public void setItem(int mode, int opt, int index, String filePath) {
        open(mode * 100 + opt);
        Point p = state(tool);
        p.y = index;
        fx = null;
        // With index 0 or no path, fx stays null and blend returns base unchanged.
        if (index > 0 && filePath != null) {
            String name = filePath.substring(filePath.lastIndexOf('/') + 4);
            if (name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
            fx = tool == 1602 ? texture("beauty_texfilter/" + name + ".png") : curve(name + ".json");
        }
        // The current slider value is applied again, so the new item shows at once.
        setValue(mode, opt, p.x);
    }

    public void touch(int action, float x, float y) {
        // x and y index photo pixels directly, so they must already be in photo coordinates.
        if (base == null || (tool != 1505 && tool != 1506)) return;
        // The mask drops the pointer index bits, so secondary-pointer actions are compared on
        // their base action alone.
        action &= MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = lastX = x;
            downY = lastY = y;
        } else if (tool == 1505 && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            slim(x, y);
        } else if (tool == 1506 && action == MotionEvent.ACTION_UP) {
            patch(x, y);
        }
    }

    public void commit(boolean keep) {
        if (base == null) return;
        if (keep) {
            mark();
            return;
        }
        // The slider and item go back to their kept values along with the pixels and fx.
        states.put(tool, new Point(keptState));
        fx = keptFx;
        show(kept);
    }

    public void end() {
        states.clear();
        tool = -1;
        base = cur = fx = kept = keptFx = null;
    }

    // slot 2 and the view's photo = px
    private void show(int[] px) {
        cur = px;
        // px must hold w * h pixels in rows of w.
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            System.arraycopy(px, y * w, row, 0, w);
            NativeFunc.setRowPixels(2, y, row);
        }
        view.photoBitmap.setPixels(px, 0, w, 0, 0, w, h);
        // postInvalidate is used because it can be called from any thread.
        view.postInvalidate();
    }

    private int[] slot2() {
        int[] px = new int[w * h], row = new int[w];
        for (int y = 0; y < h; y++) {
            NativeFunc.getRowPixels(2, y, row);
            System.arraycopy(row, 0, px, y * w, w);
        }
        return px;
    }

    private Rect face() {
        float[] L = view.landmarks;
        // Landmark values 136 to 139 are read as left, top, right and bottom. One is added to
        // right and bottom so those edges are included.
        Rect r = new Rect((int) L[136], (int) L[137], (int) L[138] + 1, (int) L[139] + 1);
        // If the rectangle is under 4 px on either side or lies off the photo, the whole photo is
        // used. intersect also clips a partly outside rectangle.
        if (r.width() < 4 || r.height() < 4 || !r.intersect(0, 0, w, h)) r.set(0, 0, w, h);
        return r;
    }

    // Skin pixels of the face take the mean of the skin pixels around them (integral sums of r,g,b,count).
    private int[] smooth(float t) {
        int[] out = base.clone();
        Rect f = face();
        // W1 and the extra row give each integral table a zero first row and column, so i - 1 and
        // i - W1 stay in range. Example: a 400 px face at t = 0.5 gives r = 1 + 5 = 6, a 13x13
        // window.
        int bw = f.width(), bh = f.height(), W1 = bw + 1, r = 1 + Math.round(t * bw / 40);
        int[][] s = new int[4][W1 * (bh + 1)];
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                int p = base[(f.top + y) * w + f.left + x], i = (y + 1) * W1 + x + 1;
                boolean skin = Helpers.isSkinColor(p);
                for (int c = 0; c < 4; c++) {
                    // Channels 0 to 2 are red, green and blue, and channel 3 counts skin pixels,
                    // so non-skin pixels add nothing to any sum.
                    int v = !skin ? 0 : c < 3 ? p >> (16 - 8 * c) & 255 : 1;
                    s[c][i] = v + s[c][i - 1] + s[c][i - W1] - s[c][i - W1 - 1];
                }
            }
        }
        for (int y = 0; y < bh; y++) {
            int y0 = Math.max(0, y - r) * W1, y1 = Math.min(bh, y + r + 1) * W1;
            for (int x = 0; x < bw; x++) {
                int k = (f.top + y) * w + f.left + x;
                if (!Helpers.isSkinColor(base[k])) continue;
                int x0 = Math.max(0, x - r), x1 = Math.min(bw, x + r + 1), m = 0xFF000000;
                // n is at least 1, because the centre pixel is skin and lies inside its own
                // window.
                int n = s[3][y1 + x1] - s[3][y1 + x0] - s[3][y0 + x1] + s[3][y0 + x0];
                for (int c = 0; c < 3; c++)
                    m |= (s[c][y1 + x1] - s[c][y1 + x0] - s[c][y0 + x1] + s[c][y0 + x0]) / n << (16 - 8 * c);
                out[k] = mix(base[k], m, t);
            }
        }
        return out;
    }

    private int[] whiten(float t) {
        int[] out = base.clone();
        Rect f = face();
        for (int y = f.top; y < f.bottom; y++)
            for (int x = f.left; x < f.right; x++) {
                int k = y * w + x;
                // At t = 1 skin moves 40% of the way toward white.
                if (Helpers.isSkinColor(base[k])) out[k] = mix(base[k], 0xFFFFFFFF, 0.4f * t);
            }
        return out;
    }

    // Jaw points 3-13 are pulled toward the chin (8).
    private int[] faceShape(float t) {
        float[] L = view.landmarks, q = new float[22], d = new float[22];
        for (int i = 3; i <= 13; i++) {
            int j = 2 * (i - 3);
            // Each point moves 12% * t of the way toward the chin, so the chin point itself gets d
            // = 0. The 11 points fill 22 floats.
            d[j] = (L[16] - L[2 * i]) * 0.12f * t;
            d[j + 1] = (L[17] - L[2 * i + 1]) * 0.12f * t;
            q[j] = L[2 * i] + d[j];
            q[j + 1] = L[2 * i + 1] + d[j + 1];
        }
        return push(base, q, d, face().width() * 0.25f);
    }

    // Liquify push from the last touch to (x,y), in steps short enough not to fold the photo.
    private void slim(float x, float y) {
        float R = face().width() * 0.15f, dx = x - lastX, dy = y - lastY;
        // Each step moves at most R / 4. Example: R = 60 and a 40 px drag give n = ceil(40 / 15) =
        // 3 steps.
        int n = (int) Math.ceil(Math.hypot(dx, dy) / (R / 4));
        for (int i = 1; i <= n; i++)
            cur = push(cur, new float[] { lastX + dx * i / n, lastY + dy * i / n }, new float[] { dx / n, dy / n }, R);
        lastX = x;
        lastY = y;
        if (n > 0) show(cur);
    }

    // A round patch from the press point is copied, with a soft edge, to the release point.
    private void patch(float x, float y) {
        // The radius is the slider value per 1000 of face width, at least 2. The default 50 on a
        // 400 px face gives 20.
        int r = Math.max(2, state(tool).x * face().width() / 1000), sx = Math.round(downX), sy = Math.round(downY);
        int tx = Math.round(x), ty = Math.round(y);
        int[] out = cur.clone();
        for (int v = -r; v <= r; v++)
            for (int u = -r; u <= r; u++) {
                float dist = (float) Math.hypot(u, v);
                // Offsets where the source or the target falls off the photo are skipped.
                if (dist >= r || !in(sx + u, sy + v) || !in(tx + u, ty + v)) continue;
                int k = (ty + v) * w + tx + u;
                // The source is read from cur, not out, so overlapping source and target copy
                // unchanged pixels. The weight is 1 inside 70% of the radius and falls to 0 at the
                // edge.
                out[k] = mix(cur[k], cur[(sy + v) * w + sx + u], Math.min(1, (r - dist) / (r * 0.3f)));
            }
        show(out);
    }

    private int[] teeth(float t) {
        int[] out = base.clone();
        float[] L = view.landmarks;
        Rect b = bounds(L, 60, 67);
        for (int y = b.top; y < b.bottom; y++)
            for (int x = b.left; x < b.right; x++) {
                int k = y * w + x, p = base[k];
                // Only pixel centres inside the polygon of points 60 to 67 change.
                if (!inside(L, 60, 67, x + 0.5f, y + 0.5f)) continue;
                int l = ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3;
                // Grey of the same lightness is pushed 40% toward white, then blended in by t.
                // Example: lightness 100 becomes 100 + round(155 * 0.4) = 162.
                out[k] = mix(p, mix(0xFF000000 | l * 0x10101, 0xFFFFFFFF, 0.4f), t);
            }
        return out;
    }

    // Each brow band is filled, column by column, from the skin just above to the skin just below it.
    private int[] browClean(float t) {
        int[] out = base.clone();
        float[] L = view.landmarks;
        int hb = Math.max(2, Math.round(face().height() * 0.04f));
        // The loop runs for s = 17 and s = 22, each a run of five points from s to s + 4.
        for (int s = 17; s <= 22; s += 5) {
            int x0 = (int) L[2 * s], x1 = (int) L[2 * s + 8];
            for (int x = Math.max(0, x0 - hb); x <= Math.min(w - 1, x1 + hb); x++) {
                int i = s;
                while (i < s + 3 && x > L[2 * i + 2]) i++;
                float u = Math.max(0, Math.min(1, (x - L[2 * i]) / Math.max(1, L[2 * i + 2] - L[2 * i])));
                int yc = Math.round(L[2 * i + 1] + (L[2 * i + 3] - L[2 * i + 1]) * u);
                int ya = Math.max(0, yc - hb), yb = Math.min(h - 1, yc + hb);
                // The strength ramps from 0 at hb beyond either end of the brow to the full t at
                // the end points.
                float a = t * Math.min(1, Math.min(x - x0 + hb, x1 + hb - x) / (float) hb);
                // Only rows strictly between ya and yb are replaced, and they take a vertical
                // gradient between those two edge pixels.
                for (int y = ya + 1; y < yb; y++)
                    out[y * w + x] = mix(base[y * w + x], mix(base[ya * w + x], base[yb * w + x], (y - ya) / (float) (yb - ya)), a);
            }
        }
        return out;
    }

    // Radial magnify around each eye's centre.
    private int[] eyeEnlarge(float t) {
        int[] out = base.clone();
        float[] L = view.landmarks;
        for (int e = 36; e <= 42; e += 6) {
            float cx = 0, cy = 0, a = 0.35f * t;
            for (int i = e; i < e + 6; i++) {
                cx += L[2 * i] / 6;
                cy += L[2 * i + 1] / 6;
            }
            // R is 0.9 times the distance from point e to point e + 3.
            float R = 0.9f * (float) Math.hypot(L[2 * e + 6] - L[2 * e], L[2 * e + 7] - L[2 * e + 1]);
            for (int y = Math.max(0, (int) (cy - R)); y < Math.min(h, cy + R + 1); y++)
                for (int x = Math.max(0, (int) (cx - R)); x < Math.min(w, cx + R + 1); x++) {
                    float ex = x - cx, ey = y - cy, q = (ex * ex + ey * ey) / (R * R);
                    if (q >= 1) continue;
                    // k is 1 - 0.35t at the centre and 1 at the rim, so the edge is seamless. At t
                    // = 1 the centre is sampled at 0.65 of its distance, about 1.54x magnified.
                    float k = 1 - a * (1 - q);
                    out[y * w + x] = sample(base, cx + ex * k, cy + ey * k);
                }
        }
        return out;
    }

    private int[] blend(float t) {
        int[] out = base.clone();
        // When fx is null the result is a plain copy of base.
        if (fx != null) for (int i = 0; i < out.length; i++) out[i] = mix(base[i], fx[i], t);
        return out;
    }

    // The texture scaled over the photo, drawn with its own alpha.
    private int[] texture(String path) {
        Bitmap tex = ResMgr.getBitmapPath(path, 1);
        if (tex == null) return null;
        int[] tp = new int[w * h], out = new int[w * h];
        Bitmap.createScaledBitmap(tex, w, h, true).getPixels(tp, 0, w, 0, 0, w, h);
        // Each pixel blends toward the texture by the texture's own alpha, so alpha 128 gives
        // about half. blend then scales the result by t again.
        for (int i = 0; i < out.length; i++) out[i] = mix(base[i], tp[i], (tp[i] >>> 24) / 255f);
        return out;
    }

    // The native side maps slot 1 through the curve into slot 2, read back as the full-strength result.
    private int[] curve(String file) {
        return Helpers.nativeProcCurve("beauty_curves/", file) ? slot2() : null;
    }

    // Inverse-mapped warp: each pixel near the targets q takes the photo from minus the weighted moves d.
    private int[] push(int[] src, float[] q, float[] d, float R) {
        int[] out = src.clone();
        // The box starts inverted and grows to cover every target plus R. Pixels outside it cannot
        // be moved.
        float l = w, t = h, r = 0, b = 0;
        for (int i = 0; i < q.length; i += 2) {
            l = Math.min(l, q[i] - R);
            r = Math.max(r, q[i] + R);
            t = Math.min(t, q[i + 1] - R);
            b = Math.max(b, q[i + 1] + R);
        }
        for (int y = Math.max(0, (int) t); y < Math.min(h, b + 1); y++)
            for (int x = Math.max(0, (int) l); x < Math.min(w, r + 1); x++) {
                float sf = 0, dx = 0, dy = 0;
                for (int i = 0; i < q.length; i += 2) {
                    // The weight falls from 1 at a target to 0 at distance R and is used squared.
                    float ex = x - q[i], ey = y - q[i + 1], f = 1 - (ex * ex + ey * ey) / (R * R);
                    if (f <= 0) continue;
                    sf += f * f;
                    dx += f * f * d[i];
                    dy += f * f * d[i + 1];
                }
                if (sf <= 0) continue;
                // The floor of 1 lets a lone target at full weight move by exactly d, while
                // overlapping weights average. Example: a pixel sitting on a target takes the
                // colour from that target minus d.
                sf = Math.max(1, sf);
                out[y * w + x] = sample(src, x - dx / sf, y - dy / sf);
            }
        return out;
    }

    private int sample(int[] src, float x, float y) {
        // Clamping to w - 1.001 keeps x0 + 1 and y0 + 1 inside the photo for the bilinear read.
        x = Math.max(0, Math.min(w - 1.001f, x));
        y = Math.max(0, Math.min(h - 1.001f, y));
        int x0 = (int) x, y0 = (int) y, i = y0 * w + x0;
        return mix(mix(src[i], src[i + 1], x - x0), mix(src[i + w], src[i + w + 1], x - x0), y - y0);
    }

    private boolean in(int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h;
    }

    private Rect bounds(float[] L, int from, int to) {
        // The rectangle starts empty, so the first union sets it. A result off the photo is
        // emptied, and the loops that use it then do nothing.
        Rect r = new Rect(w, h, 0, 0);
        for (int i = from; i <= to; i++)
            r.union((int) L[2 * i], (int) L[2 * i + 1], (int) L[2 * i] + 1, (int) L[2 * i + 1] + 1);
        if (!r.intersect(0, 0, w, h)) r.setEmpty();
        return r;
    }

    private static boolean inside(float[] L, int from, int to, float x, float y) {
        boolean in = false;
        // This is an even-odd ray test, with j trailing i and starting at the last point so the
        // polygon closes. The division runs only when yi and yj straddle y, so they differ.
        for (int i = from, j = to; i <= to; j = i++) {
            float xi = L[2 * i], yi = L[2 * i + 1], xj = L[2 * j], yj = L[2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    // a toward b by t per colour channel, a's alpha kept
    private static int mix(int a, int b, float t) {
        int o = a & 0xFF000000;
        for (int s = 0; s < 24; s += 8) {
            int x = a >> s & 255;
            // Example: channel 100 toward 200 with t = 0.25 gives 125. With t between 0 and 1 each
            // channel stays within 0 to 255.
            o |= x + Math.round(((b >> s & 255) - x) * t) << s;
        }
        return o;
    }
}
