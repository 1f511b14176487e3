package com.MelbeZa.GlassPhotoFrameEditor.e;

/**
 * Declares no methods, so implementing it only marks a type.
 */
public interface SelectionListener {
}
