package com.MelbeZa.GlassPhotoFrameEditor.CustomClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports keys reaching it before the input method handles them, such as back
 * while the keyboard is open.
 */
public class TextColorEditText extends EditText {
    private KeyImeChangeListener keyImeChangeListener;

    public interface KeyImeChangeListener {
        void onKeyImeChange(int keyCode, KeyEvent event);
    }

    public TextColorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {
        keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyImeChange(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
