/*
 * Slider that picks the lightness of a colour. The bar ramps the HSV value channel from 0 to 1
 * while keeping the colour's hue and saturation, and the thumb shows the colour at the current
 * lightness. Moving the thumb sends the value to the linked ColorPicker, and setColor seeds the
 * value from the colour.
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

public class LightnessSlider extends AbstractSlider {
	private int color;

	private ColorPicker colorPicker;

	private Paint gradientPaint = PaintFactory.newPaint().build();
	private Paint fillPaint = PaintFactory.newPaint().build();
	private Paint borderPaint = PaintFactory.newPaint().color(Color.WHITE).xfermode(PorterDuff.Mode.CLEAR).build();

	public LightnessSlider(Context context) {
		super(context);
	}

	@Override
	protected void applyValue(float value) {
		if (colorPicker != null) {
			colorPicker.setLightness(value);
		}
	}

	@Override
	protected void drawBackground(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		int div = Math.max(2, width / 256);

		for (int x = 0; x <= width; x += div) {
			float dx = x;
			// The value channel runs from 0 at x = 0 to about 1 at the right edge, so the left end
			// is black.
			hsv[2] = dx / (width - 1);
			gradientPaint.setColor(Color.HSVToColor(hsv));

			canvas.drawRect(dx, 0, x + div, height, gradientPaint);
		}
	}

	@Override
	protected void drawThumb(Canvas canvas, float cx, float cy) {
		fillPaint.setColor(ColorUtils.colorAtLightness(color, value));

		canvas.drawCircle(cx, cy, handlerRadius, borderPaint);
		canvas.drawCircle(cx, cy, handlerRadius * .75f, fillPaint);
	}

	public void setColor(int color){
		this.color = color;
		value = ColorUtils.lightnessOfColor(color);

		// Repainting waits until bitmaps exist, which happens after the first size change.
		if(barBitmap != null){
			refresh();
			invalidate();
		}
	}

	public void setColorPicker(ColorPicker colorPicker){
		this.colorPicker = colorPicker;
	}

}
