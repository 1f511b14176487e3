/*
 * Receives a text sticker's stored text, typeface and colour when the sticker applies its style.
 */
package com.MelbeZa.GlassPhotoFrameEditor.listener;

import android.graphics.Typeface;

import com.MelbeZa.GlassPhotoFrameEditor.view.TextStickerView;

public interface TextResultListener {
    void applyTextResult(TextStickerView overlay, String text, Typeface typeface, int color);
}
