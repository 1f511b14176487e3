/*
 * Callback that receives a slider's final value, between 0 and 1, when the finger lifts.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider;

public interface ValueChangedListener {

	public void onValueChanged(float value);

}
