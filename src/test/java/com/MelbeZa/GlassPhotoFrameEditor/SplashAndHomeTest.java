/*
 * Tests the splash and home screens with Robolectric native graphics, against a ServiceReplacement
 * that serves a sample app list, icons and a version file written into each test's temp folder.
 * Before each test the service is started, MediaStoreStandIn is registered, external storage is
 * mounted and FileProvider's root cache is cleared. After each test Glide is torn down and the
 * service is stopped. The home tests follow the chain the screen starts: permission prompts and
 * settings, pick or capture, crop, then the editor. They hand each result back with receiveResult.
 * Stored dates and versions go through DeviceUtils, so tests can backdate them to force or skip a
 * fetch.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.Activity.Add_EffectActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Activity.SplashActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Activity.Start_Activity_test;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.CropImage.CropImage;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.database.AppDatabase;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppItem;
import com.MelbeZa.GlassPhotoFrameEditor.util.DeviceUtils;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreStandIn;
import stubs.service.ServiceReplacement;

/**
 * Jobs 1-6: the splash and the home screen, with the service replacement on loopback. AsyncTasks
 * run on a background thread that is joined, so each service call has ended when execute() returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashAndHomeTest {
    /**
     * Used both to find the launch intent and as the store id the app appends to its store link.
     */
    static final String PACKAGE = "com.MelbeZa.GlassPhotoFrameEditor";
    static final String STORE = "https://play.google.com/store/apps/details?id=";
    /**
     * Offers version code 11 and details whose inner quotes are JSON-escaped. The update test
     * expects them shown unescaped.
     */
    static final String VERSION_JSON = "[{\"VersionCode\": \"11\", \"VersionDetails\": \"New \\\"glass\\\" frames\", \"App_Link\": \"" + PACKAGE + "\"}]";
    /**
     * Used both to write backdated check dates into DeviceUtils and to parse the dates the app
     * stores there.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceReplacement service;

    /**
     * Starts the service replacement with the sample app list and a version file whose App_Link is
     * the store id the app appends to its store link.
     */
    static ServiceReplacement startService(File dir) throws Exception {
        // The version file goes in the test's own temp folder, so each test starts from the same
        // content.
        File version = new File(dir, "version.json");
        Files.write(version.toPath(), VERSION_JSON.getBytes("UTF-8"));
        // The sample data path is relative, so it resolves against the working directory the tests
        // run in.
        File data = new File("stubs/test-data");
        ServiceReplacement service = ServiceReplacement.start(new File(data, "apps.json"), version, PACKAGE, new File(data, "icons"));
        service.pointGlobAt();
        // An interrupt while joining is rethrown unchecked, because the executor's execute cannot
        // throw a checked exception.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return service;
    }

    @Before
    public void startHost() throws Exception {
        // The service and the executor hook must be in place before any test builds an activity
        // that makes a request.
        service = startService(tmp.getRoot());
        MediaStoreStandIn.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resetFileProviderRoots();
    }

    /**
     * FileProvider keeps its roots in a static cache, and each test has its own storage folder,
     * as a fresh start of the app would.
     */
    static void resetFileProviderRoots() throws Exception {
        // sCache is private, so it is reached by reflection. The map is cleared in place, so the
        // field keeps its object and FileProvider rebuilds its roots on the next use.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopHost() {
        // Glide keeps a process-wide instance, so tearing it down lets the next test build its
        // own.
        Glide.tearDown();
        service.stop();
    }

    @Test
    public void splashShowsNameInCandaraChecksStatusAndOpensHome() throws Exception {
        // The launcher intent comes from the manifest, which shows that the splash is the entry
        // screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TextView name = splash.findViewById(R.id.tv_splash);
        assertEquals(app.getString(R.string.app_name), name.getText().toString());
        // The typeface is told apart by text width. The same string measured with the font asset
        // must match within 0.01, while the default typeface must differ.
        Paint candara = new Paint(name.getPaint());
        candara.setTypeface(Typeface.createFromAsset(app.getAssets(), "Candara.ttf"));
        Paint plain = new Paint(name.getPaint());
        plain.setTypeface(Typeface.DEFAULT);
        assertEquals(candara.measureText("Glass Photo"), name.getPaint().measureText("Glass Photo"), 0.01f);
        assertNotEquals(plain.measureText("Glass Photo"), name.getPaint().measureText("Glass Photo"), 0.01f);

        // Idling runs the status check's posted result, which is stored as user info.
        idle();
        assertTrue("the status check stored the service's Success", DeviceUtils.isUserInfo(app));
        // At 1900 ms nothing is started yet. The next 100 ms, making 2000 in all, starts home and
        // finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Start_Activity_test.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void galleryAsksPermissionCopiesPickCropsSquareAndOpensEditor() throws Exception {
        Activity home = startHome();
        home.findViewById(R.id.cv_gallery).performClick();
        assertEquals(14, shadowOf(home).getLastRequestedPermission().requestCode);
        // Drains whatever the permission request itself started, so the next intent read is one
        // the app starts.
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
            // the system's permission prompts
        }
        // A denial brings up a dialog whose positive answer opens this app's details in system
        // settings.
        home.onRequestPermissionsResult(14, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IntentForResult settings = nextForResult(home);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + PACKAGE, settings.intent.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning from settings with the permission now granted goes straight on to the image
        // pick.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        IntentForResult pick = nextForResult(home);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A 300 by 200 picture is not square, so the crop's 1:1 aspect has something to do.
        File picked = image(tmp.newFile("picked.png"), 300, 200);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = nextForResult(home);
        // The crop is given a copy of the pick, compared byte for byte.
        assertTrue("the pick is copied to the temp file",
                Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(crop.intent.getStringExtra("image-path")).toPath())));
        cropAndEdit(home, crop);
    }

    @Test
    public void cameraWritesThroughFileProviderCropsAndOpensEditor() throws Exception {
        // Granting up front lets the camera tap skip the permission path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = startHome();
        home.findViewById(R.id.cv_camera).performClick();
        IntentForResult capture = nextForResult(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(PACKAGE + ".provider", output.getAuthority());
        Bitmap photo = Bitmap.createBitmap(200, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The photo is written through the provider uri the capture intent carries, as a camera
        // app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        IntentForResult crop = nextForResult(home);
        // A height of 320 shows the crop received the full written photo.
        assertEquals(320, BitmapFactory.decodeFile(crop.intent.getStringExtra("image-path")).getHeight());
        cropAndEdit(home, crop);
    }

    @Test
    public void promotedAppFetchedStoredShownWithCachedRoundedIconAndTryNow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = startHome();
        // The fetch stores all 25 apps of the sample list.
        assertEquals(25, new AppDatabase(app).getMoreApps().size());
        AppItem shown = shownApp(home);
        // The description shows with a space after each character. For example, "ab" becomes "a b
        // ".
        assertEquals(shown.getDescription().replaceAll("(.)", "$1 "), ((TextView) home.findViewById(R.id.tv_add_app_description)).getText().toString());
        // Icons are cached in a dot-prefixed folder named from Glob.appDir on external storage.
        File appDir = new File(Environment.getExternalStorageDirectory(), "." + Glob.appDir);
        // The download runs off the main thread, so the test waits until the file has content.
        assertTrue("the icon is cached on disk", waitFor(() -> new File(appDir, shown.getAppIcon()).length() > 0));
        assertEquals("one icon fetched, the shown app's", 1, appDir.list((dir, name) -> name.endsWith(".png")).length);
        Bitmap shownIcon = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.iv_add_app_icon)).getDrawable()).getBitmap();
        Bitmap sample = BitmapFactory.decodeFile(new File("stubs/test-data/icons", shown.getAppIcon()).getPath());
        // The centre pixel is compared with the sample icon's, which ties the shown image to the
        // named app.
        assertEquals("the named app's icon", sample.getPixel(sample.getWidth() / 2, sample.getHeight() / 2), shownIcon.getPixel(shownIcon.getWidth() / 2, shownIcon.getHeight() / 2));
        home.findViewById(R.id.tv_add_try_now).performClick();
        assertEquals(STORE + shown.getAppPackage(), shadowOf(home).getNextStartedActivity().getDataString());

        // With every icon already cached, a fresh home screen loads the icon from disk.
        for (File icon : new File("stubs/test-data/icons").listFiles()) {
            Files.copy(icon.toPath(), new File(appDir, icon.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ImageView iconView = startHome().findViewById(R.id.iv_add_app_icon);
        assertTrue(waitFor(() -> iconView.getDrawable() != null));
        Drawable drawable = iconView.getDrawable();
        // The drawable is drawn into a bitmap of its own size so its pixels can be read.
        Bitmap drawn = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        drawable.draw(new Canvas(drawn));
        // A transparent pixel near the corner and an opaque centre show the icon is drawn rounded.
        assertEquals("rounded corner", 0, Color.alpha(drawn.getPixel(4, 4)));
        assertEquals(255, Color.alpha(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2)));
    }

    @Test
    public void updateFetchedThenDialogUpdatesOrCancelsForGood() throws Exception {
        // The first start fetches and stores version 11 but shows no dialog.
        startHome();
        assertEquals("11", DeviceUtils.getServerVersion(app));
        assertTrue("the first start shows no dialog", ShadowDialog.getShownDialogs().isEmpty());

        // The second start finds the stored version and shows the dialog.
        Activity home = startHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New \"glass\" frames", ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString());
        // Update opens the store page and dismisses the dialog.
        dialog.findViewById(R.id.tv_update).performClick();
        assertEquals(STORE + PACKAGE, shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        startHome();
        dialog = ShadowDialog.getLatestDialog();
        // Cancelling with the checkbox ticked turns the dialog off, so the next start adds no
        // dialog.
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        startHome();
        assertEquals("switched off until the next fetch", shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        // Built without idling, so only the back handling is in play.
        Activity home = Robolectric.buildActivity(Start_Activity_test.class, new Intent(app, Start_Activity_test.class)).setup().get();
        home.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // Waiting 2001 ms steps just past the two-second window, so the next press counts as a
        // first one again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        home.onBackPressed();
        assertFalse("a press after 2 s starts over", home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void appListRefreshedOnlyWhenOlderThanRefreshDays() throws Exception {
        AppDatabase database = new AppDatabase(app);
        // One cached row, so the test can tell whether a fetch replaced the cache.
        database.addMoreApp(99, PACKAGE, "Cached App", "com.example.cached", "", "cached.png", "1", "Cached", "");
        // A check date one minute short of appListRefreshDays + 1 days keeps both the cache and
        // the date unchanged.
        String edge = daysAgo(Glob.appListRefreshDays + 1, 60_000);
        DeviceUtils.setMoreAppCheckDate(app, edge);
        startHome();
        assertEquals(1, database.getMoreApps().size());
        assertEquals(edge, DeviceUtils.getMoreAppCheckDate(app));

        // A date at a full appListRefreshDays + 1 days triggers the fetch, which also stores a
        // fresh date.
        DeviceUtils.setMoreAppCheckDate(app, daysAgo(Glob.appListRefreshDays + 1, 0));
        startHome();
        assertEquals("the fetch replaces the cache", 25, database.getMoreApps().size());
        // The stored date must fall within the last minute.
        assertTrue(DATE_FORMAT.parse(DeviceUtils.getMoreAppCheckDate(app)).getTime() > System.currentTimeMillis() - 60_000);
    }

    @Test
    public void updateFetchedOnlyWhenOlderThanCheckDaysAndShownOnlyAboveTen() throws Exception {
        // Version 10 is stored with a check date one minute short of the fetch edge, so nothing is
        // fetched and no dialog appears.
        DeviceUtils.setServerVersion(app, "10");
        String edge = daysAgo(Glob.updateCheckDays + 1, 60_000);
        DeviceUtils.setServerVersionCheckDate(app, edge);
        startHome();
        assertEquals("10", DeviceUtils.getServerVersion(app));
        assertEquals(edge, DeviceUtils.getServerVersionCheckDate(app));
        assertTrue("version 10 shows no dialog", ShadowDialog.getShownDialogs().isEmpty());

        // Showing is switched off before a due fetch, to prove the fetch switches it back on.
        DeviceUtils.setShowAgain(app, false);
        DeviceUtils.setServerVersionCheckDate(app, daysAgo(Glob.updateCheckDays + 1, 0));
        startHome();
        assertEquals("11", DeviceUtils.getServerVersion(app));
        assertTrue("a fetch switches the dialog on again", DeviceUtils.isShowAgain(app));
        assertTrue(DATE_FORMAT.parse(DeviceUtils.getServerVersionCheckDate(app)).getTime() > System.currentTimeMillis() - 60_000);
    }

    /**
     * Idling runs what the screen posts while starting, including the service tasks' results.
     */
    private Activity startHome() {
        Activity home = Robolectric.buildActivity(Start_Activity_test.class, new Intent(app, Start_Activity_test.class)).setup().get();
        idle();
        return home;
    }

    /**
     * Answers the crop screen the home screen started by running it and tapping Save, then hands
     * its result back.
     */
    private void cropAndEdit(Activity home, IntentForResult crop) {
        // The crop is asked for a 1:1 aspect.
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        // The crop screen is run with the very intent home started, and Save is tapped.
        Activity cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.btn_crop_save).performClick();
        // The crop's result code and intent are handed back, which makes home start the editor.
        shadowOf(home).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(Add_EffectActivity.class.getName(), editor.getComponent().getClassName());
        // The bitmap handed on through Glob is square.
        assertEquals(Glob.currentBitmap.getWidth(), Glob.currentBitmap.getHeight());
    }

    /**
     * Finds the shown app by its displayed name. fail throws, so the final null is never returned.
     */
    private AppItem shownApp(Activity home) {
        String name = ((TextView) home.findViewById(R.id.tv_add_app_name)).getText().toString();
        for (AppItem item : new AppDatabase(app).getMoreApps()) {
            if (item.getAppName().equals(name)) {
                return item;
            }
        }
        fail("no app shown: " + name);
        return null;
    }

    /**
     * Writes a solid red PNG of the given size.
     */
    private static File image(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String daysAgo(int days, long plusMillis) {
        // For example, days 3 with plusMillis 0 gives now minus 259,200,000 ms. A positive
        // plusMillis makes the date younger.
        return DATE_FORMAT.format(new Date(System.currentTimeMillis() - days * 86_400_000L + plusMillis));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The one-element array lets the lambda keep what it found. The first check stops the lambda
     * from taking another intent on a later poll.
     */
    private static IntentForResult nextForResult(Activity activity) throws InterruptedException {
        IntentForResult[] next = new IntentForResult[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertNotNull("an activity is started for a result", next[0]);
        return next[0];
    }

    /**
     * Runs the main looper until done holds, for at most 10 s.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs 200 rounds of 50 ms, about 10 s. Each round idles the main looper, so callbacks
        // posted from background threads run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition met on the last round still counts.
        return done.getAsBoolean();
    }
}
