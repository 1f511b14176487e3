/*
 * Drives the save screen under Robolectric over JPEGs that are written to external storage and
 * registered with the media store, then checks the preview, the strip of saves, sharing,
 * wallpaper, deletion and the way home. The package-visible static helpers carry the mechanics.
 * saveImage writes and registers a file, and tap and longPress send touch events to a list child
 * and advance the looper past the gesture timeouts. answer clicks a dialog button and runs the
 * looper, while shownColor and near compare the preview against an expected colour. host() resets
 * shared state before each test.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.Activity.SaveImageActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Activity.Start_Activity_test;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;

import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.media.MediaStoreStandIn;

/**
 * Job 17, the save screen, started as the editor starts it (SavePath extra) over saved images
 * registered in the media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveScreenTest {
    @Before
    public void host() throws Exception {
        // Resets the file provider roots through the shared helper, so that share URIs resolve
        // against this test's storage.
        SplashAndHomeTest.resetFileProviderRoots();
        // Registers the media store provider that receives the inserts in saveImage and answers
        // the screen's listing of saves.
        MediaStoreStandIn.register();
        // Grants storage write up front, so no permission request interrupts the flows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Glob keeps the storage folder of the test that loaded it; each test has its own, as a
        // fresh start of the app would.
        Glob.tempDirPath = Environment.getExternalStorageDirectory() + "/." + Glob.appDir + "/temp";
    }

    static File saveImage(String name, int color, long minutesAgo) throws Exception {
        // The default folder is PhotoFrame on external storage.
        return saveImage(new File(Environment.getExternalStorageDirectory(), "PhotoFrame"), name, color, minutesAgo);
    }

    /** Writes a one-colour JPEG named as the editor names its saves, dated minutesAgo, and registers it. */
    static File saveImage(File dir, String name, int color, long minutesAgo) throws Exception {
        // Creates the folder tree if it is missing; without it the write below fails.
        dir.mkdirs();
        File file = new File(dir, name);
        // An 8x8 image is enough because the preview is read at its centre pixel and compared
        // within a tolerance, which also absorbs JPEG colour drift.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Back-dates the file: minutesAgo 60 sets it 3,600,000 ms before now, which decides its
        // place in the strip.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000);
        ContentValues values = new ContentValues();
        // The path and MIME type go into the insert, so queries of external images return this
        // file.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    static String appName() {
        return RuntimeEnvironment.getApplication().getString(R.string.app_name);
    }

    /** A tap on the list's child at index; waits out the double-tap timeout so it is confirmed. */
    static void tap(RecyclerView list, int index) {
        // The index counts laid-out children, not adapter positions.
        View child = list.getChildAt(index);
        touch(list, child, MotionEvent.ACTION_DOWN);
        touch(list, child, MotionEvent.ACTION_UP);
        // Waiting past the double-tap timeout lets a gesture detector confirm a single tap rather
        // than the first tap of a double.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    static void longPress(RecyclerView list, int index) {
        View child = list.getChildAt(index);
        touch(list, child, MotionEvent.ACTION_DOWN);
        // Holding the press past the long-press timeout before releasing turns it into a long
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(list, child, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(RecyclerView list, View child, int action) {
        long now = SystemClock.uptimeMillis();
        // Both events land on the centre of the child in the list's coordinates, with down time
        // and event time equal.
        MotionEvent event = MotionEvent.obtain(now, now, action, child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        // Returns the event to its pool after dispatch.
        event.recycle();
    }

    /** With Facebook installed, a tap on its button: the share intent that the chooser wraps. */
    static Intent shareToFacebook(SaveImageActivity activity) {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installs this package so the button shares through a chooser instead of showing the
        // install prompt.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        activity.findViewById(R.id.iv_facebook).performClick();
        // The chooser carries the actual share intent in EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Clicks a button of the latest dialog; its listener runs from the looper. */
    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Running the looper runs the listener and anything it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int shownColor(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the centre pixel of the preview, which must hold a BitmapDrawable.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static boolean near(int expected, int actual) {
        // Each channel must differ by less than 16 out of 255: a red of 255 read back as 250
        // passes, while 235 fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16;
    }

    @Test
    public void saveScreenPreviewsSharesSetsWallpaperDeletesAndGoesHome() throws Exception {
        // Two saves carry the app's name as prefix, one an hour old and one ten minutes old; a
        // third has another prefix and must not appear.
        File older = saveImage(appName() + "1000.jpg", Color.RED, 60);
        File newer = saveImage(appName() + "2000.jpg", Color.BLUE, 10);
        saveImage("Other2000.jpg", Color.GREEN, 5);
        // The newer save is passed as SavePath, so it is the one previewed first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveImageActivity.class).putExtra("SavePath", newer.getPath());
        SaveImageActivity activity = Robolectric.buildActivity(SaveImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = activity.findViewById(R.id.iv_save_image);
        RecyclerView strip = activity.findViewById(R.id.recycler_view);
        assertTrue(near(Color.BLUE, shownColor(preview)));
        // The count is 2 because Other2000.jpg lacks the app-name prefix.
        assertEquals("only the app's saves", 2, strip.getAdapter().getItemCount());

        tap(strip, 1);
        assertTrue("the older save comes second and a tap previews it", near(Color.RED, shownColor(preview)));

        // With that package not installed, the button shows a snackbar and starts nothing.
        activity.findViewById(R.id.iv_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("Please Install Facebook first", snack.getText().toString());
        activity.findViewById(R.id.iv_shar).performClick();
        // The general share button starts an intent that carries the image stream.
        assertNotNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        // After the tap on index 1, the shared stream is the older save.
        Intent share = shareToFacebook(activity);
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("the tapped image is shared", older.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        activity.findViewById(R.id.iv_wallpaper).performClick();
        // Confirms the wallpaper dialog; afterwards the wallpaper manager holds a system bitmap.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wallpaper set Successfully.", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The long press selects the older save and brings up the delete menu item.
        longPress(strip, 1);
        activity.findViewById(R.id.menu_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Only the selected file is deleted, and the strip then lists one save.
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals("Delete Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, strip.getAdapter().getItemCount());

        activity.findViewById(R.id.iv_home).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Start_Activity_test.class.getName(), home.getComponent().getClassName());
        // Masking checks that both flags are set and ignores any others.
        int newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals("the start screen begins a cleared task", newClearedTask, home.getFlags() & newClearedTask);
        // The screen finishes itself after starting the home screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareTakesASaveKeptOnAnotherVolume() throws Exception {
        // The picker offers the other volumes under /storage as save folders.
        TemporaryFolder card = SettingsAndPickerTest.secondVolume();
        try {
            // A save on the second volume, named as the app names its saves.
            File saved = saveImage(new File(card.getRoot(), "PhotoFrame"), appName() + "3000.jpg", Color.RED, 0);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveImageActivity.class).putExtra("SavePath", saved.getPath());
            Intent share = shareToFacebook(Robolectric.buildActivity(SaveImageActivity.class, intent).setup().get());
            // The share URI still ends in the file's name, so a save outside primary storage can
            // be shared.
            assertEquals(saved.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        } finally {
            // Removes the second volume's folder even when the test fails.
            card.delete();
        }
    }
}
