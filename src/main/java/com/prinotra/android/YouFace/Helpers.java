/*
 * Static helpers for the makeup editor: colour palettes, reusable scratch bitmaps, a round view of
 * a MakeupView mask around a touch point, a skin-colour test in YCbCr, and code that moves pixels
 * and tone curves into NativeFunc. All state lives in static fields. init stores the context,
 * converts the viewer size to pixels and drops the cached mask. Each getBitmap method keeps one
 * bitmap and reuses it until a different size is requested. The native helpers copy bitmaps row by
 * row with a one-row buffer; only nativeInitPhoto calls NativeFunc.init, and it loads the pixels
 * into slot 0.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.ResMgr;

import org.json.JSONObject;

public class Helpers {
	public static Helpers instance = null;
	public static Context context = null;
	/**
	 * Single ALPHA_8 bitmap handed out by getBitmapMask; every caller gets the same object, so one
	 * caller's drawing overwrites another's.
	 */
	private static Bitmap maskBitmap = null;
	private static Bitmap viewerBitmap = null;
	private static Bitmap penCursor= null;
	private static Bitmap mouseCursor= null;
	private static Bitmap brushCursor= null;
	/**
	 * Side length of the round viewer in pixels; it stays 100 until init converts 100 dp, which is
	 * 300 px at density 3.
	 */
	public static int viewerSize = 100;

	/**
	 * Fixed palettes; Color.rgb sets alpha to 255, so every entry is opaque.
	 */
	public static final int[] lipColors = {
		Color.rgb(252, 25,  25),
		Color.rgb(230,  0,  43),
		Color.rgb(225,  27,  88),
		Color.rgb(227,  28,  120),
		Color.rgb(212,   66,   89),
		Color.rgb(239,  165,  178),
		Color.rgb(172, 82,  118), 
		Color.rgb(191, 50,  100), 
		Color.rgb(221, 54,  97),
		Color.rgb(255, 81,  81),
		Color.rgb(255, 53,  154),
		Color.rgb(121, 21,  85),
		Color.rgb(142, 18,  86),
		Color.rgb(176, 10,  116),
		Color.rgb(103,    35,    34),
		Color.rgb(175, 0,   12),
		Color.rgb(148, 0,   2),
		Color.rgb(171, 69,  83),
		Color.rgb(227, 33,  83),
		Color.rgb(227, 93,  106),
		Color.rgb(201,   130,    118),
		Color.rgb(210,   153,    133),
		Color.rgb(219,   172,    152),
		Color.rgb(238,   193,    173)
	};

	public static final int[] eyebrowColors = {
		Color.rgb(0,   0,   0),
		Color.rgb(28,  13,  2),
		Color.rgb(66,   37,   19),
		Color.rgb(99,   47,   23),
		Color.rgb(79,   15,   22),
		Color.rgb(166,  28,   60),
		Color.rgb(72,   33,   74)
	};

	public static final int[] hairColors = {
		Color.rgb(50,   50,   50),
		Color.rgb(44,   34,   43),
		Color.rgb(113,  99,   90),
		Color.rgb(183,  166,  158),
		Color.rgb(220,  208,  186),
		Color.rgb(229,  200,  168),
		Color.rgb(184,  151,  120),
		Color.rgb(165,  107,  70),
		Color.rgb(181,  82,   57),
		Color.rgb(141,  74,   67),
		Color.rgb(145,  85,   61),
		Color.rgb(83,   61,   50),
		Color.rgb(59,   48,   36),
		Color.rgb(85,   72,   56),
		Color.rgb(78,   67,   63),
		Color.rgb(80,   68,  68),
		Color.rgb(106,  78,   66),
		Color.rgb(167,  133,  106),
		Color.rgb(151,  121,  97),
		Color.rgb(147,  100,  69)
	};

	public static final int[] skinTones = {
		Color.rgb(255, 223, 196),
		Color.rgb(240, 213, 190),
		Color.rgb(238, 206, 179),
		Color.rgb(225, 184, 153),
		Color.rgb(229, 194, 152),
		Color.rgb(255, 220, 178),
		Color.rgb(229, 184, 143),
		Color.rgb(229, 160, 115),
		Color.rgb(231, 158, 109),
		Color.rgb(219, 144, 101),
		Color.rgb(206, 150, 124),
		Color.rgb(198, 120, 86) ,
		Color.rgb(186, 108, 73) ,
		Color.rgb(165, 114, 87) ,
		Color.rgb(240, 200, 201),
		Color.rgb(221, 168, 160),
		Color.rgb(203, 132, 66) ,
		Color.rgb(189, 114, 60) ,
		Color.rgb(112, 65, 57)  ,
		Color.rgb(163, 134, 106)
	};

	/**
	 * Creates the shared instance lazily; every other member is static and does not need it.
	 */
	public static Helpers Instance() {
		if (instance == null) {
			instance = new Helpers();
		}
		return instance;
	}

	/**
	 * Recycles the cached mask so the next getBitmapMask allocates one at the size it is asked
	 * for; viewerBitmap is kept.
	 */
	public static void init(Context ctx) {
		context = ctx;
		viewerSize = AppUtil.dp2Px(100);
		if(maskBitmap != null) {
			maskBitmap.recycle();
		}
		maskBitmap = null;
	}

	/**
	 * Returns the cached mask when the size matches and otherwise recycles it and allocates a new
	 * one. A bitmap obtained earlier becomes unusable after a size change, so callers must not
	 * keep it across one.
	 */
	public static Bitmap getBitmapMask(int width, int height) {
		if (maskBitmap == null) {
			maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		} else if (maskBitmap.getWidth() != width || maskBitmap.getHeight() != height) {
			maskBitmap.recycle();
			maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		}
		return maskBitmap;
	}
	
	public static Bitmap getBitmapViewer(int width, int height) {
		if (viewerBitmap == null) {
			viewerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else if (viewerBitmap.getWidth() != width || viewerBitmap.getHeight() != height) {
			viewerBitmap.recycle();
			viewerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		return viewerBitmap;
	}

	/**
	 * Maps the view point (x, y) to bitmap coordinates with the inverse photo matrix and fills an
	 * opaque oval in the scratch bitmap. It then draws the mask square around that point over the
	 * oval, adds a white ring and a centre dot, and draws the result up and to the left of the
	 * touch point. Exceptions are printed and nothing is drawn.
	 */
	public static void drawViewer(MakeupView panel, Canvas canvas, float x, float y) {
		try {
			Matrix invMatrix = new Matrix();
			panel.getPhotoMatrix().invert(invMatrix);
			float[] pt = new float[]{x, y};
			invMatrix.mapPoints(pt);
			int size = viewerSize;
			Bitmap viewerBmp = getBitmapViewer(size, size);
			Canvas viewerCanvas = new Canvas(viewerBmp);
			viewerBmp.eraseColor(Color.TRANSPARENT);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
			RectF rect = new RectF(0, 0, viewerBmp.getWidth(), viewerBmp.getHeight());
			viewerCanvas.drawOval(rect, paint);
			// Half the viewer size is converted to bitmap units. With size = 100, that is 50 view
			// pixels, and the source square spans the point plus or minus that many bitmap pixels.
			int radVal = (int) invMatrix.mapRadius(size/2);
			Rect src = new Rect((int) pt[0] - radVal, (int) pt[1] - radVal, (int) pt[0] + radVal, (int) pt[1] + radVal);
			// SRC_IN keeps mask pixels only where the oval is already opaque, which crops the
			// square source to a circle.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			viewerCanvas.drawBitmap(panel.maskBitmap, src, rect, paint);
			paint.setXfermode(null);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			// The inset is half the 4 px stroke, which keeps the ring inside the bitmap.
			rect.inset(2, 2);
			viewerCanvas.drawOval(rect, paint);
			viewerCanvas.drawCircle(size / 2.0F, size / 2.0F, 2, paint);
			// The bottom-right corner sits on the touch point; with size 300 and a touch at (500,
			// 900), the viewer spans (200, 600) to (500, 900).
			canvas.drawBitmap(viewerBmp, x - size, y - size, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getCursorSize() {
		return AppUtil.dp2Px(40);
	}

	public static Bitmap getPenCursor() {
		if(penCursor == null) {
		}
		return penCursor;
	}

	public static Bitmap getMouseCursor() {
		if(mouseCursor == null) {
		}
		return mouseCursor;
	}

	public static Bitmap getBrushCursor() {
		if(brushCursor == null) {
		}
		return brushCursor;
	}

	/**
	 * Uses the BT.601 studio-range RGB to YCbCr coefficients and accepts a colour whose Cb is
	 * strictly between 77 and 127 and whose Cr is strictly between 133 and 173. For Color.rgb(255,
	 * 223, 196), Cb = 128 - 37.74 - 64.89 + 86.04 ≈ 111.4 and Cr = 111.95 - 82.06 - 13.92 + 128 ≈
	 * 144.0, so the result is true.
	 */
	public static boolean isSkinColor(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		double y = r * 0.257 + g * 0.504 + b * 0.098 + 16;
		double cb = -r * 0.148 - g * 0.291 + b * 0.439 + 128;
		double cr = r * 0.439 - g * 0.368 - b * 0.071 + 128;
		return (cb > 77 && cb < 127 && cr > 133 && cr < 173);
	}

	/**
	 * Reads a JSON curve from app data in which value, red, green and blue are space-separated
	 * number lists, and flattens them into one float array for NativeFunc.procCurve. Returns true
	 * only when reading, parsing, filling and the native call all finish without an exception.
	 */
	public static boolean nativeProcCurve(String appPath, String curveFile) {
		boolean ret = false;
		Log.d("Helpers", "# nativeProcCurve  fileName = " + curveFile);
		try {
			byte[] bytes = ResMgr.getDataPath(appPath, curveFile);
			String jsonString = new String(bytes);

			JSONObject json = new JSONObject(jsonString);
			String name = json.optString("name");

			String strValue = json.optString("value");
			String strRed = json.optString("red");
			String strGreen = json.optString("green");
			String strBlue = json.optString("blue");

			String[] valueTokens = strValue.split(" ");
			String[] redTokens = strRed.split(" ");
			String[] greenTokens = strGreen.split(" ");
			String[] blueTokens = strBlue.split(" ");

			int chCount = 3;
			// Steps through groups of four and stops before the last token so i + 1 exists. The
			// value list is included as a fourth channel only when at least one group starts with
			// a positive number and none starts with a negative one.
			for (int i = 0; i < valueTokens.length - 1; i += 4) {
				float v = Float.parseFloat(valueTokens[i]);
				if (v > 0) {
					chCount = 4;
				} else if (v < 0) {
					chCount = 3;
					break;
				}
			}

			// Sized from the red list alone: 8 red tokens give 8 / 2 + 1 = 5 slots per channel, or
			// 15 for three channels, and each 8-token list fills 4 of them. A list that overruns
			// the array ends in the catch and returns false.
			float[] curve = new float[(redTokens.length/2+1) * chCount];
			int n = 0;
			if (chCount == 4) {
				// Only the first two numbers of each group of four are copied, as a point pair.
				for (int i = 0; i < valueTokens.length - 1; i += 4) {
					curve[n++] = Float.parseFloat(valueTokens[i]);
					curve[n++] = Float.parseFloat(valueTokens[i + 1]);
				}
			}
			for (int i = 0; i < redTokens.length - 1; i += 4) {
				curve[n++] = Float.parseFloat(redTokens[i]);
				curve[n++] = Float.parseFloat(redTokens[i + 1]);
			}
			for (int i = 0; i < greenTokens.length - 1; i += 4) {
				curve[n++] = Float.parseFloat(greenTokens[i]);
				curve[n++] = Float.parseFloat(greenTokens[i + 1]);
			}
			for (int i = 0; i < blueTokens.length - 1; i += 4) {
				curve[n++] = Float.parseFloat(blueTokens[i]);
				curve[n++] = Float.parseFloat(blueTokens[i + 1]);
			}
			// The channel count tells procCurve whether the array begins with the value-curve
			// pairs.
			NativeFunc.procCurve(curve, chCount);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sizes the native storage to the bitmap, then copies the bitmap into slot 0 one row at a
	 * time, so only a w-length buffer is allocated.
	 */
	public static void nativeInitPhoto(Bitmap faceBitmap) {
		try {
			int w = faceBitmap.getWidth();
			int h = faceBitmap.getHeight();
			NativeFunc.init(w, h);
			int pixels[] = new int[w];
			for (int y = 0; y < h; y++) {
				faceBitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				NativeFunc.setRowPixels(0, y, pixels);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the bitmap into the given slot in the same way, but without calling NativeFunc.init.
	 */
	public static void nativeSetPhoto(Bitmap faceBitmap, int index) {
		try {
			int w = faceBitmap.getWidth();
			int h = faceBitmap.getHeight();
			int pixels[] = new int[w];
			for (int y = 0; y < h; y++) {
				faceBitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				NativeFunc.setRowPixels(index, y, pixels);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each row from native slot index back into the bitmap; setPixels throws on an
	 * immutable bitmap, which is caught and printed, leaving the earlier rows already written.
	 */
	public static void nativeGetPhoto(Bitmap faceBitmap, int index) {
		try {
			int w = faceBitmap.getWidth();
			int h = faceBitmap.getHeight();
			int pixels[] = new int[w];
			for (int y = 0; y < h; y++) {
				NativeFunc.getRowPixels(index, y, pixels);
				faceBitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
