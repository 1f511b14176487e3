/*
 * Runs the photo-frame editing screen: a picked and cropped photo is shown over a blurred copy of
 * itself that has a frame-shaped hole cut out, and the user can tint, brighten, fade or blur the
 * photo and lay text and emoji stickers on top. Shared state lives in Glob: currentBitmap is the
 * photo every effect starts from, frameIndex picks the frame, and filteredBitmap holds the last
 * framed background. BlurTask rebuilds that background off the UI thread through applyStackBlur
 * and createFramedImage, which also sets the frame size that updateImageLayout reads. Tool-bar
 * clicks go through onclickhandler, which toggles one option panel at a time via showOptionPanel
 * and selectToolButton. Saving captures saveLayout's drawing cache, writes a JPEG and opens
 * SaveImageActivity, sometimes only after an interstitial ad closes or a storage permission is
 * granted.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.CropImage.CropImage;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.HorizontalListView;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.TextColorEditText;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.TouchImageView;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.ColorPicker;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.builder.ColorPickerBuilder;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.builder.ColorSelectedListener;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.EmojiPicker;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.adapter.ColorAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.adapter.EffectAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.adapter.EmojiPagerAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.adapter.FrameGalleryAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.listener.TextResultListener;
import com.MelbeZa.GlassPhotoFrameEditor.view.TextStickerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;

import moc.Demomodule.pathpicker.StoragePathPrefs;

public class Add_EffectActivity extends AppCompatActivity implements TextResultListener {
    /**
     * Request codes for the storage permission prompt; onRequestPermissionsResult uses them to
     * resume either saveImage or pickImage once access is granted.
     */
    public static int REQUEST_STORAGE_SAVE=1,REQUEST_STORAGE_GALLERY=2;
    /**
     * Size of the square canvas that createFramedImage draws on. Both start at 800; the first
     * createFramedImage call on a screen wider than 800 pixels raises them to 1920, and they keep
     * that value for the rest of the activity. frameWidth and frameHeight hold the scaled frame
     * size from the last such call and drive updateImageLayout.
     */
    int maxWidth=800,maxHeight=800,frameWidth,frameHeight;
    /**
     * originalBitmap is the decoded crop result. filteredBitmap is only assigned in
     * onActivityResult, while BlurTask writes its result straight to Glob.filteredBitmap.
     */
    Bitmap originalBitmap,filteredBitmap;
    RelativeLayout topLayout,saveLayout,textEmojiLayout;
    File tempFile;
    ImageView mainFrame,backButton;
    TouchImageView mainImage;
    HorizontalListView frameList,effectList;
    HorizontalScrollView scrollView;
    LinearLayout buttonLayout,blurLayout,opacityLayout,brightnessLayout;
    FrameGalleryAdapter frameAdapter;
    EffectAdapter effectAdapter;
    SeekBar brightnessSeekBar,opacitySeekBar,primarySeekBar,backgroundSeekBar;
    TextView headerText,opacityHint,brightnessHint;
    String colorFilterName;
    Animation slideInAnimation,slideOutAnimation;
    AppUtils screenHelper;
    LinearLayout.LayoutParams opacityLabelParams,brightnessLabelParams;
    /**
     * Request codes for the gallery picker and the crop screen, matched in onActivityResult.
     */
    public static int REQUEST_PICK_IMAGE = 14;
    public static int REQUEST_CROP_IMAGE = 16;
    /**
     * Last opacity applied to mainImage by the opacity seek bar.
     */
    float alphaValue;
    /**
     * Both arrays are filled lazily on first use by selectToolButton and showOptionPanel; their
     * indexes are the TOOL_ and TOOL_PANEL_ constants.
     */
    View[] toolButtons;
    View[] optionPanels;
    Typeface headerTypeface;

    /**
     * Working values of the text dialog: showTextDialog seeds them, its listeners update them, and
     * the Done button reads them to render the sticker bitmap.
     */
    private Typeface textTypeface;
    private int textColor;
    private String inputText = "";
    /**
     * Counts the hint scrolls of the tool bar; the runnable in setupListeners stops after two.
     */
    int scrollCount=0;
    /**
     * Scratch rectangle shared by both seek bar listeners, so measuring the hint text allocates
     * nothing on each progress change.
     */
    Rect textBounds=new Rect();
    /**
     * Kept as a field, so a new text starts with the font where the header cycling last stopped.
     */
    int fontIndex = 0;

    /*<b>call while tapping on blur option</b>*/
    private void toggleBlurPanel() {
        // Toggles the blur panel. If the panel is showing, every panel is hidden, no tool button
        // stays selected and slideInAnimation plays. Otherwise only the blur panel is shown, its
        // button is selected and slideOutAnimation plays. The frame, brightness and light toggles
        // follow the same pattern.
        LinearLayout target;
        Animation animation;
        if (blurLayout.getVisibility() == View.VISIBLE) {
            showOptionPanel(TOOL_PANEL_NONE);
            selectToolButton(TOOL_NONE);
            target = blurLayout;
            animation = slideInAnimation;
        } else {
            showOptionPanel(TOOL_PANEL_BLUR);
            selectToolButton(TOOL_BLUR);
            target = blurLayout;
            animation = slideOutAnimation;
        }
        target.startAnimation(animation);
    }

    /**
     * Hides the handles of every sticker in textEmojiLayout, so neither a tap on the layout nor a
     * save leaves editing controls visible. Each child is cast to TextStickerView; any failure is
     * caught and printed, which ends the loop.
     */
    private void hideControlItems() {
        try {
            int childCount = textEmojiLayout.getChildCount();

            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    ((TextStickerView) textEmojiLayout.getChildAt(i)).setControlItemsHidden(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends tempFile's path to CropImage with a 1:1 aspect ratio, so the crop comes back square;
     * onActivityResult picks it up under REQUEST_CROP_IMAGE.
     */
    private void startCropActivity() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    private void exitWithTransition() {
        // Calls the superclass directly because this class's onBackPressed only opens the exit
        // dialog; going through it would show the dialog again instead of closing the screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    /**
     * Estimates the text bitmap height as one line height (descent plus the rounded positive
     * ascent) per line, plus 50 pixels of slack. For two lines with ascent 460 and descent 120,
     * that is 2 * 580 + 50 = 1210.
     */
    private int measureTextHeight(Paint paint, float ascent, String text) {
        int height = 0;
        for (String line : text.split("\n")) {
            height += (int) (paint.descent() + ascent);
        }
        return height + 50;

    }

    /**
     * Returns the width of the widest line, each line trimmed and rounded to the nearest pixel;
     * the Done handler uses it as the sticker bitmap width. A line measuring 240.6 pixels counts
     * as 241.
     */
    private int measureTextWidth(Paint paint, String text) {
        int maxWidth = 0;
        for (String line : text.split("\n")) {
            int lineWidth = (int) (paint.measureText(line.trim()) + 0.5f);
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
        }
        return maxWidth;
    }

    // Stack blur: a horizontal pass into the channel arrays, then a vertical pass back into the pixels
    private Bitmap applyStackBlur(Bitmap originalBitmap, float scale, int radius) {
        // Works on a scaled copy; every caller here passes scale 1.0, so the copy is full size.
        // Returns null when radius is below 1 and also when any step throws. Only the red, green
        // and blue channels are blurred, and each pixel's alpha is kept in the second pass.
        try {
            Bitmap srcBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    Math.round(originalBitmap.getWidth() * scale),
                    Math.round(originalBitmap.getHeight() * scale), false);
            // copy with true makes a mutable bitmap, which setPixels needs at the end.
            Bitmap blurred = srcBitmap.copy(srcBitmap.getConfig(), true);
            if (radius < 1) {
                return null;
            }
            int width = blurred.getWidth();
            int height = blurred.getHeight();
            int pixelCount = width * height;
            int[] pixels = new int[pixelCount];
            blurred.getPixels(pixels, 0, width, 0, 0, width, height);
            int widthMax = width - 1;
            int heightMax = height - 1;
            // div is the window width of 2 * radius + 1 pixels; with radius 20 it is 41.
            int div = radius + radius + 1;
            int[] rArr = new int[pixelCount];
            int[] gArr = new int[pixelCount];
            int[] bArr = new int[pixelCount];
            // vmin is sized to the longer side so both passes can reuse it for their look-ahead
            // indexes.
            int[] vmin = new int[Math.max(width, height)];
            // Weights in the window rise 1, 2, ..., radius + 1 and fall back, summing to (radius +
            // 1) squared, which equals divSum. dv is a lookup table that divides any weighted sum
            // (at most 255 * divSum) by divSum. With radius 20, divSum is 441 and dv has 112,896
            // entries, so dv[882] is 2.
            int divSum = (div + 1) >> 1;
            divSum *= divSum;
            int dvLength = divSum * 256;
            int[] dv = new int[dvLength];
            for (int i = 0; i < dvLength; i++) {
                dv[i] = i / divSum;
            }
            // Circular buffer of the div pixels currently in the window, holding red, green and
            // blue for each; stackPointer marks its centre.
            int[][] stack = (int[][]) Array.newInstance(int.class, new int[]{div, 3});
            int divRadius = radius + 1;
            // yi walks every pixel in row-major order during the horizontal pass; yw is the index
            // of the current row's first pixel.
            int yi = 0;
            int yw = 0;
            for (int y = 0; y < height; y++) {
                int rSum = 0;
                int gSum = 0;
                int bSum = 0;
                int rinSum = 0;
                int routSum = 0;
                int ginSum = 0;
                int goutSum = 0;
                int binSum = 0;
                int boutSum = 0;
                // Primes the window for the row's first pixel. Positions left of the edge reuse
                // pixel 0, so the edge colour is repeated. The weighted sums (rSum) use weight
                // radius + 1 - abs(i); the incoming sums (rinSum) collect the right half, and the
                // outgoing sums (routSum) collect the left half plus the centre.
                for (int i = -radius; i <= radius; i++) {
                    int p = pixels[yi + Math.min(widthMax, Math.max(i, 0))];
                    int[] sir = stack[i + radius];
                    sir[0] = (p & 0xff0000) >> 16;
                    sir[1] = (p & 0xff00) >> 8;
                    sir[2] = p & 0xff;
                    int rbs = divRadius - Math.abs(i);
                    rSum += sir[0] * rbs;
                    gSum += sir[1] * rbs;
                    bSum += sir[2] * rbs;
                    if (i > 0) {
                        rinSum += sir[0];
                        ginSum += sir[1];
                        binSum += sir[2];
                    } else {
                        routSum += sir[0];
                        goutSum += sir[1];
                        boutSum += sir[2];
                    }
                }
                int stackPointer = radius;
                // Slides the window one pixel right per step. It writes the averaged value and
                // drops the outgoing half from the weighted sum. It then replaces the oldest stack
                // slot with the pixel radius + 1 to the right, clamped at the last column, and
                // moves the new centre from the incoming to the outgoing sums. This order keeps
                // each step constant in cost whatever the radius.
                for (int x = 0; x < width; x++) {
                    rArr[yi] = dv[rSum];
                    gArr[yi] = dv[gSum];
                    bArr[yi] = dv[bSum];
                    rSum -= routSum;
                    gSum -= goutSum;
                    bSum -= boutSum;
                    int[] sir = stack[(stackPointer - radius + div) % div];
                    routSum -= sir[0];
                    goutSum -= sir[1];
                    boutSum -= sir[2];
                    // The clamped look-ahead column depends only on x, so it is computed on the
                    // first row and reused for every later row.
                    if (y == 0) {
                        vmin[x] = Math.min(x + radius + 1, widthMax);
                    }
                    int p = pixels[yw + vmin[x]];
                    sir[0] = (p & 0xff0000) >> 16;
                    sir[1] = (p & 0xff00) >> 8;
                    sir[2] = p & 0xff;
                    rinSum += sir[0];
                    ginSum += sir[1];
                    binSum += sir[2];
                    rSum += rinSum;
                    gSum += ginSum;
                    bSum += binSum;
                    stackPointer = (stackPointer + 1) % div;
                    sir = stack[stackPointer % div];
                    routSum += sir[0];
                    goutSum += sir[1];
                    boutSum += sir[2];
                    rinSum -= sir[0];
                    ginSum -= sir[1];
                    binSum -= sir[2];
                    yi++;
                }
                yw += width;
            }
            // Vertical pass: the same sliding window runs down each column, reading the
            // horizontally blurred channel arrays and writing back into pixels.
            for (int x = 0; x < width; x++) {
                int rSum = 0;
                int gSum = 0;
                int bSum = 0;
                int rinSum = 0;
                int routSum = 0;
                int ginSum = 0;
                int goutSum = 0;
                int binSum = 0;
                int boutSum = 0;
                // yp starts radius rows above the top; Math.max(0, yp) maps those rows to row 0,
                // repeating the top edge just as the horizontal pass repeats the left edge.
                int yp = -radius * width;
                for (int i = -radius; i <= radius; i++) {
                    int index = Math.max(0, yp) + x;
                    int[] sir = stack[i + radius];
                    sir[0] = rArr[index];
                    sir[1] = gArr[index];
                    sir[2] = bArr[index];
                    int rbs = divRadius - Math.abs(i);
                    rSum += rArr[index] * rbs;
                    gSum += gArr[index] * rbs;
                    bSum += bArr[index] * rbs;
                    if (i > 0) {
                        rinSum += sir[0];
                        ginSum += sir[1];
                        binSum += sir[2];
                    } else {
                        routSum += sir[0];
                        goutSum += sir[1];
                        boutSum += sir[2];
                    }
                    if (i < heightMax) {
                        yp += width;
                    }
                }
                int index = x;
                int stackPointer = radius;
                for (int y = 0; y < height; y++) {
                    // Keeps the pixel's alpha byte and replaces the three colour bytes with the
                    // blurred averages.
                    pixels[index] = pixels[index] & ~0xffffff | dv[rSum] << 16 | dv[gSum] << 8 | dv[bSum];
                    rSum -= routSum;
                    gSum -= goutSum;
                    bSum -= boutSum;
                    int[] sir = stack[(stackPointer - radius + div) % div];
                    routSum -= sir[0];
                    goutSum -= sir[1];
                    boutSum -= sir[2];
                    // Row offsets of the look-ahead pixel, clamped to the last row, are cached on
                    // the first column because they do not depend on x.
                    if (x == 0) {
                        vmin[y] = Math.min(y + divRadius, heightMax) * width;
                    }
                    int p = vmin[y] + x;
                    sir[0] = rArr[p];
                    sir[1] = gArr[p];
                    sir[2] = bArr[p];
                    rinSum += sir[0];
                    ginSum += sir[1];
                    binSum += sir[2];
                    rSum += rinSum;
                    gSum += ginSum;
                    bSum += binSum;
                    stackPointer = (stackPointer + 1) % div;
                    sir = stack[stackPointer];
                    routSum += sir[0];
                    goutSum += sir[1];
                    boutSum += sir[2];
                    rinSum -= sir[0];
                    ginSum -= sir[1];
                    binSum -= sir[2];
                    index += width;
                }
            }
            blurred.setPixels(pixels, 0, width, 0, 0, width, height);
            return blurred;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Crops the source to a centred square and cuts the frame shape out of it
    private Bitmap createFramedImage(Bitmap sourceBitmap, int frameIndex) {
        // The frame is picked by index into Glob.frameResources; an index outside that array throws.
        Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(), Glob.frameResources[frameIndex]);
        // A portrait source keeps its full width and is cut vertically around its middle; a
        // landscape or square source keeps its full height. For 600x800, the crop starts at y =
        // 400 - 300 = 100 and is 600x600.
        if(sourceBitmap.getWidth()<sourceBitmap.getHeight()){
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, sourceBitmap.getHeight() / 2 - sourceBitmap.getWidth() / 2, sourceBitmap.getWidth(), sourceBitmap.getWidth());
        }
        else if(sourceBitmap.getWidth()>=sourceBitmap.getHeight()){
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, sourceBitmap.getWidth() / 2 - sourceBitmap.getHeight() / 2, 0, sourceBitmap.getHeight(), sourceBitmap.getHeight());
        }

        frameWidth = frameBitmap.getWidth();
        frameHeight = frameBitmap.getHeight();
        // On screens wider than 800 pixels the canvas becomes 1920 square; the fields keep that
        // value, so this switch happens at most once per activity.
        if (screenHelper.getScreenWidth(this) > maxWidth) {
            maxHeight = 1920;
            maxWidth = 1920;
        }
        int leftMargin;
        int topMargin;
        int s;
        // A frame that fits within the canvas minus 200 horizontally and minus 150 vertically is
        // enlarged by 10/9. A larger frame is shrunk by 9/10 and then, while still too big, by
        // 9/10, 8/10 and 7/10. On an 800 canvas, a 500x500 frame becomes 555x555, while a
        // 1000x1000 frame goes 900, 810, 648, 453.
        if (frameBitmap.getWidth() <= maxWidth - 200 && frameBitmap.getHeight() <= maxHeight - 150) {
            frameWidth = (frameWidth * 10) / 9;
            s = (frameHeight * 10) / 9;
            frameHeight = s;
        } else {
            frameWidth = (frameWidth * 9) / 10;
            frameHeight = (frameHeight * 9) / 10;
            if (frameWidth > maxWidth - 200 || frameHeight > maxHeight - 150) {
                frameWidth = (frameWidth * 9) / 10;
                frameHeight = (frameHeight * 9) / 10;
                if (frameWidth > maxWidth - 200 || frameHeight > maxHeight - 150) {
                    frameWidth = (frameWidth * 8) / 10;
                    frameHeight = (frameHeight * 8) / 10;
                    if (frameWidth > maxWidth - 200 || frameHeight > maxHeight - 150) {
                        frameWidth = (frameWidth * 7) / 10;
                        s = (frameHeight * 7) / 10;
                        frameHeight = s;
                    }
                }
            }
        }
        // Centres the frame on the canvas. If it still overhangs an edge, it is shrunk again by
        // 9/10, then 8/10, then 7/10 as needed, recentring each time; after the third step the
        // margins are used as they stand.
        topMargin=(maxHeight - frameHeight) / 2;
        leftMargin=(maxWidth - frameWidth) / 2;
        if (leftMargin < 0 || topMargin < 0) {
            frameWidth = frameWidth * 9 / 10;
            s = frameHeight * 9 / 10;
            frameHeight = s;
            topMargin=(maxHeight - frameHeight) / 2;
            leftMargin=(maxWidth - frameWidth) / 2;
            if (leftMargin < 0 || topMargin < 0) {
                frameWidth = frameWidth * 8 / 10;
                s=frameHeight * 8 / 10;
                frameHeight = s;
                topMargin=(maxHeight - frameHeight) / 2;
                leftMargin=(maxWidth - frameWidth) / 2;
                if (leftMargin < 0 || topMargin < 0) {
                    frameWidth = frameWidth * 7 / 10;
                    s=frameHeight * 7 / 10;
                    frameHeight = s;
                    topMargin=(maxHeight - frameHeight) / 2;
                    leftMargin=(maxWidth - frameWidth) / 2;
                }
            }
        }
        // The whole canvas is first filled with the square source stretched to size. The frame is
        // then drawn with DST_OUT, which removes destination pixels wherever the frame is opaque,
        // so the result is the blurred photo with a transparent area shaped like the frame.
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(Bitmap.createScaledBitmap(sourceBitmap, maxWidth, maxHeight, false), 0.0f, 0.0f, null);
        canvas.drawBitmap(Bitmap.createScaledBitmap(frameBitmap, frameWidth, frameHeight, false), leftMargin, topMargin, paint);
        paint.setXfermode(null);
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into the folder that StoragePathPrefs returns,
     * named from the app name plus the current time in milliseconds. Any exception switches the
     * write to saveToDefaultFolder. On success the file is registered in MediaStore by its path
     * and SaveImageActivity opens on it.
     */
    private void saveToGallery(Bitmap bitmap) {

        File saveDir = new File(StoragePathPrefs.loadStoragePath(this));
        saveDir.mkdirs();

        File file = new File(saveDir, getResources().getString(R.string.app_name) + System.currentTimeMillis() + ".jpg");

        String saveFilePath = file.getPath();

        if (file.exists()) {
            file.delete();
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            saveFilePath=saveToDefaultFolder(bitmap);
        }
        // Nothing was saved when the fallback write failed as well.
        if (saveFilePath == null) {
            return;
        }
        Toast.makeText(getApplicationContext(), "Save Successfully", Toast.LENGTH_LONG).show();
        // Registering the path in the shared image collection lets gallery apps list the new file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, saveFilePath);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
        openSaveScreen(new File(saveFilePath));

    }

    /**
     * Picks the sticker text size from the trimmed length: under 10 characters gives 500, over 20
     * gives 100, and 10 to 20 gives 300. "Hello" gets 500 and a 15-character phrase gets 300.
     */
    private void adjustTextSize(Paint paint) {
        float textSize = 300.0f;
        if (inputText.trim().length() < 10) {
            textSize = 500.0f;
        } else if (inputText.trim().length() > 20) {
            textSize = 100.0f;
        }
        paint.setTextSize(textSize);
    }

    /**
     * Each of the three colour rows takes a third of red, green and blue, so every channel
     * receives the same average and the image turns grey; alpha passes through unchanged.
     */
    private void applyGrayscale(ImageView imageView) {
        imageView.setColorFilter(new ColorMatrixColorFilter(new float[]{0.33f, 0.33f, 0.33f, 0.0f, 0.0f, 0.33f, 0.33f, 0.33f, 0.0f, 0.0f, 0.33f, 0.33f, 0.33f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f}));
    }

    /**
     * Hands the saved path to SaveImageActivity under the "SavePath" extra.
     */
    private void openSaveScreen(File file) {
        Intent intent = new Intent(this, SaveImageActivity.class);
        intent.putExtra("SavePath", file.getPath());
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; closing the streams is left to the caller.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {

        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return;
            }
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Downscales to 40 % before blurring, so a 1000x800 photo is blurred at 400x320 and is
     * returned at that size. On API levels below 17 the downscaled copy is returned unblurred.
     * ScriptIntrinsicBlur accepts radii above 0 up to 25, and the only caller passes values above
     * 0.
     */
    private Bitmap applyRenderScriptBlur(Bitmap originalBitmap, int radius) {
        Bitmap bitmap;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                Math.round(originalBitmap.getWidth() * 0.4f),
                Math.round(originalBitmap.getHeight() * 0.4f), false);
        bitmap = Bitmap.createBitmap(scaledBitmap);
        if (Build.VERSION.SDK_INT >= 17) {
            RenderScript rs = RenderScript.create(this);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation input = Allocation.createFromBitmap(rs, scaledBitmap);
            Allocation output = Allocation.createFromBitmap(rs, bitmap);
            blur.setRadius(radius);
            blur.setInput(input);
            blur.forEach(output);
            output.copyTo(bitmap);
            // Each call makes its own context, so it is released here.
            input.destroy();
            output.destroy();
            blur.destroy();
            rs.destroy();
        }
        return bitmap;
    }

    /**
     * Performs the same JPEG write as saveToGallery in the fallback folder and returns the
     * absolute path, which saveToGallery then registers in MediaStore.
     */
    private String saveToDefaultFolder(Bitmap bitmap) {
        // resetStoragePath supplies the fallback folder. null is returned if this write also
        // fails.
        File folder = new File(StoragePathPrefs.resetStoragePath(this));
        folder.mkdirs();
        File file = new File(folder, getResources().getString(R.string.app_name) + System.currentTimeMillis() + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return file.getAbsoluteFile().toString();

    }

    /**
     * Opens a full-screen text editor dialog. With null text it prepares a new white sticker in
     * the font at fontIndex; otherwise it edits stickerView, starting from its text, font and
     * colour. Done renders the text into a bitmap and either updates the given sticker or adds a
     * new one to textEmojiLayout; applyTextResult is the way an existing sticker comes back here.
     */
    private void showTextDialog(final TextStickerView stickerView, final String text, final Typeface typeface, final int color) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setContentView(R.layout.text_layout);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final TextColorEditText editText_custom_text = (TextColorEditText) dialog.findViewById(R.id.et_custom_text);
        TextView textView_done = (TextView) dialog.findViewById(R.id.tv_done);
        final ImageView imageView_pen = (ImageView) dialog.findViewById(R.id.iv_pen);
        ImageView imageView_back_home = (ImageView) dialog.findViewById(R.id.iv_back_home);
        final TextView headerName = (TextView) dialog.findViewById(R.id.tv_header_name);
        HorizontalListView horizontalListView = (HorizontalListView) dialog.findViewById(R.id.horizontal_list_view);
        final ArrayList<Integer> colors = Glob.colorList;
        horizontalListView.setAdapter(new ColorAdapter(this, colors));

        editText_custom_text.setFocusable(true);
        editText_custom_text.requestFocus();
        editText_custom_text.setHint("Your text");
        if (text != null) {
            editText_custom_text.setText(text);
            inputText = text;
            textTypeface = typeface;
            textColor = color;
            imageView_pen.setColorFilter(color);
        } else {
            // Taking fontIndex modulo the array length keeps the index in range as header taps
            // keep raising it; with 8 fonts, fontIndex 9 selects font 1.
            textTypeface = Typeface.createFromAsset(getAssets(), Glob.fontPaths[fontIndex % Glob.fontPaths.length]);
            textColor = Color.WHITE;
        }
        headerName.setText(getResources().getStringArray(R.array.font_name)[fontIndex % getResources().getStringArray(R.array.font_name).length]);

        editText_custom_text.setTypeface(textTypeface);
        editText_custom_text.setTextColor(textColor);
        editText_custom_text.setHintTextColor(getResources().getColor(R.color.transparent_light));
        // Back on the keyboard closes the whole dialog instead of only hiding the keyboard, and no
        // sticker is created or changed.
        editText_custom_text.setKeyImeChangeListener(new TextColorEditText.KeyImeChangeListener() {
            public void onKeyImeChange(int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }

            }
        });
        dialog.show();
        headerName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                fontIndex++;
                textTypeface = Typeface.createFromAsset(getAssets(), Glob.fontPaths[fontIndex % Glob.fontPaths.length]);
                headerName.setText(getResources().getStringArray(R.array.font_name)[fontIndex % getResources().getStringArray(R.array.font_name).length]);
                editText_custom_text.setTypeface(textTypeface);
            }
        });
        editText_custom_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // inputText follows every edit, because Done renders from this field rather than from
            // the edit box.
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                inputText = charSequence.toString();

            }
        });
        // Glob.colorList holds colour resource ids, which are resolved to colour values before
        // use.
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                textColor = getResources().getColor(colors.get(i));
                editText_custom_text.setTextColor(ContextCompat.getColor(dialog.getContext(), colors.get(i)));
                imageView_pen.setColorFilter(ContextCompat.getColor(dialog.getContext(), colors.get(i)));
            }
        });
        imageView_back_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        imageView_pen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens a colour-wheel picker with red preselected. Ok applies the chosen colour
                // to textColor, the text and the pen icon; Cancel keeps the current colour.
                ColorPickerBuilder.with(Add_EffectActivity.this).setTitle("Choose color").setDefaultColor(Color.RED).setStyle(ColorPicker.Style.FLOWER).setColumns(12).setPositiveButton("Ok", new ColorSelectedListener() {
                    public void onColorSelected(DialogInterface dialogInterface, int selectedColor, Integer[] allColors) {
                        textColor = selectedColor;
                        editText_custom_text.setTextColor(selectedColor);
                        imageView_pen.setColorFilter(selectedColor);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setCancelable(false).build().show();

            }
        });
        textView_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Text that is blank after trimming creates no sticker; the dialog closes either
                // way.
                if (!editText_custom_text.getText().toString().trim().isEmpty()) {
                    Paint paint = new Paint();
                    adjustTextSize(paint);
                    paint.setTypeface(textTypeface);
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setColor(textColor);
                    int textWidth = measureTextWidth(paint, inputText.trim());
                    // The rounded positive ascent is the first baseline, so the first line's tops
                    // are not clipped; each later line moves down one full line height. With
                    // ascent 460 and descent 120, the baselines sit at y = 460, 1040 and 1620.
                    float ascent = (float) ((int) (-paint.ascent() + 0.5f));
                    Bitmap textBitmap = Bitmap.createBitmap(textWidth, measureTextHeight(paint, ascent, inputText.trim()), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(textBitmap);
                    for (String line : inputText.split("\n")) {
                        canvas.drawText(line, 0.0f, ascent, paint);
                        ascent += -paint.ascent() + paint.descent();
                    }
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), textBitmap);

                    // Editing updates the existing sticker view instead of adding another one. A
                    // new sticker is appended to textEmojiLayout, so it draws above earlier
                    // stickers.
                    if (stickerView != null) {
                        stickerView.setImageDrawable(bitmapDrawable);
                        stickerView.setText(inputText, textTypeface, textColor);
                        stickerView.owner = Add_EffectActivity.this;
                    } else {
                        TextStickerView textStickerView = new TextStickerView(Add_EffectActivity.this);
                        textStickerView.setImageDrawable(bitmapDrawable);
                        textStickerView.setText(inputText, textTypeface, textColor);
                        textStickerView.owner = Add_EffectActivity.this;
                        textEmojiLayout.addView(textStickerView);
                    }

                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds an identity colour matrix with brightness added as an offset to red, green and blue;
     * results are clamped to 0..255 and alpha is unchanged. An offset of 40 lifts a channel value
     * of 100 to 140, and -40 lowers it to 60.
     */
    private ColorMatrixColorFilter createBrightnessFilter(int brightness) {
        ColorMatrix brightnessMatrix;
        brightnessMatrix = new ColorMatrix();
        brightnessMatrix.set(new float[]{
                1,
                0,
                0,
                0,
                brightness,
                0,
                1,
                0,
                0,
                brightness,
                0,
                0,
                1,
                0,
                brightness,
                0,
                0,
                0,
                1,
                0
        });
        ColorMatrix temp = new ColorMatrix();
        temp.set(brightnessMatrix);
        return new ColorMatrixColorFilter(temp);
    }

    /**
     * Indexes into toolButtons; TOOL_NONE means no button is selected.
     */
    private static final int TOOL_NONE = -1;
    private static final int TOOL_GALLERY = 0;
    private static final int TOOL_FRAME = 1;
    private static final int TOOL_EFFECT = 2;
    private static final int TOOL_BRIGHTNESS = 3;
    private static final int TOOL_LIGHT = 4;
    private static final int TOOL_STICKER = 5;
    private static final int TOOL_TEXT = 6;
    private static final int TOOL_BLUR = 7;
    /**
     * Looks up the eight buttons on the first call, clears every selection, then selects the given
     * one. Only ids above TOOL_GALLERY get selected, so TOOL_NONE and TOOL_GALLERY both leave
     * every button unselected.
     */
    private void selectToolButton(int toolId) {
        if (toolButtons == null) {
            toolButtons = new View[8];
            toolButtons[TOOL_GALLERY] = findViewById(R.id.btn_gallery);
            toolButtons[TOOL_FRAME] = findViewById(R.id.btn_frame);
            toolButtons[TOOL_EFFECT] = findViewById(R.id.btn_effect);
            toolButtons[TOOL_BRIGHTNESS] = findViewById(R.id.btn_brightness);
            toolButtons[TOOL_LIGHT] = findViewById(R.id.btn_light);
            toolButtons[TOOL_STICKER] = findViewById(R.id.btn_sticker);
            toolButtons[TOOL_TEXT] = findViewById(R.id.btn_text);
            toolButtons[TOOL_BLUR] = findViewById(R.id.btn_blur);
        }
        for (int i = 0; i < toolButtons.length; i++)
            toolButtons[i].setSelected(false);
        if (toolId > TOOL_GALLERY)
            toolButtons[toolId].setSelected(true);
    }
    /**
     * Indexes into optionPanels; TOOL_PANEL_NONE hides all of them. These values differ from the
     * TOOL_ ids, so the two sets must not be swapped.
     */
    private static final int TOOL_PANEL_NONE = -1;
    private static final int TOOL_PANEL_FRAME = 0;
    private static final int TOOL_PANEL_EFFECT = 1;
    private static final int TOOL_PANEL_BRIGHTNESS = 2;
    private static final int TOOL_PANEL_OPACITY = 3;
    private static final int TOOL_PANEL_BLUR = 4;
    /**
     * After each call at most one panel is visible: all five are set GONE first, then the
     * requested one is shown.
     */
    private void showOptionPanel(int panelId) {
        if (optionPanels == null) {
            optionPanels = new View[5];
            optionPanels[TOOL_PANEL_FRAME] = findViewById(R.id.hori_lv_add_effect_activity);
            optionPanels[TOOL_PANEL_EFFECT] = findViewById(R.id.scrol_effect);
            optionPanels[TOOL_PANEL_BRIGHTNESS] = findViewById(R.id.ll_brightness);
            optionPanels[TOOL_PANEL_OPACITY] = findViewById(R.id.ll_opacity);
            optionPanels[TOOL_PANEL_BLUR] = findViewById(R.id.ll_blur);
        }
        for (int i = 0; i < optionPanels.length; i++)
            optionPanels[i].setVisibility(View.GONE);
        if (panelId >= TOOL_PANEL_FRAME)
            optionPanels[panelId].setVisibility(View.VISIBLE);
    }

    /**
     * Must run after setContentView and before setupListeners, which uses every field set here.
     */
    private void initViews() {
        saveLayout = (RelativeLayout) findViewById(R.id.rlsave);
        mainImage = (TouchImageView) findViewById(R.id.tc_iv_main_bmp);
        topLayout = (RelativeLayout) findViewById(R.id.rltop);
        textEmojiLayout = (RelativeLayout) findViewById(R.id.rl_text_emoji);
        buttonLayout = (LinearLayout) findViewById(R.id.ll_button);
        headerText = (TextView) findViewById(R.id.tv_header);
        effectAdapter = new EffectAdapter(this);
        mainFrame = (ImageView) findViewById(R.id.mainfram);
        backButton = (ImageView) findViewById(R.id.iv_back);
        primarySeekBar = (SeekBar) findViewById(R.id.sb_primary);
        backgroundSeekBar = (SeekBar) findViewById(R.id.sb_background);
        scrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview);
        opacityHint = (TextView) findViewById(R.id.tv_opacity_hint);
        brightnessHint = (TextView) findViewById(R.id.tv_brightness_hint);
        opacityLayout = (LinearLayout) findViewById(R.id.ll_opacity);
        brightnessLayout = (LinearLayout) findViewById(R.id.ll_brightness);
        blurLayout = (LinearLayout) findViewById(R.id.ll_blur);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.out);
        effectList = (HorizontalListView) findViewById(R.id.scrol_effect);
        frameList = (HorizontalListView) findViewById(R.id.hori_lv_add_effect_activity);
        brightnessSeekBar = (SeekBar) findViewById(R.id.sb_brightness);
        opacitySeekBar = (SeekBar) findViewById(R.id.sb_opacity);
        frameAdapter = new FrameGalleryAdapter(this);
        screenHelper=new AppUtils();
    }
    private void setupListeners() {
        // Glob.mode is set to 0 here and to 1 once an effect is picked.
        Glob.mode = 0;
        try {
            // Builds the first framed background from Glob.currentBitmap at blur radius 20; this
            // and updateImageLayout below need Glob.currentBitmap to be set before the activity
            // starts.
            new BlurTask().execute(new Integer[]{Integer.valueOf(20)});
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        try {
            // Posted so it runs after layout, when mainFrame has a measured width. saveLayout
            // becomes a square of that width, and that square is the area saveImage captures.
            mainFrame.post(new Runnable() {
                public void run() {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mainFrame.getMeasuredWidth(), mainFrame.getMeasuredWidth());
                    saveLayout.setLayoutParams(layoutParams);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // filteredBitmap is still null at this point; BlurTask later stores its result in
        // Glob.filteredBitmap directly.
        Glob.filteredBitmap = filteredBitmap;
        mainImage.setImageBitmap(Glob.currentBitmap);

        updateImageLayout();
        // Scrolls the tool bar right after 1 s and back left 0.5 s later. With scrollCount 0 it
        // scrolls right and reposts itself; with 1 it scrolls left, the count reaches 2, and it
        // stops.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (scrollCount % 2 == 0)
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                else
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);

                Add_EffectActivity.this.scrollCount++;
                if (Add_EffectActivity.this.scrollCount < 2) {
                    scrollView.postDelayed(this, 500L);
                }
            }
        };

        scrollView.postDelayed(r, 1000L);


        selectToolButton(TOOL_FRAME);
        frameList.setAdapter(frameAdapter);
        headerTypeface = Typeface.createFromAsset(getAssets(), "Candara.ttf");
        headerText.setTypeface(headerTypeface);
        headerText.setText(getResources().getString(R.string.app_name));
        // Choosing a frame stores its index in Glob and rebuilds the background at blur radius 20,
        // whatever the background seek bar shows.
        frameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                Glob.frameIndex = i;

                new BlurTask().execute(new Integer[]{Integer.valueOf(20)});

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmExit();
            }
        });
        // Every touch on the layout first hides all sticker handles; returning false leaves the
        // event to the layout's own handling.
        textEmojiLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideControlItems();
                return false;
            }
        });
        effectList.setAdapter(effectAdapter);
        effectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {

                // Index 0 restores the untinted photo, 1 turns it grey, and 2 to 10 reload
                // Glob.currentBitmap and multiply it by one colour resource each. Any filter set
                // here replaces a brightness filter, since both use mainImage's single colour
                // filter.
                Glob.mode=1;

                if (i == 0) {
                    colorFilterName = "none";
                    mainImage.clearColorFilter();
                    mainImage.setImageBitmap(Glob.currentBitmap);
                } else if (i == 1) {
                    colorFilterName = "britness";
                    applyGrayscale(mainImage);
                    updateImageLayout();
                } else if (i == 2) {

                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.colmir_purple_pressed), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "contras";
                } else if (i == 3) {

                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.collage_green), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "invert";
                } else if (i == 4) {
                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.yellow_layout_pressed), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "cyan";
                } else if (i == 5) {
                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.colmir_red), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "yellow";
                } else if (i == 6) {
                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.com_facebook_blue), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "boost";
                } else if (i == 7) {
                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.lime), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "colorfilter";
                } else if (i == 8) {
                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "flea";
                } else if (i == 9) {
                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "depth32";
                } else if (i == 10) {

                    mainImage.setImageBitmap(Glob.currentBitmap);

                    mainImage.setColorFilter(getResources().getColor(R.color.tree), PorterDuff.Mode.MULTIPLY);
                    colorFilterName = "tint";
                }
            }
        });
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {

                // The hint label's layout params are fetched once and then reused.
                if (brightnessLabelParams == null) {
                    brightnessLabelParams = (LinearLayout.LayoutParams) brightnessHint.getLayoutParams();
                }
                // On API 16 and later the hint is moved so its text is centred over the thumb, at
                // the thumb centre minus half the text width. With the thumb centre at 300 and
                // text 20 pixels wide, the left margin is 290.
                if (Build.VERSION.SDK_INT >= 16) {
                    Rect bounds = brightnessSeekBar.getThumb().getBounds();
                    brightnessHint.setText(String.valueOf(i));
                    brightnessHint.getPaint().getTextBounds(brightnessHint.getText().toString(), 0, brightnessHint.getText().length(), textBounds);
                    brightnessLabelParams.setMargins(bounds.centerX() - (textBounds.width() / 2), 0, 0, 0);
                    brightnessHint.setLayoutParams(brightnessLabelParams);
                } else {
                    brightnessHint.setText(String.valueOf(i));
                }
                Log.d("_Add_effect_actvt", "i: " + i);
                // Progress is shifted by 128, so 128 leaves the photo unchanged, lower values
                // darken it and higher ones brighten it; progress 200 adds 72 to each channel.
                mainImage.setColorFilter(createBrightnessFilter(i - 128));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        primarySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                // Blurs the current photo on the UI thread, using the seek bar value as the
                // radius; 0 shows the sharp photo again. Each change starts from
                // Glob.currentBitmap, so blurs do not build on one another.
                if (i > 0) {

                    mainImage.setImageBitmap(applyRenderScriptBlur(Glob.currentBitmap, i));

                } else {

                    mainImage.setImageBitmap(Glob.currentBitmap);

                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        backgroundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                // Every change above 0 starts a new BlurTask, each with its own progress dialog,
                // and rebuilds the framed background at that radius.
                if (i > 0) {
                    new BlurTask().execute(new Integer[]{Integer.valueOf(i)});
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // tempFile receives picked images for the crop screen. It lives on external storage when
        // that is mounted and in app-internal files otherwise.
        tempFile = "mounted".equals(Environment.getExternalStorageState()) ? new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg") : new File(getFilesDir(), "temp_photo.jpg");
        // These progress changes happen before the listener is attached, so they move the thumb
        // without changing mainImage's alpha.
        opacitySeekBar.setProgress(opacitySeekBar.getMax());
        opacitySeekBar.setProgress(8);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {

                if (opacityLabelParams == null) {
                    opacityLabelParams = (LinearLayout.LayoutParams) opacityHint.getLayoutParams();
                }
                if (Build.VERSION.SDK_INT >= 16) {
                    Rect bounds = opacitySeekBar.getThumb().getBounds();
                    opacityHint.setText(String.valueOf(i));
                    opacityHint.getPaint().getTextBounds(opacityHint.getText().toString(), 0, opacityHint.getText().length(), textBounds);
                    opacityLabelParams.setMargins(bounds.centerX() - (textBounds.width() / 2), 0, 0, 0);
                    opacityHint.setLayoutParams(opacityLabelParams);
                } else {
                    opacityHint.setText(String.valueOf(i));
                }
                try {
                    // Alpha is (progress + 2) / 10, so progress 8 gives full opacity and 0 gives
                    // 0.2.
                    alphaValue = (i + 2) / 10.0f;

                    mainImage.setAlpha(alphaValue);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }
    /**
     * Yes calls saveImage and No leaves the screen. The dialog is cancelable, so back or an
     * outside tap dismisses it and keeps the editor open.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.confirmation_dialog));
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                saveImage();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                exitWithTransition();

            }
        });
        builder.show();
    }
    /**
     * Hides sticker handles, panels and button selections first so they do not appear in the
     * capture. saveLayout's drawing cache is the saved image; onResume turns the cache off again,
     * so the next save captures fresh content.
     */
    private void saveImage() {
        hideControlItems();
        showOptionPanel(TOOL_PANEL_NONE);
        selectToolButton(TOOL_NONE);
        try {
            saveLayout.setDrawingCacheEnabled(true);
            Glob.savedBitmap = saveLayout.getDrawingCache();
            saveToGallery(Glob.savedBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void openEmojiPicker() {
        showEmojiPanel();
    }
    /**
     * Shows emoji in a paged, sliding full-screen dialog. Nothing is added while the dialog is
     * open: the choice is read from EmojiPicker when the dialog closes.
     */
    private void showEmojiPanel() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        dialog.setContentView(R.layout.emoji_layout);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final SlidingUpPanelLayout slidingPanel = (SlidingUpPanelLayout) dialog.findViewById(R.id.sliding_layout);
        ViewPager viewPager = (ViewPager) dialog.findViewById(R.id.vp_emoji);
        TabLayout tabLayout = (TabLayout) dialog.findViewById(R.id.tab_layout);
        View outsideArea = dialog.findViewById(R.id.view_dummy);
        ImageView iv_line = (ImageView) dialog.findViewById(R.id.iv_line);
        viewPager.setAdapter(new EmojiPagerAdapter(this, Glob.emojiResources.length, dialog));
        tabLayout.setupWithViewPager(viewPager);
        iv_line.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The handle changes expanded to collapsed and anchored to expanded; in the
                // collapsed state a tap does nothing.
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }

            }
        });
        outsideArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                dialog.dismiss();
            }
        });
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View view, float v) {
                // A slide offset of 0 means the panel has reached its collapsed bottom position,
                // which closes the dialog.
                if (v == 0.0) {

                    dialog.dismiss();
                }
            }

            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        dialog.show();
        // -1 means no emoji is chosen. After the sticker is added, the choice is reset to -1 so
        // the same emoji is not added again, here or in onResume.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if (EmojiPicker.getInstance().getSelectedEmoji() != -1) {
                    TextStickerView stickerView = new TextStickerView(Add_EffectActivity.this);
                    stickerView.setImageResource(EmojiPicker.getInstance().getSelectedEmoji());
                    textEmojiLayout.addView(stickerView);
                    EmojiPicker.getInstance().setSelectedEmoji(-1);
                }
            }
        });
    }

    /**
     * A null sticker and null text select the new-text path of showTextDialog.
     */
    private void addText() {
        showTextDialog(null,null,null,0);
    }
    /*<b>call while tapping on frame option</b>*/
    private void toggleFramePanel() {
        HorizontalListView target;
        Animation animation;
        if (frameList.getVisibility() == View.VISIBLE) {
            showOptionPanel(TOOL_PANEL_NONE);
            selectToolButton(TOOL_NONE);
            target = frameList;
            animation = slideInAnimation;
        } else {
            showOptionPanel(TOOL_PANEL_FRAME);
            selectToolButton(TOOL_FRAME);
            target = frameList;
            animation = slideOutAnimation;
        }
        target.startAnimation(animation);
    }
    /*<b>call while tapping on effect option</b>*/
    private void toggleEffectPanel() {
        // Unlike the other toggles, this one passes the same variable first as a panel id and then
        // as a tool id. TOOL_NONE equals TOOL_PANEL_NONE, so the hide branch serves both calls.
        int toolId = TOOL_NONE;
        if (effectList.getVisibility() == View.VISIBLE) {
            effectList.startAnimation(slideInAnimation);
            toolId = TOOL_NONE;
            showOptionPanel(toolId);
        } else {
            effectList.startAnimation(slideOutAnimation);
            toolId = TOOL_PANEL_EFFECT;
            showOptionPanel(toolId);
            toolId = TOOL_EFFECT;
        }
        selectToolButton(toolId);
        effectAdapter.notifyDataSetChanged();
        // The shared flag is cleared only after the effect list has been refreshed.
        Glob.effectsDirty = false;
    }
    /*<b>call while tapping on brightness option</b>*/
    private void toggleBrightnessPanel() {
        LinearLayout target;
        Animation animation;
        if (brightnessLayout.getVisibility() == View.VISIBLE) {
            showOptionPanel(TOOL_PANEL_NONE);
            selectToolButton(TOOL_NONE);
            target = brightnessLayout;
            animation = slideInAnimation;
        } else {
            showOptionPanel(TOOL_PANEL_BRIGHTNESS);
            selectToolButton(TOOL_BRIGHTNESS);
            target = brightnessLayout;
            animation = slideOutAnimation;
        }
        target.startAnimation(animation);
    }
    /**
     * Light here means the opacity panel, which fades mainImage.
     */
    private void toggleLightPanel() { // call while tapping on light option
        LinearLayout target;
        Animation animation;
        if (opacityLayout.getVisibility() == View.VISIBLE) {
            showOptionPanel(TOOL_PANEL_NONE);
            selectToolButton(TOOL_NONE);
            target = opacityLayout;
            animation = slideInAnimation;
        } else {
            showOptionPanel(TOOL_PANEL_OPACITY);
            selectToolButton(TOOL_LIGHT);
            target = opacityLayout;
            animation = slideOutAnimation;
        }
        target.startAnimation(animation);
    }
    private void updateImageLayout() {
        // On screens wider than 800 pixels the image view is 310 pixels smaller than the frame
        // size; on a 1000-wide screen with frameWidth 1200, a portrait photo gets a width of 890.
        int extraPadding = screenHelper.getScreenWidth(this) > 800 ? 310 : 0;
        // A landscape image gets a fixed height and a portrait image a fixed width, each taken
        // from the last createFramedImage size; a square image gets both.
        RelativeLayout.LayoutParams imageViewLayoutParams = Glob.currentBitmap.getHeight() < Glob.currentBitmap.getWidth() ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, frameHeight - extraPadding) : Glob.currentBitmap.getHeight() > Glob.currentBitmap.getWidth() ? new RelativeLayout.LayoutParams(frameWidth - extraPadding, RelativeLayout.LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(frameWidth - extraPadding, frameHeight - extraPadding);
        mainImage.setLayoutParams(imageViewLayoutParams);
    }
    /**
     * Without storage permission, it asks for it on API 23 and later, and
     * onRequestPermissionsResult calls pickImage again once access is granted; on older versions
     * nothing happens.
     */
    private void pickImage() {
        if (AppUtils.hasStoragePermission(this)) {
            try {
                Intent pickPhoto = new Intent("android.intent.action.GET_CONTENT");
                pickPhoto.setType("image/*");
                startActivityForResult(pickPhoto,REQUEST_PICK_IMAGE);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_STORAGE_GALLERY);
        }

    }
    /**
     * TextResultListener callback: reopens the text dialog on the given sticker with its text,
     * font and colour.
     */
    @Override
    public void applyTextResult(TextStickerView stickerView,String text, Typeface typeface, int color) {
        showTextDialog(stickerView,text,typeface,color);
    }
    /**
     * When loaded, this interstitial is shown before saving, and onAdClosed in onCreate carries on
     * with the save.
     */
    InterstitialAd interstitialAd;
    /**
     * An interstitial can be shown only once, so a new one is loaded each time one closes.
     */
    public void requestInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Rebuilds the framed, blurred background off the UI thread; its Integer parameter is the blur
     * radius. Callers create a new task for each run, because an AsyncTask can execute only once.
     */
    private class BlurTask extends AsyncTask<Integer, Void, Bitmap> {
        ProgressDialog progressDialog = null;

        /**
         * Any exception, including one caused by a null blur result, ends in null, which
         * showBlurResult ignores apart from closing the progress dialog.
         */
        protected Bitmap blurInBackground(Integer... params) {
            try {

                Bitmap blurred = applyStackBlur(Glob.currentBitmap, 1.0f, params[0]);
                return  createFramedImage(blurred, Glob.frameIndex);

            } catch (Exception e) {
                return null;
            }
        }
        /**
         * Runs on the UI thread. A successful result replaces mainFrame's image and
         * Glob.filteredBitmap, then resizes mainImage to the new frame size.
         */
        protected void showBlurResult(Bitmap resultBitmap) {
            super.onPostExecute(resultBitmap);
            progressDialog.dismiss();

            if (resultBitmap != null) {
                mainFrame.setImageBitmap(resultBitmap);
                Glob.filteredBitmap = resultBitmap;
                updateImageLayout();
            }
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return blurInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            showBlurResult(resultBitmap);

        }

        /**
         * The non-cancelable progress dialog blocks input until the task finishes; if show throws,
         * the error is printed and the task still runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Add_EffectActivity.this, R.style.MyTheme);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            try{
            progressDialog.show();}catch (Exception e){e.printStackTrace();}
        }
    }

    /**
     * Loads the first interstitial, then sets up views and listeners in that order;
     * FLAG_FULLSCREEN hides the status bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_effect_two);
        interstitialAd = new InterstitialAd(this);
        // Set the ad unit id
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));


        // Set the AdListener
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestInterstitialAd();
                // After the ad closes, the save the user asked for goes ahead, or the permission
                // prompt appears and its result handler performs the save.
                if (AppUtils.hasStoragePermission(Add_EffectActivity.this)) {
                    saveImage();
                } else if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_STORAGE_SAVE);
                }

            }
        });

        // Make a request to load an interstitial
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initViews();
        setupListeners();


    }

    /**
     * Each click first hides sticker handles and refreshes the effect list. Gallery, sticker and
     * text act once and leave no button selected; frame, effect, brightness, light and blur toggle
     * their panels.
     */
    public void onclickhandler(View view){
        hideControlItems();
        effectAdapter.notifyDataSetChanged();
        switch (view.getId()){
            case R.id.btn_gallery:
                pickImage();
                selectToolButton(TOOL_NONE);
                break;
            case R.id.btn_frame:
                toggleFramePanel();
                break;
            case R.id.btn_effect:
                toggleEffectPanel();
                break;
            case R.id.btn_brightness:
                toggleBrightnessPanel();
                break;
            case R.id.btn_light:
                toggleLightPanel();
                break;
            case R.id.btn_sticker:
                openEmojiPicker();
                selectToolButton(TOOL_NONE);
                break;
            case R.id.btn_text:
                addText();
                selectToolButton(TOOL_NONE);
                break;
            case R.id.btn_blur:
                toggleBlurPanel();
                break;
            case R.id.tv_save:
                // When an ad is loaded, the save is deferred to onAdClosed; otherwise it happens
                // now or after the permission prompt.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }else
                if (AppUtils.hasStoragePermission(this)) {
                    saveImage();
                } else if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_STORAGE_SAVE);
                }
                break;
        }
    }

    /**
     * Handles two steps. A picked image is copied into tempFile and sent to the crop screen. The
     * crop result is decoded from tempFile into originalBitmap and Glob.currentBitmap, then framed
     * over its own blur at radius 20. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE) {
                // The picked content is copied to tempFile, whose path the crop screen receives.
                // Both streams close also when the copy fails.
                try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                     FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    startCropActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CROP_IMAGE) {
                try {
                    // The returned path only decides whether to go on; the bitmap itself is read
                    // from tempFile.
                    String path = data.getStringExtra("image-path");
                    if (path == null) {
                        return;
                    }
                    originalBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                    Glob.currentBitmap = originalBitmap;
                     mainImage.setImageBitmap(Glob.currentBitmap);
                    try{
                    // If blurring or framing throws, the sharp photo is used as the background
                    // instead.
                    filteredBitmap = createFramedImage(applyStackBlur(Glob.currentBitmap, 1.0f, 20), Glob.frameIndex);}
                    catch (Exception e){e.printStackTrace();
                        filteredBitmap=Glob.currentBitmap;
                    }
                    updateImageLayout();
                    Glob.filteredBitmap = filteredBitmap;
                    mainFrame.setImageBitmap(filteredBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Closes any open panel and asks whether to save first; the screen closes only through the
     * dialog's No button.
     */
    @Override
    public void onBackPressed() {
        selectToolButton(TOOL_NONE);
        showOptionPanel(TOOL_PANEL_NONE);
        confirmExit();
    }
    /**
     * Resumes whichever action asked for permission, chosen by request code; a refusal does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_SAVE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { saveImage(); }
        if (requestCode == REQUEST_STORAGE_GALLERY && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { pickImage(); }
    }

    /**
     * Also adds an emoji chosen while the activity was paused, then clears the choice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        saveLayout.setDrawingCacheEnabled(false);
        if (EmojiPicker.getInstance().getSelectedEmoji() != -1){
            TextStickerView stickerView = new TextStickerView(Add_EffectActivity.this);
            stickerView.setImageResource(EmojiPicker.getInstance().getSelectedEmoji());
            textEmojiLayout.addView(stickerView);
            EmojiPicker.getInstance().setSelectedEmoji(-1);
        }
    }

}
