/*
 * Reads the image path and options from the launching intent, decodes a downsampled bitmap and
 * hands it to the nested CropView. CropView keeps the crop box in that bitmap's pixel coordinates,
 * so saveCrop can cut the same bitmap directly with the box it reads back. onCreate finishes early
 * when decoding fails, because both the view and saveCrop assume the bitmap field is non-null.
 * Save may rescale the cut and then overwrites the source file before finishing with a result.
 */
package com.MelbeZa.GlassPhotoFrameEditor.CustomClass.CropImage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.MelbeZa.GlassPhotoFrameEditor.R;

import java.io.FileOutputStream;

/**
 * Crop screen. Shows the image at the "image-path" extra with a crop box of aspectX:aspectY that
 * is moved by dragging. Save writes the crop over the same file (PNG for a .png path, otherwise
 * JPEG) and returns RESULT_OK with "image-path"; Cancel returns RESULT_CANCELED. With "scale" set,
 * the crop is scaled so its longer side is OUTPUT_SIZE.
 */
public class CropImage extends AppCompatActivity {
    /**
     * Example: a 5000x3000 source gives sample size 4 and decodes to 1250x750.
     */
    private static final int MAX_DECODE_SIZE = 2048;
    /**
     * Applies in both directions, so a small crop is enlarged and a large one shrunk.
     */
    private static final int OUTPUT_SIZE = 1024;
    private String imagePath;
    private boolean scale;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        imagePath = getIntent().getStringExtra("image-path");
        scale = getIntent().getBooleanExtra("scale", false);
        // A missing path and a file BitmapFactory cannot decode both end as RESULT_CANCELED
        // without showing the screen.
        bitmap = imagePath == null ? null : decodeBitmap(imagePath);
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = (CropView) findViewById(R.id.crop_image_view);
        // Missing aspect extras default to 1:1, which gives a square box.
        cropView.setImage(bitmap, getIntent().getIntExtra("aspectX", 1), getIntent().getIntExtra("aspectY", 1));
        findViewById(R.id.btn_crop_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveCrop();
            }
        });
        findViewById(R.id.btn_crop_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Decodes the file, halving the size until its longer side is at most MAX_DECODE_SIZE.
     */
    private Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Trace for 5000 wide: 5000/1 > 2048 gives 2, 2500 > 2048 gives 4, and 1250 stops the
        // loop.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels using the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void saveCrop() {
        RectF rect = cropView.getCropRect();
        int x = Math.round(rect.left);
        int y = Math.round(rect.top);
        // The min keeps rounding from running past the edge: left 100.4 rounds to 100 and width
        // 900.6 to 901, but a 1000-wide bitmap leaves only 900.
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, Math.min(Math.round(rect.width()), bitmap.getWidth() - x),
                Math.min(Math.round(rect.height()), bitmap.getHeight() - y));
        if (scale) {
            // Example: a 600x400 crop gives a factor of about 1.707 and an output of 1024x683.
            float factor = (float) OUTPUT_SIZE / Math.max(cropped.getWidth(), cropped.getHeight());
            // The floor of 1 keeps a very thin crop from scaling to a zero-pixel side.
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * factor)), Math.max(1, Math.round(cropped.getHeight() * factor)), true);
        }
        try {
            FileOutputStream fos = new FileOutputStream(imagePath);
            // Quality 90 only affects JPEG output.
            cropped.compress(imagePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            // The result returns the same path because the crop replaced the file in place.
            setResult(RESULT_OK, new Intent().putExtra("image-path", imagePath));
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write is reported to the caller the same way as a cancel.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Draws the image fitted into the view, dims it outside the crop box and moves the box (kept
     * inside the image) with a drag. The box is held in image pixels.
     */
    public static class CropView extends View {
        private Bitmap image;
        private RectF cropRect;
        private Paint dimPaint = new Paint();
        private Paint borderPaint = new Paint();
        /**
         * Last touch position in view pixels, updated on every event, so the first move is
         * measured from the down point.
         */
        private float lastX, lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Semi-transparent black that darkens the image outside the box.
            dimPaint.setColor(0x99000000);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3);
        }

        /**
         * Starts with the largest box of the aspect that fits, centred in the image.
         */
        public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
            image = bitmap;
            // Example: a 4:3 aspect on a 1000x600 bitmap gives min(1000, 800) = 800 wide and 600
            // high, so the box is (100, 0, 900, 600).
            float width = Math.min(bitmap.getWidth(), (float) bitmap.getHeight() * aspectX / aspectY);
            float height = width * aspectY / aspectX;
            cropRect = new RectF((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                    (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
            invalidate();
        }

        public RectF getCropRect() {
            // Returns a copy, so callers cannot move the live box.
            return new RectF(cropRect);
        }

        private float getScale() {
            // Fit scale shared by drawing and dragging, so a drag distance converts between view
            // and image pixels consistently.
            return Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (image == null) {
                return;
            }
            float s = getScale();
            // Centering offsets for the fitted image inside the view.
            float left = (getWidth() - image.getWidth() * s) / 2;
            float top = (getHeight() - image.getHeight() * s) / 2;
            RectF imageRect = new RectF(left, top, left + image.getWidth() * s, top + image.getHeight() * s);
            RectF box = new RectF(left + cropRect.left * s, top + cropRect.top * s, left + cropRect.right * s, top + cropRect.bottom * s);
            canvas.drawBitmap(image, null, imageRect, null);
            // These four strips cover top, bottom, left and right; the side strips span only the
            // box height, so no area is dimmed twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, box.top, dimPaint);
            canvas.drawRect(imageRect.left, box.bottom, imageRect.right, imageRect.bottom, dimPaint);
            canvas.drawRect(imageRect.left, box.top, box.left, box.bottom, dimPaint);
            canvas.drawRect(box.right, box.top, imageRect.right, box.bottom, dimPaint);
            canvas.drawRect(box, borderPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (image == null) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float s = getScale();
                // A 10-pixel finger move at scale 0.5 moves the box 20 image pixels.
                cropRect.offset((event.getX() - lastX) / s, (event.getY() - lastY) / s);
                // Pushes the box back inside the image, for example +15 when left is -15 or -20
                // when right overshoots by 20. setImage never makes the box wider than the image,
                // so only one side of an axis can need correcting.
                cropRect.offset(Math.max(0, -cropRect.left) - Math.max(0, cropRect.right - image.getWidth()),
                        Math.max(0, -cropRect.top) - Math.max(0, cropRect.bottom - image.getHeight()));
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            // Consuming every event, DOWN included, is what keeps the following moves coming to
            // this view.
            return true;
        }
    }
}
