package com.MelbeZa.GlassPhotoFrameEditor.e;

import android.graphics.Typeface;

import com.MelbeZa.GlassPhotoFrameEditor.f.Sticker;

/**
 * Receives a sticker's text, typeface and color when its style is applied.
 */
public interface StyleListener {
    void onStyleChanged(Sticker overlay, String text, Typeface typeface, int color);
}
