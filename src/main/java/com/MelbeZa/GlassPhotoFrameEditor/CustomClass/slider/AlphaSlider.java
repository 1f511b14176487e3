/*
 * Slider that picks the alpha of a fixed colour. The bar shows the colour fading from transparent
 * to opaque over a checkerboard, and the thumb is filled with the colour at the current alpha.
 * Moving the thumb forwards the value to the linked ColorPicker's alpha setter, while setColor
 * pulls the starting value from the colour's own alpha.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.ColorPicker;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.ColorUtils;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.builder.PaintFactory;

public class AlphaSlider extends AbstractSlider {
	public int color;

	private ColorPicker colorPicker;

	private Paint checkerPaint = PaintFactory.newPaint().build();
	private Paint gradientPaint = PaintFactory.newPaint().build();
	private Paint fillPaint = PaintFactory.newPaint().build();
	/**
	 * The CLEAR transfer mode turns the circle drawn with this paint into a transparent hole,
	 * leaving a clear ring around the thumb.
	 */
	private Paint borderPaint = PaintFactory.newPaint().color(Color.WHITE).xfermode(PorterDuff.Mode.CLEAR).build();

	public AlphaSlider(Context context) {
		super(context);
	}

	@Override
	protected void applyValue(float value) {
		if (colorPicker != null) {
			colorPicker.setAlphaValue(value);
		}
	}

	@Override
	protected void drawBackground(Canvas canvas) {
		int width = canvas.getWidth();
		float height = canvas.getHeight();

		canvas.drawRect(0, 0, width, height, checkerPaint);

		// A step of at least 2 pixels, or width / 256, gives roughly 256 bands. At width 512 the
		// step is 2, and the band at x = 255 gets alpha round(255 / 511 × 255) = 127.
		int div = Math.max(2, width / 256);

		for (int x = 0; x <= width; x += div) {
			float dx = x;
			gradientPaint.setColor(color);
			gradientPaint.setAlpha(Math.round((dx / (width - 1)) * 255));
			canvas.drawRect(dx, 0, x + div, height, gradientPaint);
		}
	}

	@Override
	protected void drawThumb(Canvas canvas, float cx, float cy) {

		fillPaint.setColor(color);
		fillPaint.setAlpha(Math.round(value * 255));

		canvas.drawCircle(cx, cy, handlerRadius, borderPaint);

		if (value < 1) {
			// The checker shows through only when the thumb colour is not fully opaque.
			canvas.drawCircle(cx, cy, handlerRadius * .75f, checkerPaint);
		}

		canvas.drawCircle(cx, cy, handlerRadius * .75f, fillPaint);
	}

	@Override
	protected void createBitmaps() {
		super.createBitmaps();

		// The checker cell size follows barHeight, so the shader is rebuilt each time the bitmaps
		// are recreated.
		checkerPaint.setShader(PaintFactory.createCheckerBoard(barHeight / 2));
	}

	public void setColor(int color){
		this.color = color;
		value = ColorUtils.getAlphaPercent(color);

		// Before the first size change there is no bitmap yet, so only the value is stored. The
		// bar is painted later by refresh.
		if (barBitmap != null) {
			refresh();
			invalidate();
		}
	}

	public void setColorPicker(ColorPicker colorPicker){
		this.colorPicker = colorPicker;
	}
}
