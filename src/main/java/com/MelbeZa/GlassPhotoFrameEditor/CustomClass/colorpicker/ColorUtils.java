package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker;

import android.graphics.Color;

/**
 * Colour helpers for the picker and its sliders; lightness is the HSV value (brightness).
 */
public class ColorUtils {

	/**
	 * Alpha as a fraction of 255, e.g. 0x80FF0000 gives about 0.5.
	 */
	public static float getAlphaPercent(int argb) {
		return Color.alpha(argb) / 255f;
	}

	/**
	 * The opaque colour with the hue and saturation of color and the given lightness (0..1).
	 */
	public static int colorAtLightness(int color, float lightness) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] = lightness;
		return Color.HSVToColor(hsv);
	}

	public static float lightnessOfColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[2];
	}
}
