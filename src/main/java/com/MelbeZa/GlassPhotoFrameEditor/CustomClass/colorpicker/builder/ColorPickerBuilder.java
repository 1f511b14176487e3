/*
 * Builds an AlertDialog around a vertical stack of the colour wheel and its lightness and alpha
 * sliders, which the constructor creates once. The setters return the builder for chaining.
 * setColumns reaches the wheel at once, but the default colour is only stored until build() pushes
 * it into the wheel and both sliders. The positive button reads the wheel's colour at click time
 * and hands it to a ColorSelectedListener.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.ColorPicker;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider.AlphaSlider;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider.LightnessSlider;
import com.MelbeZa.GlassPhotoFrameEditor.R;

/**
 * Builds the colour dialog: the wheel with a lightness and an alpha slider below it.
 */
public class ColorPickerBuilder {
	private AlertDialog.Builder builder;
	private LinearLayout pickerContainer;
	private ColorPicker colorPicker;
	private int defaultColor = Color.WHITE;

	private ColorPickerBuilder(Context context) {
		builder = new AlertDialog.Builder(context);
		float density = context.getResources().getDisplayMetrics().density;
		// 16 dp in pixels, e.g. 32 at density 2; the bottom gets no padding because the last
		// slider ends the stack.
		int padding = Math.round(16 * density);
		// Room for the slider thumb with some space around it.
		int sliderHeight = context.getResources().getDimensionPixelSize(R.dimen.default_slider_handler_radius) * 3;

		pickerContainer = new LinearLayout(context);
		pickerContainer.setOrientation(LinearLayout.VERTICAL);
		pickerContainer.setPadding(padding, padding, padding, 0);

		colorPicker = new ColorPicker(context);
		// The width fills the container, and the wheel's onMeasure then sets its height equal to
		// that width.
		pickerContainer.addView(colorPicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LightnessSlider lightnessSlider = new LightnessSlider(context);
		// This links the wheel and the slider both ways, since setLightnessSlider also hands the
		// wheel to the slider; it must happen before build() so that setInitialColor reaches the
		// slider.
		colorPicker.setLightnessSlider(lightnessSlider);
		pickerContainer.addView(lightnessSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sliderHeight));

		AlphaSlider alphaSlider = new AlphaSlider(context);
		colorPicker.setAlphaSlider(alphaSlider);
		pickerContainer.addView(alphaSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sliderHeight));
	}

	public static ColorPickerBuilder with(Context context) {
		return new ColorPickerBuilder(context);
	}

	public ColorPickerBuilder setTitle(String title) {
		builder.setTitle(title);
		return this;
	}

	public ColorPickerBuilder setDefaultColor(int color) {
		defaultColor = color;
		return this;
	}

	/**
	 * FLOWER is the only style the wheel draws.
	 */
	public ColorPickerBuilder setStyle(ColorPicker.Style style) {
		return this;
	}

	public ColorPickerBuilder setColumns(int columns) {
		// The wheel lays out its dots again straight away, and again in onSizeChanged once it has
		// a size.
		colorPicker.setColumns(columns);
		return this;
	}

	public ColorPickerBuilder setPositiveButton(String text, final ColorSelectedListener onClickListener) {
		builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Read at click time, so it carries the last tapped dot and the current lightness
				// and alpha.
				int color = colorPicker.getSelectedColor();
				onClickListener.onColorSelected(dialog, color, new Integer[] {color});
			}
		});
		return this;
	}

	public ColorPickerBuilder setNegativeButton(String text, DialogInterface.OnClickListener onClickListener) {
		builder.setNegativeButton(text, onClickListener);
		return this;
	}

	public ColorPickerBuilder setCancelable(boolean cancelable) {
		builder.setCancelable(cancelable);
		return this;
	}

	public AlertDialog build() {
		// Sets hue, saturation, lightness and alpha from the stored colour and updates both
		// sliders; with the default white the wheel starts at full lightness and full alpha.
		colorPicker.setInitialColor(defaultColor);
		builder.setView(pickerContainer);
		return builder.create();
	}
}
