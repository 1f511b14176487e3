package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.ImageEffects;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;

/**
 * Runs one effect on Glob.currentBitmap off the UI thread and shows the result in imageView. Only mode,
 * set at construction, chooses the effect.
 */
class ImageEffectTask extends AsyncTask<Integer, Void, Bitmap> {
    Context context;
    ImageView imageView;
    int mode;

    public ImageEffectTask(int mode, ImageView imageView, Context context) {
        this.mode = mode;
        this.imageView = imageView;
        this.context = context;
    }

    // Applies the effect selected by mode to the shared bitmap; mode 0 or an unknown mode returns it unchanged.
    protected Bitmap processImage(Integer... numArr) {
        if (this.mode != 0) {
            if (this.mode == 1) {
                return ImageEffects.applyBrightness(Glob.currentBitmap, 80);
            }
            if (this.mode == 2) {
                return ImageEffects.applyContrast(Glob.currentBitmap, 10.0d);
            }
            if (this.mode == 3) {
                return ImageEffects.applyInvert(Glob.currentBitmap);
            }
            if (this.mode == 4) {
                return ImageEffects.applyTint(Glob.currentBitmap, Color.CYAN);
            }
            if (this.mode == 5) {
                return ImageEffects.applyTint(Glob.currentBitmap, Color.YELLOW);
            }
            if (this.mode == 6) {
                return ImageEffects.applyBoost(Glob.currentBitmap, 1, 40.0f);
            }
            if (this.mode == 7) {
                return ImageEffects.applyColorFilter(Glob.currentBitmap, 255.0d, 0.0d, 0.0d);
            }
            if (this.mode == 8) {
                return ImageEffects.applyNoise(Glob.currentBitmap);
            }
            if (this.mode == 9) {
                return ImageEffects.applyDepth(Glob.currentBitmap, 32);
            }
            if (this.mode == 10) {
                return ImageEffects.applyHueShift(Glob.currentBitmap, 100);
            }
        }
        // For mode 0 or any value outside 1 to 10, this is the shared Glob.currentBitmap object itself,
        // so the view displays that same instance.
        return Glob.currentBitmap;
    }

    /**
     * Called from onPostExecute, so it runs on the UI thread, where updating the ImageView is
     * allowed.
     */
    protected void showImage(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        this.imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(Integer... numArr) {
        // The execute() arguments play no part in choosing the effect.
        return processImage(numArr);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showImage(bitmap);
    }
}
