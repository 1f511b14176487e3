package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorSelectedListener {

	/**
	 * Called when the positive button is pressed, with the chosen colour (alpha included);
	 * allColors holds the chosen colour alone.
	 */
	public void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors);

}
