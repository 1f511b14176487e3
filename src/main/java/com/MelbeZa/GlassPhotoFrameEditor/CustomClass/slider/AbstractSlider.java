/*
 * Base view for a horizontal slider whose value runs from 0 to 1, with a round thumb on a bar that
 * is inset by the thumb radius on each side. Subclasses paint the bar into an offscreen bitmap in
 * drawBackground and draw the thumb in drawThumb. Each frame, onDraw composes bar and thumb into a
 * second, view-sized bitmap. A size change triggers refresh, which rebuilds the bitmaps. Touches
 * map the finger's x to a value and pass it to applyValue while dragging; on release, the
 * registered listener also receives it. Nothing is drawn or changed by touch until the first size
 * change has created the bitmaps.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import com.MelbeZa.GlassPhotoFrameEditor.R;

public abstract class AbstractSlider extends View {
	protected int handlerRadius = 20;
	protected int barHeight = 5;
	protected int barLeft;

	protected float value = 1.0f;

	protected Bitmap barBitmap;
	protected Canvas barCanvas;

	protected Bitmap sliderBitmap;
	protected Canvas sliderCanvas;

	protected ValueChangedListener valueListener;

	public AbstractSlider(Context context) {
		super(context);
	}

	protected int dimenToPixels(int dimenId){
		return getResources().getDimensionPixelSize(dimenId);
	}

	/**
	 * Reloads the sizes from dimension resources, then rebuilds or reuses the bitmaps and repaints
	 * the bar. The bar starts one thumb radius in, so the thumb's centre can reach both ends
	 * without being clipped.
	 */
	protected void refresh() {
		handlerRadius = dimenToPixels(R.dimen.default_slider_handler_radius);
		barHeight = dimenToPixels(R.dimen.default_slider_bar_height);
		barLeft = handlerRadius;

		// The bitmaps are created on the first refresh and again when the view's size changed;
		// other refreshes redraw into the existing ones.
		if (barBitmap == null || sliderBitmap.getWidth() != getWidth() || sliderBitmap.getHeight() != getHeight()) {
			createBitmaps();
		}

		drawBackground(barCanvas);

		invalidate();
	}

	/**
	 * Requires barLeft and barHeight to be set first, because refresh assigns them before calling
	 * this. The bar bitmap is recreated on every call, while the slider bitmap is replaced only
	 * when the view size differs.
	 */
	protected void createBitmaps() {
		int width = getWidth();
		int height = getHeight();

		int barWidth;

		// With a width of 300 and a radius of 20, the bar is 260 pixels wide.
		barWidth = width - barLeft * 2;

		barBitmap = Bitmap.createBitmap(barWidth, barHeight, Bitmap.Config.ARGB_8888);
		barCanvas = new Canvas(barBitmap);

		if (sliderBitmap == null || sliderBitmap.getWidth() != width || sliderBitmap.getHeight() != height) {
			if (sliderBitmap != null) {
				sliderBitmap.recycle();
			}

			sliderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			sliderCanvas = new Canvas(sliderBitmap);
		}
	}

	protected abstract void drawThumb(Canvas canvas, float left, float top);
	protected abstract void drawBackground(Canvas canvas);
	protected abstract void applyValue(float value);


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (barBitmap == null || sliderCanvas == null) {
			return;
		}

		//draw slider (bar + thumb)
		sliderCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Centres the bar vertically, using integer division of the leftover height.
		sliderCanvas.drawBitmap(barBitmap, barLeft, (getHeight() - barBitmap.getHeight()) / 2, null);
		// Maps value to the thumb centre along the same span the bar covers. With width 300,
		// radius 20 and value 0.5, the result is 20 + 0.5 × 260 = 150.
		float left = handlerRadius + (value * (getWidth() - handlerRadius * 2));
		float top = getHeight() / 2f;

		drawThumb(sliderCanvas, left, top);

		canvas.drawBitmap(sliderBitmap, 0, 0, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize;

		switch (widthMode) {

		//Unspecified size: the spec value is kept as it is
		case MeasureSpec.UNSPECIFIED: {
			widthSize = widthMeasureSpec;
			break;
		}

		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY: {
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}

		default:
			widthSize = 0;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize;

		switch (heightMode) {

		//Unspecified size: the spec value is kept as it is
		case MeasureSpec.UNSPECIFIED: {
			heightSize = heightMeasureSpec;
			break;
		}

		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY: {
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
			break;
		}

		default:
			heightSize = 0;
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		refresh();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {	

		switch (event.getAction()) {

		//value change
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {

			if (barBitmap != null) {
				// Inverse of the thumb mapping in onDraw: x = 150 with barLeft 20 and a bar width
				// of 260 gives 130 / 260 = 0.5. Touches past either end are clamped to 0 or 1 on
				// the next line.
				value =(float) (event.getX() - barLeft) / barBitmap.getWidth();
				value = Math.max(0, Math.min(value, 1));
				applyValue(value);
			} else return true;

			break;
		}

		//final value
		case MotionEvent.ACTION_UP: {
			applyValue(value);

			if (valueListener != null) {
				valueListener.onValueChanged(value);
			}

			break;
		}

		// Other actions, such as cancel, are consumed without a redraw.
		default: return true;
		}

		//update the slider bar
		this.invalidate();

		return true;

	}

	public void setOnValueChangedListener(ValueChangedListener valueListener){
		this.valueListener = valueListener;
	}

}
