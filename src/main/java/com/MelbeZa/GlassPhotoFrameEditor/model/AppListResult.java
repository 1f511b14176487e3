package com.MelbeZa.GlassPhotoFrameEditor.model;

/**
 * index stays -1 and label empty until set.
 */
public class AppListResult {
    String label = "";
    int index = -1;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
