/*
 * Drives the crop activity with the extras its callers pass: image path, scale flag and a 1:1
 * aspect. A touch drag moves the crop box. Save writes the scaled crop over the same file and
 * returns its path with RESULT_OK. Cancel finishes with RESULT_CANCELED and no result intent.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.CropImage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 7: the crop screen as the home screen and the editor start it (image-path, scale, 1:1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {
    @Test
    public void boxMovedByTouchIsSavedOverThePathAndCancelReturnsNothing() throws Exception {
        // A 400x200 photo, left half red and right half blue; the 1:1 box starts over the middle.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".temp_photo.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, 200, 200, red);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the two halves close to pure red and blue. The pixel check below
            // still leaves slack for JPEG error (red above 200, blue below 60).
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The same path goes in as image-path and is expected back unchanged in the result,
        // because the crop overwrites its input file.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", file.getPath()).putExtra("scale", true)
                .putExtra("aspectX", 1).putExtra("aspectY", 1);

        Activity crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        // Lets work posted during setup run before the box is touched.
        shadowOf(Looper.getMainLooper()).idle();
        View box = crop.findViewById(R.id.crop_image_view);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // The move ends 1000 px left of the down point, far past the image's left edge. The box
        // can only go as far as that edge, so it ends over the red half.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -800, 100, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, -800, 100, 0));
        crop.findViewById(R.id.btn_crop_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals(file.getPath(), shadowOf(crop).getResultIntent().getStringExtra("image-path"));
        assertTrue(crop.isFinishing());
        // The box was dragged to the left edge, so the scaled 1024 square is all red.
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // With scale set, the saved square is 1024 on each side whatever size the box had in photo
        // pixels.
        assertEquals(1024, saved.getWidth());
        assertEquals(1024, saved.getHeight());
        // These points sit near the left edge, the centre and the right edge of the middle row.
        // All must be red, so no column from the blue half entered the crop.
        for (int x : new int[]{10, 512, 1010}) {
            int pixel = saved.getPixel(x, 512);
            assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        }

        // A second activity built from the same intent. Its cancel must leave the result intent
        // null rather than echo the path.
        Activity cancelled = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        cancelled.findViewById(R.id.btn_crop_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
        assertTrue(cancelled.isFinishing());
    }
}
