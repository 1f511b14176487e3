/*
 * Holds the display's width, height, density and DPI, filled field by field or all at once from a
 * DisplayMetrics, and turns a size and a divisor into a sampling factor.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.metrics;

import android.util.DisplayMetrics;

public class ScreenMetrics {

    private int screenWidth = 0;

    private int screenHeight = 0;

    private float density = 0f;

    private int densityDpi = 0;

    /**
     * Integer division that never goes below 1, so the result can serve as a sample step: size
     * 1080 with percentage 400 gives 2, and size 300 with 400 gives 0, which is raised to 1.
     */
    public int calculateSampleSize(int size, int percentage) {
        return Math.max(1, size / percentage);
    }


    public void setDensity(float density) {
        this.density = density;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setFromMetrics(DisplayMetrics metrics) {
        setScreenWidth(metrics.widthPixels);
        setScreenHeight(metrics.heightPixels);
        setDensity(metrics.density);
        setDensityDpi(metrics.densityDpi);
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }
}
