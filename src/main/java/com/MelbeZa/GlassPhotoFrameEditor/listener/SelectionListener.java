/*
 * Declares a listener interface with no methods to implement.
 */
package com.MelbeZa.GlassPhotoFrameEditor.listener;

public interface SelectionListener {
}
