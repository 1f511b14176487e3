/*
 * Supplies paints through a small chained holder and builds the checkerboard shader. Each
 * newPaint() call starts one anti-aliased Paint, which color() and xfermode() change in place.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.builder;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Builds the anti-aliased paints of the picker and sliders, e.g.
 * newPaint().color(Color.WHITE).xfermode(PorterDuff.Mode.CLEAR).build().
 */
public class PaintFactory {

	public static PaintHolder newPaint() {
		return new PaintHolder();
	}

	public static class PaintHolder {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private PaintHolder() {
		}

		public PaintHolder color(int color) {
			paint.setColor(color);
			return this;
		}

		public PaintHolder xfermode(PorterDuff.Mode mode) {
			paint.setXfermode(new PorterDuffXfermode(mode));
			return this;
		}

		public Paint build() {
			// Returns the held Paint itself, so later setter calls on the same holder still change
			// it.
			return paint;
		}
	}

	/**
	 * A repeating grey and white checkerboard with square cells of size pixels.
	 */
	public static Shader createCheckerBoard(int size) {
		// Two cells per side: size 8 gives a 16 by 16 bitmap with grey top-left and bottom-right
		// cells on white, and REPEAT tiles it in both directions. createBitmap throws for a size
		// of 0 or less.
		Bitmap bitmap = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint cellPaint = new Paint();

		canvas.drawColor(Color.WHITE);
		cellPaint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, size, size, cellPaint);
		canvas.drawRect(size, size, size * 2, size * 2, cellPaint);

		return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}
}
