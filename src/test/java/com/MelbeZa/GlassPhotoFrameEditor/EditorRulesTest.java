package com.MelbeZa.GlassPhotoFrameEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.MelbeZa.GlassPhotoFrameEditor.Activity.Add_EffectActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import moc.Demomodule.pathpicker.DefaultPaths;
import moc.Demomodule.pathpicker.StoragePathPrefs;
import stubs.media.MediaStoreStandIn;

/**
 * The rules the editor's jobs rest on: createFramedImage's square crop and frame scaling, the
 * stack blur's edges, and the save's fallback to the default folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {
    @Before
    public void setUp() {
        MediaStoreStandIn.register();
        Glob.frameIndex = 0;
    }

    /** Three equal bands, red, green and blue, across the longer side. */
    private static Bitmap bands(int width, int height) {
        int[] pixels = new int[width * height];
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = colors[width > height ? i % width * 3 / width : i / width * 3 / height];
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    @Test
    public void framedImageKeepsTheCentredSquareAndShrinksALargeFrameByNineTenths() {
        // Landscape keeps the middle columns, portrait the middle rows: the green band fills the canvas.
        for (Bitmap photo : new Bitmap[]{bands(600, 200), bands(200, 600)}) {
            Add_EffectActivity editor = EditorTest.startEditor(photo).get();
            Bitmap framed = EditorTest.framedAfter(editor, null);
            assertEquals(800, framed.getWidth());
            assertEquals(800, framed.getHeight());
            for (int xy : new int[]{100, 700}) {
                assertEquals(Color.GREEN, framed.getPixel(xy, xy));
            }
            // The 640 px frame leaves less than 200 px free, so it shrinks once to 576 px, centred, and
            // the photo takes that size along the shorter side.
            assertEquals(0, Color.alpha(framed.getPixel(400, 400)));
            View photoView = editor.findViewById(R.id.tc_iv_main_bmp);
            assertEquals(576, photo.getWidth() > photo.getHeight() ? photoView.getLayoutParams().height : photoView.getLayoutParams().width);
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h1400dp-mdpi")
    public void framedImageIsRenderedAt1920OnScreensWiderThan800AndEnlargesASmallFrameByTenNinths() {
        Add_EffectActivity editor = EditorTest.startEditor(bands(300, 300)).get();
        Bitmap framed = EditorTest.framedAfter(editor, null);
        assertEquals(1920, framed.getWidth());
        assertEquals(1920, framed.getHeight());
        // The 640 px frame becomes 711 px; the square photo takes that less 310 on both sides.
        View photoView = editor.findViewById(R.id.tc_iv_main_bmp);
        assertEquals(401, photoView.getLayoutParams().width);
        assertEquals(401, photoView.getLayoutParams().height);
    }

    @Test
    public void stackBlurRepeatsTheEdgePixelsAndWeighsARadiusOf20() {
        // Red is 0 left of column 300 and 255 from it; green likewise by row; blue is 128 everywhere.
        int[] pixels = new int[600 * 600];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(i % 600 < 300 ? 0 : 255, i / 600 < 300 ? 0 : 255, 128);
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 600, 600, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap framed = EditorTest.framedAfter(EditorTest.startEditor(photo).get(), null);

        // Corners see only their own colour beyond the edge, so they keep it exactly.
        assertEquals(Color.rgb(0, 0, 128), framed.getPixel(0, 0));
        assertEquals(Color.rgb(255, 0, 128), framed.getPixel(799, 0));
        assertEquals(Color.rgb(0, 255, 128), framed.getPixel(0, 799));
        assertEquals(Color.rgb(255, 255, 128), framed.getPixel(799, 799));
        // Canvas x 400 is photo column 300: the triangle of radius 20 gives 231 of 441 weight to red 255.
        assertEquals(Color.rgb(255 * 231 / 441, 0, 128), framed.getPixel(400, 100));
    }

    @Test
    public void saveFallsBackToTheDefaultFolderWhenTheChosenOneCannotBeWritten() throws Exception {
        Add_EffectActivity editor = EditorTest.startEditor(bands(300, 300)).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File plainFile = new File(editor.getFilesDir(), "not_a_folder");
        assertTrue(plainFile.createNewFile());
        StoragePathPrefs.saveStoragePath(editor, new File(plainFile, "photos").getPath());

        editor.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent saveScreen = shadowOf(editor).getNextStartedActivity();
        File saved = new File(saveScreen.getStringExtra("SavePath"));
        assertEquals(new File(DefaultPaths.photoFrameFolder), saved.getParentFile());
        assertEquals(DefaultPaths.photoFrameFolder, StoragePathPrefs.loadStoragePath(editor));
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(image.getWidth(), image.getHeight());
        EditorTest.assertMediaStoreRow(saved);
    }
}
