package com.MelbeZa.GlassPhotoFrameEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.Activity.Add_EffectActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Activity.SaveImageActivity;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.CropImage.CropImage;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.colorpicker.ColorPicker;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.slider.AlphaSlider;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.EmojiPicker;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.view.TextStickerView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import moc.Demomodule.pathpicker.StoragePathPrefs;
import stubs.media.MediaStoreStandIn;

/**
 * Jobs 8-16: the editor, started as the home screen starts it after a crop (the cropped photo in
 * Glob.currentBitmap and Glob.originalBitmap, then a plain Intent).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Kept so a test can pause and resume the editor, which addEmojiSticker needs.
     */
    private ActivityController<Add_EffectActivity> controller;
    private Add_EffectActivity editor;

    @Before
    public void setUp() {
        MediaStoreStandIn.register();
        // Every test starts on the first frame, which the frame test expects to be the circle.
        Glob.frameIndex = 0;
        // -1 means no emoji is picked, so a pick left over from another test cannot add a sticker
        // on resume.
        EmojiPicker.getInstance().setSelectedEmoji(-1);
    }

    /**
     * The editor takes its photo from Glob.currentBitmap and Glob.originalBitmap rather than from
     * intent extras, so both must be set before the activity is built. Waiting for the first
     * framed render means callers start from a drawn screen. The method is static so
     * EditorRulesTest can reuse it.
     */
    static ActivityController<Add_EffectActivity> startEditor(Bitmap photo) {
        Glob.currentBitmap = photo;
        Glob.originalBitmap = photo;
        ActivityController<Add_EffectActivity> controller = Robolectric.buildActivity(Add_EffectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), Add_EffectActivity.class)).setup();
        framedAfter(controller.get(), null);
        return controller;
    }

    /** Waits (bounded) until the framed background shows a bitmap other than previous. */
    static Bitmap framedAfter(Activity editor, Bitmap previous) {
        ImageView frame = editor.findViewById(R.id.mainfram);
        // Up to 500 rounds of idling and a 20 ms sleep, about 10 s in all, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A new render is recognised by a different Bitmap object, not by its pixels. Passing
            // null accepts the first bitmap shown.
            if (frame.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) frame.getDrawable()).getBitmap() != previous) {
                return ((BitmapDrawable) frame.getDrawable()).getBitmap();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and falls through to the failure.
                break;
            }
        }
        fail("the framed background was not rendered");
        // fail always throws; this return only satisfies Java's rule that the method yields a
        // value.
        return null;
    }

    /**
     * Red rises with the column, green with the row, and blue stays at 128, so each pixel has a
     * known colour. For example, at 300x300, column 150 of row 0 is rgb(150*255/300 = 127, 0,
     * 128).
     */
    static Bitmap photo(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(i % width * 255 / width, i / width * 255 / height, 128);
        }
        // The bitmap built from the array is immutable; the copy with true is mutable, so code
        // that draws into the photo can do so.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private void start() {
        controller = startEditor(photo(300, 300));
        editor = controller.get();
    }

    private void click(int id) {
        // Idling afterwards lets anything the click posted run before the test asserts.
        editor.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // The event has a single pointer at time 0, with the coordinates taken as given relative
        // to the view it is sent to.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger down and up on the item of a horizontal strip. */
    private static void tapItem(ViewGroup strip, int position) {
        View item = strip.getChildAt(position);
        // The child's left is in content coordinates, so the strip's scroll is subtracted. For
        // example, an item at left 200 and width 100 in a strip scrolled by 50 is hit at x 200.
        float x = item.getLeft() + item.getWidth() / 2f - strip.getScrollX();
        float y = item.getTop() + item.getHeight() / 2f;
        // The down and up go to the strip rather than a performClick on the child, so the strip's
        // own tap handling picks the item.
        touch(strip, MotionEvent.ACTION_DOWN, x, y);
        touch(strip, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search that checks the root first and returns the first view of the type, or
     * null. It is used for picker views that have no id to look up.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private ViewGroup stickers() {
        return editor.findViewById(R.id.rl_text_emoji);
    }

    private TextStickerView addEmojiSticker() {
        // An emoji picked while the editor was paused is added when it resumes.
        EmojiPicker.getInstance().pickEmoji(Glob.emojiResources[0][0]);
        // The emoji is picked through the singleton, and pausing then resuming the editor is what
        // makes it add the sticker. The new sticker is the container's last child.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return (TextStickerView) stickers().getChildAt(stickers().getChildCount() - 1);
    }

    /**
     * At xxhdpi, 360dp is 1080 px, which is wider than 800, so the frame renders at 1920.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void frameCutsItsShapeOutOfTheBlurredPhotoAndAnotherFrameRendersAgain() {
        start();
        Bitmap circle = framedAfter(editor, null);
        assertEquals(1920, circle.getWidth());
        // frame_1 is a circle: its middle is cut out, the square's corner around it keeps the photo.
        assertEquals(0, Color.alpha(circle.getPixel(960, 960)));
        assertEquals(255, Color.alpha(circle.getPixel(700, 700)));
        assertEquals(255, Color.alpha(circle.getPixel(10, 10)));
        assertPhotoFillsTheWindow(circle);

        // framedAfter is given the circle bitmap, so it waits until the second frame's render
        // replaces it.
        tapItem((ViewGroup) editor.findViewById(R.id.hori_lv_add_effect_activity), 1);
        Bitmap square = framedAfter(editor, circle);
        assertEquals(1, Glob.frameIndex);
        assertEquals(0, Color.alpha(square.getPixel(700, 700)));
        assertEquals(255, Color.alpha(square.getPixel(10, 10)));
        assertPhotoFillsTheWindow(square);
    }

    /** The photo view is at least as wide and high as the frame's window across the middle, on screen. */
    private void assertPhotoFillsTheWindow(Bitmap framed) {
        // Counts the transparent pixels across the canvas's middle row, which gives the window's
        // width in canvas pixels.
        int window = 0;
        for (int x = 0; x < framed.getWidth(); x++) {
            window += Color.alpha(framed.getPixel(x, framed.getHeight() / 2)) == 0 ? 1 : 0;
        }
        // Scales the window to screen pixels, multiplying before dividing so nothing is lost to
        // integer division. For example, a 960 px window on a 1920 canvas with a 1080 px screen
        // gives 540.
        int onScreen = window * editor.getResources().getDisplayMetrics().widthPixels / framed.getWidth();
        ViewGroup.LayoutParams photo = editor.findViewById(R.id.tc_iv_main_bmp).getLayoutParams();
        assertTrue(photo.width + " < " + onScreen, photo.width >= onScreen);
        assertTrue(photo.height + " < " + onScreen, photo.height >= onScreen);
    }

    @Test
    public void effectStripShowsElevenPreviewsAndATapAppliesNoneGreyOrMultiply() {
        start();
        click(R.id.btn_effect);
        ViewGroup strip = editor.findViewById(R.id.scrol_effect);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // There is one child per effect, each inflated from the row layout that holds
        // iv_single_raw_effect.
        assertEquals(11, strip.getChildCount());
        for (int i = 0; i < 11; i++) {
            assertNotNull(strip.getChildAt(i).findViewById(R.id.iv_single_raw_effect));
        }
        ImageView photoView = editor.findViewById(R.id.tc_iv_main_bmp);
        // Each tap replaces the previous filter. Position 1 sets a colour matrix, 2 a multiply
        // tint in colmir_purple_pressed, and 0 clears the filter.
        tapItem(strip, 1);
        assertTrue(photoView.getColorFilter() instanceof ColorMatrixColorFilter);
        tapItem(strip, 2);
        assertEquals(new PorterDuffColorFilter(editor.getResources().getColor(R.color.colmir_purple_pressed), PorterDuff.Mode.MULTIPLY),
                photoView.getColorFilter());
        tapItem(strip, 0);
        assertNull(photoView.getColorFilter());
    }

    @Test
    public void brightnessAndOpacitySlidersChangeThePhotoWithTheLabelFollowingTheThumb() {
        start();
        ImageView photoView = editor.findViewById(R.id.tc_iv_main_bmp);
        click(R.id.btn_brightness);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_brightness).getVisibility());
        SeekBar brightness = editor.findViewById(R.id.sb_brightness);
        TextView brightnessLabel = editor.findViewById(R.id.tv_brightness_hint);
        brightness.setProgress(50);
        // The label's left margin at progress 50 is the baseline. At 200 it must be larger, and
        // the label shows the raw progress.
        int lowMargin = ((ViewGroup.MarginLayoutParams) brightnessLabel.getLayoutParams()).leftMargin;
        brightness.setProgress(200);
        assertEquals("200", brightnessLabel.getText().toString());
        assertTrue(((ViewGroup.MarginLayoutParams) brightnessLabel.getLayoutParams()).leftMargin > lowMargin);
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) photoView.getColorFilter()).getColorMatrix(matrix);
        // Index 4 of the 4x5 colour matrix is the constant added to the red channel.
        assertEquals(72f, matrix.getArray()[4], 0f);

        // Opening the light panel hides the brightness panel, so only one slider panel shows at a
        // time.
        click(R.id.btn_light);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_opacity).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.ll_brightness).getVisibility());
        SeekBar opacity = editor.findViewById(R.id.sb_opacity);
        opacity.setProgress(3);
        assertEquals("3", ((TextView) editor.findViewById(R.id.tv_opacity_hint)).getText().toString());
        assertEquals(0.5f, photoView.getAlpha(), 1e-6f);
    }

    @Test
    public void blurPanelBlursThePhotoAndTheBackground() {
        start();
        // Kept so the background slider's re-render below can be detected as a new bitmap.
        Bitmap background = framedAfter(editor, null);
        click(R.id.btn_blur);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_blur).getVisibility());
        ImageView photoView = editor.findViewById(R.id.tc_iv_main_bmp);
        ((SeekBar) editor.findViewById(R.id.sb_primary)).setProgress(10);
        Bitmap blurred = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        // A blurred copy is shown; Glob.currentBitmap itself is left unchanged.
        assertNotSame(Glob.currentBitmap, blurred);
        assertEquals(120, blurred.getWidth());
        ((SeekBar) editor.findViewById(R.id.sb_primary)).setProgress(0);
        // Progress 0 shows the very same currentBitmap object again, not a fresh copy.
        assertSame(Glob.currentBitmap, ((BitmapDrawable) photoView.getDrawable()).getBitmap());

        ((SeekBar) editor.findViewById(R.id.sb_background)).setProgress(5);
        // The background slider renders the framed background again, and the new bitmap is the one
        // stored in Glob.filteredBitmap.
        assertSame(framedAfter(editor, background), Glob.filteredBitmap);
    }

    @Test
    public void textDialogCyclesFontsTakesColoursAddsAndEditsATextSticker() {
        start();
        click(R.id.btn_text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView font = dialog.findViewById(R.id.tv_header_name);
        EditText text = dialog.findViewById(R.id.et_custom_text);
        String[] fontNames = editor.getResources().getStringArray(R.array.font_name);
        assertEquals(fontNames[0], font.getText().toString());
        Object firstFont = text.getTypeface();
        // Clicking the font name steps to the next name in font_name and gives the text field a
        // new typeface.
        font.performClick();
        assertEquals(fontNames[1], font.getText().toString());
        assertNotSame(firstFont, text.getTypeface());

        ViewGroup swatches = dialog.findViewById(R.id.horizontal_list_view);
        // The first two swatches are checked against their own colorList entries, so they cannot
        // share one colour.
        for (int i = 0; i < 2; i++) {
            ImageView swatch = swatches.getChildAt(i).findViewById(R.id.iv_single_raw_color);
            assertEquals("swatch " + i + " has its own colour", editor.getResources().getColor(Glob.colorList.get(i)),
                    ((GradientDrawable) swatch.getDrawable()).getColor().getDefaultColor());
        }
        tapItem(swatches, 2);
        // Tapping the third swatch sets the text field's colour at once.
        assertEquals(editor.getResources().getColor(Glob.colorList.get(2)), text.getCurrentTextColor());

        // The colour picker: the wheel's middle dot is white; the alpha slider at a quarter.
        dialog.findViewById(R.id.iv_pen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPicker wheel = find(picker.getWindow().getDecorView(), ColorPicker.class);
        // A touch at the wheel's centre picks white.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        AlphaSlider alpha = find(picker.getWindow().getDecorView(), AlphaSlider.class);
        // Laid out again twice as wide, as after a rotation: a quarter of the way is under a third.
        alpha.layout(alpha.getLeft(), alpha.getTop(), alpha.getLeft() + alpha.getWidth() * 2, alpha.getBottom());
        // If the slider still used its old width, a touch at a quarter of the new width would sit
        // about halfway along the old one, giving alpha above a third.
        touch(alpha, MotionEvent.ACTION_DOWN, alpha.getWidth() / 4f, alpha.getHeight() / 2f);
        touch(alpha, MotionEvent.ACTION_UP, alpha.getWidth() / 4f, alpha.getHeight() / 2f);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int chosen = text.getCurrentTextColor();
        // Only the RGB bits are compared here; the alpha is checked on its own below.
        assertEquals(Color.WHITE & 0xffffff, chosen & 0xffffff);
        assertTrue(Color.alpha(chosen) > 0 && Color.alpha(chosen) < 255 / 3);

        text.setText("Hello");
        dialog.findViewById(R.id.tv_done).performClick();
        // Done adds one sticker with the chosen colour and the very typeface object the field
        // used.
        assertEquals(1, stickers().getChildCount());
        TextStickerView sticker = (TextStickerView) stickers().getChildAt(0);
        assertEquals(chosen, sticker.getColor());
        assertSame(text.getTypeface(), sticker.getTypeface());

        click(R.id.btn_text);
        Dialog blank = ShadowDialog.getLatestDialog();
        ((EditText) blank.findViewById(R.id.et_custom_text)).setText("   ");
        blank.findViewById(R.id.tv_done).performClick();
        assertFalse(blank.isShowing());
        assertEquals(1, stickers().getChildCount());

        // The sticker's edit handle reopens the dialog with its text, font and colour.
        sticker.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText again = ShadowDialog.getLatestDialog().findViewById(R.id.et_custom_text);
        assertEquals("Hello", again.getText().toString());
        assertEquals(chosen, again.getCurrentTextColor());
        assertSame(sticker.getTypeface(), again.getTypeface());
    }

    @Test
    public void emojiPanelHasATabAndPagePerGroupAndATapAddsASticker() {
        start();
        click(R.id.btn_sticker);
        Dialog panel = ShadowDialog.getLatestDialog();
        TabLayout tabs = panel.findViewById(R.id.tab_layout);
        ViewPager pages = panel.findViewById(R.id.vp_emoji);
        // There is one tab and one pager page per group in Glob.emojiResources.
        assertEquals(Glob.emojiResources.length, tabs.getTabCount());
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pages.getCurrentItem());
        GridView grid = pages.getChildAt(1).findViewById(R.id.grid_emoji_fragment);
        assertEquals(Glob.emojiResources[1].length, grid.getAdapter().getCount());
        // Clicking a grid item closes the panel, adds one sticker showing that emoji and resets
        // the picked emoji to -1.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(panel.isShowing());
        assertEquals(1, stickers().getChildCount());
        assertNotNull(((TextStickerView) stickers().getChildAt(0)).getMainView());
        assertEquals(-1, EmojiPicker.getInstance().getSelectedEmoji());
    }

    @Test
    public void stickerMovesScalesRotatesHidesItsHandlesOnATapOutsideAndIsDeleted() {
        start();
        TextStickerView sticker = addEmojiSticker();
        View delete = sticker.getChildAt(1);
        View scale = sticker.getChildAt(3);
        assertEquals(View.VISIBLE, delete.getVisibility());

        touch(sticker, MotionEvent.ACTION_DOWN, sticker.getWidth() / 2f, sticker.getHeight() / 2f);
        touch(sticker, MotionEvent.ACTION_MOVE, sticker.getWidth() / 2f + 30, sticker.getHeight() / 2f + 40);
        // A drag from the centre by (30, 40) moves the sticker by exactly that amount.
        assertEquals(30f, sticker.getTranslationX(), 0.01f);
        assertEquals(40f, sticker.getTranslationY(), 0.01f);

        // Dragging the handle from 50 px right of the centre to 100 px below it: twice the size, a quarter turn.
        int[] origin = new int[2];
        stickers().getLocationOnScreen(origin);
        // The centre is built in screen coordinates: the container's on-screen origin, plus the
        // sticker's left and top, its translation and half its size. These are the same
        // coordinates as the events sent to the scale handle.
        float cx = origin[0] + sticker.getLeft() + sticker.getTranslationX() + sticker.getWidth() / 2f;
        float cy = origin[1] + sticker.getTop() + sticker.getTranslationY() + sticker.getHeight() / 2f;
        touch(scale, MotionEvent.ACTION_DOWN, cx + 50, cy);
        touch(scale, MotionEvent.ACTION_MOVE, cx, cy + 100);
        // The distance from the centre goes from 50 to 100, giving a scale of 100/50 = 2. The
        // angle goes from 0 to 90 degrees.
        assertEquals(2f, sticker.getScaleX(), 0.01f);
        assertEquals(90f, sticker.getRotation(), 0.01f);

        // A touch near the container's bottom-right corner lands outside the sticker and hides its
        // handles.
        touch(stickers(), MotionEvent.ACTION_DOWN, stickers().getWidth() - 2, stickers().getHeight() - 2);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertEquals(View.INVISIBLE, scale.getVisibility());

        delete.performClick();
        // The delete handle removes the sticker from the container.
        assertEquals(0, stickers().getChildCount());
    }

    @Test
    public void photoPansZoomsAndIsReplacedThroughTheGalleryButtonAndTheCropScreen() throws Exception {
        start();
        ImageView photoView = editor.findViewById(R.id.tc_iv_main_bmp);
        float[] before = new float[9];
        photoView.getImageMatrix().getValues(before);
        touch(photoView, MotionEvent.ACTION_DOWN, 50, 50);
        touch(photoView, MotionEvent.ACTION_MOVE, 70, 90);
        touch(photoView, MotionEvent.ACTION_UP, 70, 90);
        float[] moved = new float[9];
        photoView.getImageMatrix().getValues(moved);
        // A one-finger drag by (20, 40) shifts the image matrix's translation by the same amount.
        assertEquals(before[Matrix.MTRANS_X] + 20, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(before[Matrix.MTRANS_Y] + 40, moved[Matrix.MTRANS_Y], 0.01f);

        // Two fingers spread from 300 px to 450 px apart: 1.5 times the zoom.
        pinch(photoView, MotionEvent.ACTION_DOWN, 1, 60, 260);
        // The second finger goes down with pointer index 1 packed into the action bits.
        pinch(photoView, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 60, 260);
        // The first move, from 200 to 300 apart, is not part of the 1.5. The assertion takes the
        // zoom between this move and the next.
        pinch(photoView, MotionEvent.ACTION_MOVE, 2, 10, 310);
        pinch(photoView, MotionEvent.ACTION_MOVE, 2, -65, 385);
        float[] zoomed = new float[9];
        photoView.getImageMatrix().getValues(zoomed);
        assertEquals(moved[Matrix.MSCALE_X] * 1.5f, zoomed[Matrix.MSCALE_X], 0.01f);

        // The write permission is granted before the gallery button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.btn_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(editor.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo(500, 250).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file is returned as a file Uri. The editor then asks the crop screen for a
        // 1:1 crop of it.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult cropRequest = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), cropRequest.intent.getComponent().getClassName());
        assertEquals(1, cropRequest.intent.getIntExtra("aspectX", 0));
        Activity crop = Robolectric.buildActivity(CropImage.class, cropRequest.intent).setup().get();
        // Save is pressed without moving the box, and the crop's own result code and intent are
        // handed back to the editor.
        crop.findViewById(R.id.btn_crop_save).performClick();
        // Read before the result arrives, so the new background render can be told apart from it.
        Bitmap oldBackground = Glob.filteredBitmap;
        shadowOf(editor).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The crop's scaled 1024 square becomes currentBitmap, the photo view shows that same
        // object, and the background is rendered again.
        assertEquals(1024, Glob.currentBitmap.getWidth());
        assertEquals(1024, Glob.currentBitmap.getHeight());
        assertSame(Glob.currentBitmap, ((BitmapDrawable) photoView.getDrawable()).getBitmap());
        assertNotSame(oldBackground, framedAfter(editor, oldBackground));
    }

    private static void pinch(View view, int action, int fingers, float x0, float x1) {
        // Builds one event carrying every finger. Finger 0 is at x0 and finger 1 at x1, both on
        // row 140.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 140;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
    }

    @Test
    public void saveShowsTheInterstitialThenWritesTheSquareRegistersItAndOpensTheSaveScreen() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TextStickerView sticker = addEmojiSticker();
        // The private ad field is swapped by reflection for a subclass that records show() and
        // passes isLoaded and show through to the original ad.
        Field adField = Add_EffectActivity.class.getDeclaredField("interstitialAd");
        adField.setAccessible(true);
        final InterstitialAd ad = (InterstitialAd) adField.get(editor);
        final boolean[] shown = {false};
        adField.set(editor, new InterstitialAd(editor) {
            public boolean isLoaded() {
                return ad.isLoaded();
            }

            public void show() {
                shown[0] = true;
                ad.show();
            }
        });

        // Save hides the sticker handles, shows the toast and the ad, writes the file, and opens
        // the save screen with its path.
        click(R.id.tv_save);

        assertTrue(shown[0]);
        assertEquals(View.INVISIBLE, sticker.getChildAt(1).getVisibility());
        assertEquals("Save Successfully", ShadowToast.getTextOfLatestToast());
        Intent saveScreen = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveImageActivity.class.getName(), saveScreen.getComponent().getClassName());
        File saved = new File(saveScreen.getStringExtra("SavePath"));
        // The file goes in the folder stored by StoragePathPrefs and is named after app_name plus
        // digits, as a .jpg.
        assertEquals(new File(StoragePathPrefs.loadStoragePath(editor)), saved.getParentFile());
        assertTrue(saved.getName().matches(editor.getString(R.string.app_name) + "\\d+\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertTrue(image.getWidth() > 0);
        assertEquals(image.getWidth(), image.getHeight());
        assertMediaStoreRow(saved);
    }

    static void assertMediaStoreRow(File saved) {
        // Looks up the row whose DATA column equals the file's path and requires its MIME type to
        // be image/jpeg. EditorRulesTest uses this check too.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.MIME_TYPE}, MediaStore.MediaColumns.DATA + "=?", new String[]{saved.getPath()}, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("image/jpeg", rows.getString(0));
        }
    }

    @Test
    public void backAsksYesSavesAndNoLeaves() {
        start();
        click(R.id.iv_back);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes saves and opens the save screen but leaves the editor running.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent saveScreen = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveImageActivity.class.getName(), saveScreen.getComponent().getClassName());
        assertTrue(new File(saveScreen.getStringExtra("SavePath")).exists());
        assertFalse(editor.isFinishing());

        // The system back path shows the same question. No finishes the editor without starting
        // any activity.
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
