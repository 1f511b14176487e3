package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.builder.PaintFactory;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider.AlphaSlider;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider.LightnessSlider;

import java.util.ArrayList;

/**
 * A wheel of colour dots in columns rings: the angle gives the hue, the ring the saturation (white
 * in the middle, full colour at the rim) and the lightness slider the brightness. A tap selects
 * the nearest dot.
 */
public class ColorPicker extends View {

	public enum Style {
		FLOWER
	}

	private int columns = 10;
	private float lightness = 1;
	private float alpha = 1;
	private float selectedHue;
	private float selectedSaturation;

	// Each dot is {x, y, radius, hue, saturation}.
	private ArrayList<float[]> dots = new ArrayList<float[]>();
	private float centerX, centerY, outerRadius;
	private float[] hsv = new float[3];

	private Paint dotPaint = PaintFactory.newPaint().build();
	private Paint selectorPaint = PaintFactory.newPaint().color(Color.WHITE).build();

	private LightnessSlider lightnessSlider;
	private AlphaSlider alphaSlider;

	public ColorPicker(Context context) {
		super(context);
		selectorPaint.setStyle(Paint.Style.STROKE);
		selectorPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wheel is square, as wide as it is allowed to be.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutDots();
	}

	private void layoutDots() {
		dots.clear();
		centerX = getWidth() / 2f;
		centerY = getHeight() / 2f;
		// Rings are step apart; the outer dots stay inside the view.
		float step = Math.min(centerX, centerY) / columns;
		outerRadius = (columns - 1) * step;

		for (int ring = 0; ring < columns; ring++) {
			float ringRadius = ring * step;
			float saturation = columns > 1 ? ring / (float) (columns - 1) : 0;
			// FLOWER: the dots grow from a quarter of the step in the middle to half of it at the rim.
			float dotRadius = step * (0.25f + 0.25f * saturation);
			// About one dot per step along the ring; the middle ring is a single white dot.
			int count = ring == 0 ? 1 : (int) (2 * Math.PI * ring);

			for (int i = 0; i < count; i++) {
				double angle = 2 * Math.PI * i / count;
				dots.add(new float[] {centerX + ringRadius * (float) Math.cos(angle),
						centerY - ringRadius * (float) Math.sin(angle), dotRadius,
						(float) Math.toDegrees(angle), saturation});
			}
		}
	}

	private float[] nearestDot(float x, float y) {
		float[] nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		for (float[] dot : dots) {
			float distance = (dot[0] - x) * (dot[0] - x) + (dot[1] - y) * (dot[1] - y);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = dot;
			}
		}
		return nearest;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		hsv[2] = lightness;
		for (float[] dot : dots) {
			hsv[0] = dot[3];
			hsv[1] = dot[4];
			dotPaint.setColor(Color.HSVToColor(hsv));
			canvas.drawCircle(dot[0], dot[1], dot[2], dotPaint);
		}

		// The selector rings the dot nearest to the selected hue and saturation.
		double angle = Math.toRadians(selectedHue);
		float[] selected = nearestDot(centerX + selectedSaturation * outerRadius * (float) Math.cos(angle),
				centerY - selectedSaturation * outerRadius * (float) Math.sin(angle));
		if (selected != null) {
			canvas.drawCircle(selected[0], selected[1], selected[2] + selectorPaint.getStrokeWidth(), selectorPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			float[] dot = nearestDot(event.getX(), event.getY());
			if (dot != null) {
				selectedHue = dot[3];
				selectedSaturation = dot[4];
				updateSliders();
				invalidate();
			}
			break;
		}
		}
		return true;
	}

	private void updateSliders() {
		int color = getSelectedColor();
		if (lightnessSlider != null) {
			lightnessSlider.setColor(color);
		}
		if (alphaSlider != null) {
			alphaSlider.setColor(color);
		}
	}

	/**
	 * The selected hue and saturation at the current lightness and alpha.
	 */
	public int getSelectedColor() {
		return Color.HSVToColor(Math.round(alpha * 255), new float[] {selectedHue, selectedSaturation, lightness});
	}

	public void setInitialColor(int color) {
		float[] colorHsv = new float[3];
		Color.colorToHSV(color, colorHsv);
		selectedHue = colorHsv[0];
		selectedSaturation = colorHsv[1];
		lightness = colorHsv[2];
		alpha = ColorUtils.getAlphaPercent(color);
		updateSliders();
		invalidate();
	}

	/**
	 * The number of rings.
	 */
	public void setColumns(int columns) {
		this.columns = columns;
		layoutDots();
		invalidate();
	}

	public void setLightness(float lightness) {
		this.lightness = lightness;
		// The alpha bar shows the colour at the new lightness.
		if (alphaSlider != null) {
			alphaSlider.setColor(getSelectedColor());
		}
		invalidate();
	}

	public void setAlphaValue(float alpha) {
		this.alpha = alpha;
	}

	public void setLightnessSlider(LightnessSlider lightnessSlider) {
		this.lightnessSlider = lightnessSlider;
		lightnessSlider.setColorPicker(this);
	}

	public void setAlphaSlider(AlphaSlider alphaSlider) {
		this.alphaSlider = alphaSlider;
		alphaSlider.setColorPicker(this);
	}
}
