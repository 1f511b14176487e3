/*
 * Drives MyAlbumActivity under Robolectric, opened with the Intent the home screen's album button
 * sends, over image files made by SaveScreenTest.saveImage with ages taken from minutesAgo. The
 * tests read list rows by position: a header row (a TextView) comes before each day's images,
 * which run newest first. They check taps, long presses, and deletion through the selection menu
 * and confirm dialog. A third test follows the permission flow from the missing-permission panel,
 * through the settings screen, to the empty album.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static com.MelbeZa.GlassPhotoFrameEditor.SaveScreenTest.answer;
import static com.MelbeZa.GlassPhotoFrameEditor.SaveScreenTest.appName;
import static com.MelbeZa.GlassPhotoFrameEditor.SaveScreenTest.longPress;
import static com.MelbeZa.GlassPhotoFrameEditor.SaveScreenTest.saveImage;
import static com.MelbeZa.GlassPhotoFrameEditor.SaveScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.Activity.MyAlbumActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Activity.SaveImageActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.media.MediaStoreStandIn;

/**
 * Job 18, My album, started as the home screen starts it, and the day grouping with the header
 * rows that positionToGroupIndex steps over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class AlbumTest {
    @Before
    public void host() {
        // Runs before each test, so every test starts with MediaStoreStandIn registered.
        MediaStoreStandIn.register();
    }

    /** Minutes from now back to the given day offset (0 today, 1 yesterday, ...) at hour:05. */
    private static long minutesAgo(int days, int hour) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, -days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 5);
        // Integer division drops partial minutes; e.g. at 14:30, minutesAgo(0, 0) is 865, the
        // minutes back to 00:05 today.
        return (System.currentTimeMillis() - at.getTimeInMillis()) / 60000;
    }

    /** The Intent the home screen's album button sends. */
    private static Intent albumIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MyAlbumActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static MyAlbumActivity openAlbum() {
        // The permission is granted before the activity is built, so the album loads instead of
        // showing the permission panel.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class, albumIntent()).setup().get();
        // Idling the main looper lets work the activity posted finish before the test reads the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return album;
    }

    private static List<String> headers(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        // Only rows the RecyclerView has laid out as children are seen, so the result depends on
        // the screen height set by the class's Config.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView) {
                labels.add(((TextView) child).getText().toString());
            }
        }
        return labels;
    }

    @Test
    public void albumGroupsOpensAndDeletes() throws Exception {
        // newest is one minute younger than second, so both fall on today and newest comes first.
        File newest = saveImage(appName() + "3.jpg", Color.RED, minutesAgo(0, 0) - 1);
        File second = saveImage(appName() + "2.jpg", Color.GREEN, minutesAgo(0, 0));
        File yesterday = saveImage(appName() + "1.jpg", Color.BLUE, minutesAgo(1, 12));
        MyAlbumActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.rv_my_album);
        // The rows are 0 Today, 1 newest, 2 second, 3 Yesterday, 4 yesterday.
        assertEquals(Arrays.asList("Today", "Yesterday"), headers(list));

        tap(list, 2);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(SaveImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(second.getPath(), open.getStringExtra("SavePath"));
        // This second check shows the tap started exactly one activity.
        assertNull("opened once", shadowOf(album).getNextStartedActivity());

        // Position 4 is the only image under Yesterday; deleting it also drops that header,
        // leaving Today and its two images, three rows in all.
        longPress(list, 4);
        album.findViewById(R.id.menu_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(yesterday.exists());
        assertTrue(newest.exists());
        assertEquals("Delete Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Today"), headers(list));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void daysGroupUnderOneHeaderEachAndHeadersOpenNothing() throws Exception {
        saveImage(appName() + "5.jpg", Color.RED, minutesAgo(0, 0));
        saveImage(appName() + "4.jpg", Color.RED, minutesAgo(1, 23));
        saveImage(appName() + "3.jpg", Color.RED, minutesAgo(3, 18));
        saveImage(appName() + "2.jpg", Color.RED, minutesAgo(3, 1));
        File oldest = saveImage(appName() + "1.jpg", Color.RED, minutesAgo(10, 12));
        // Other.jpg does not start with the app name, so it is left out even though it is the most
        // recent file.
        saveImage("Other.jpg", Color.RED, 1);
        MyAlbumActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.rv_my_album);
        SimpleDateFormat day = new SimpleDateFormat("dd MMMM yyyy");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, -3);
        String threeDaysAgo = day.format(at.getTime());
        // Added to the -3 already applied, this goes ten days back, the day of oldest.
        at.add(Calendar.DATE, -7);
        assertEquals(Arrays.asList("Today", "Yesterday", threeDaysAgo, day.format(at.getTime())), headers(list));
        // The rows are 0 Today, 1 5.jpg, 2 Yesterday, 3 4.jpg, 4 the three-days-ago header, 5
        // 3.jpg, 6 2.jpg, 7 the ten-days-ago header, 8 1.jpg; the two images from that one day, at
        // 18:05 and 01:05, share header 4.
        assertEquals("5 items under 4 headers", 9, list.getAdapter().getItemCount());

        ShadowActivity shadow = shadowOf(album);
        // Position 4 is a header, so neither the tap nor the long press may start an activity or
        // show the delete menu.
        tap(list, 4);
        longPress(list, 4);
        assertNull("a header opens nothing", shadow.getNextStartedActivity());
        assertNull("a header starts no selection", album.findViewById(R.id.menu_delete));
        tap(list, 8);
        assertEquals(oldest.getPath(), shadow.getNextStartedActivity().getStringExtra("SavePath"));
    }

    @Test
    public void noPermissionThenGrantThenEmpty() {
        // No permission is granted here, so setup() leaves the no-permission panel showing.
        ActivityController<MyAlbumActivity> controller = Robolectric.buildActivity(MyAlbumActivity.class, albumIntent()).setup();
        MyAlbumActivity album = controller.get();
        assertEquals(View.VISIBLE, album.findViewById(R.id.ll_no_permission).getVisibility());
        album.findViewById(R.id.btn_grant).performClick();
        // The grant button starts the app's details settings screen for a result, addressed by a
        // package: URI.
        Intent settings = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + album.getPackageName(), settings.getData().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, pause and resume bring the activity back to the foreground; with no
        // images saved, it then hides the permission panel and shows the empty one.
        controller.pause().resume();
        assertEquals(View.GONE, album.findViewById(R.id.ll_no_permission).getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.ll_no_image).getVisibility());
    }
}
