package com.MelbeZa.GlassPhotoFrameEditor.CustomClass;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Random;

/**
 * Pixel effects for the effect previews. Each one reads the source pixels and returns a new
 * ARGB_8888 bitmap of the same size; the source is left unchanged and alpha is kept.
 */
public class ImageEffects {
    private static int[] readPixels(Bitmap src) {
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return pixels;
    }

    private static Bitmap createResult(Bitmap src, int[] pixels) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return result;
    }

    private static int clamp(double value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }

    /**
     * Brightness: adds level to R, G and B.
     */
    public static Bitmap applyBrightness(Bitmap src, int level) {
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) + level), clamp(Color.green(p) + level), clamp(Color.blue(p) + level));
        }
        return createResult(src, pixels);
    }

    /**
     * Contrast: factor is a percentage; each channel's distance from mid grey is scaled by
     * ((100 + factor) / 100) squared, so 10 gives 1.21.
     */
    public static Bitmap applyContrast(Bitmap src, double factor) {
        double contrast = Math.pow((100 + factor) / 100, 2);
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), clamp((Color.red(p) - 127.5) * contrast + 127.5),
                    clamp((Color.green(p) - 127.5) * contrast + 127.5), clamp((Color.blue(p) - 127.5) * contrast + 127.5));
        }
        return createResult(src, pixels);
    }

    /**
     * Invert: each of R, G and B becomes 255 minus itself.
     */
    public static Bitmap applyInvert(Bitmap src) {
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] ^ 0x00ffffff;
        }
        return createResult(src, pixels);
    }

    /**
     * Tint: multiplies each channel by the same channel of color over 255, so cyan removes red.
     */
    public static Bitmap applyTint(Bitmap src, int color) {
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), Color.red(p) * Color.red(color) / 255,
                    Color.green(p) * Color.green(color) / 255, Color.blue(p) * Color.blue(color) / 255);
        }
        return createResult(src, pixels);
    }

    /**
     * Boost: raises one channel (1 red, 2 green, 3 blue) by percent.
     */
    public static Bitmap applyBoost(Bitmap src, int channel, float percent) {
        double scale = 1 + percent / 100.0;
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = Color.red(p);
            int g = Color.green(p);
            int b = Color.blue(p);
            if (channel == 1) {
                r = clamp(r * scale);
            } else if (channel == 2) {
                g = clamp(g * scale);
            } else if (channel == 3) {
                b = clamp(b * scale);
            }
            pixels[i] = Color.argb(Color.alpha(p), r, g, b);
        }
        return createResult(src, pixels);
    }

    /**
     * Colour filter: scales R, G and B by red, green and blue over 255, so (255, 0, 0) keeps only
     * red.
     */
    public static Bitmap applyColorFilter(Bitmap src, double red, double green, double blue) {
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) * red / 255),
                    clamp(Color.green(p) * green / 255), clamp(Color.blue(p) * blue / 255));
        }
        return createResult(src, pixels);
    }

    /**
     * Noise: adds one random offset between -40 and 40 to R, G and B of each pixel.
     */
    public static Bitmap applyNoise(Bitmap src) {
        Random random = new Random();
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int noise = random.nextInt(81) - 40;
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) + noise), clamp(Color.green(p) + noise), clamp(Color.blue(p) + noise));
        }
        return createResult(src, pixels);
    }

    /**
     * Colour depth: rounds each channel down to a multiple of depth, so 32 leaves 8 levels.
     */
    public static Bitmap applyDepth(Bitmap src, int depth) {
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), Color.red(p) - Color.red(p) % depth,
                    Color.green(p) - Color.green(p) % depth, Color.blue(p) - Color.blue(p) % depth);
        }
        return createResult(src, pixels);
    }

    /**
     * Hue tint: turns each pixel's hue by amount degrees, keeping saturation and value.
     */
    public static Bitmap applyHueShift(Bitmap src, int amount) {
        float[] hsv = new float[3];
        int[] pixels = readPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            Color.colorToHSV(pixels[i], hsv);
            hsv[0] = ((hsv[0] + amount) % 360 + 360) % 360;
            pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsv);
        }
        return createResult(src, pixels);
    }
}
