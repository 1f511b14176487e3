package com.MelbeZa.GlassPhotoFrameEditor.CustomClass;

import android.content.Context;

/**
 * Created by the save screen with its context and a type; it keeps both and does nothing more.
 */
public class CustomClassHelper {
    Context context;
    int type;

    public CustomClassHelper(Context context, int type) {
        this.context = context;
        this.type = type;
    }
}
