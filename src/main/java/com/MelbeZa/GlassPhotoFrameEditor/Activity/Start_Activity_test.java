/*
 * Runs the start screen: the user picks a photo from the gallery or the camera, crops it to a
 * square, and the decoded bitmap goes to the effect editor through static fields in Glob. onCreate
 * calls initViews, setupListeners and checkUpdates in that order, because later steps read the
 * helpers, the date format and timestamp built first. tempFile is one scratch file shared by the
 * camera output, the gallery copy and the crop step. A promoted app from the AppDatabase cache is
 * shown and refreshed through RequestTask into onLoaded, while version info arrives through
 * FetchTask into onResult and feeds the update dialog.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.ActivityTracker;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.CropImage.CropImage;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.ImageConstants;
import com.MelbeZa.GlassPhotoFrameEditor.database.AppDatabase;
import com.MelbeZa.GlassPhotoFrameEditor.util.DeviceUtils;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppItem;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppListResult;
import com.MelbeZa.GlassPhotoFrameEditor.model.VersionInfo;
import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.task.FetchTask;
import com.MelbeZa.GlassPhotoFrameEditor.task.RequestTask;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * Serves as the listener for both background tasks, so their results come back into this activity.
 * Permission grants, whether from the system prompt or the settings screen, resume the action that
 * was asked for.
 */
public class Start_Activity_test extends AppCompatActivity implements RequestTask.ResultListener, FetchTask.Listener {
    /**
     * Permission request codes, one for each action to resume after access is granted. They are
     * also passed as request codes when the settings screen is opened, so onActivityResult sees
     * them again.
     */
    private static final int CAMERA_PERM = 24;
    private static final int ALBUM_PERM = 34;
    private static final int GALLERY_PERM = 14;
    private static final int STORAGE_PERM = 44;
    /**
     * Activity request codes for the picker, camera and crop screens. They differ from the four
     * permission codes above, so a returning picker never matches a permission branch in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CODE_TAKE_PICTURE = 2;
    private static final int REQUEST_CODE_CROP_IMAGE = 3;
    Date date;
    DateFormat dateFormat;
    Calendar calendar;
    /**
     * The time of this start, formatted with dateFormat. It is saved as the last check date and
     * compared with earlier saved dates.
     */
    String timestamp;
    ActivityTracker activityTracker;
    AppUtils appUtils;
    Typeface typeface;
    ProgressDialog progressDialog;
    CardView galleryCard, cameraCard, albumCard, settingCard;

    TextView appNameView, appTitleView, descriptionView, tryNowView;
    ImageView appIconView;
    Bitmap photoBitmap;
    /**
     * The single scratch image path. The camera writes it, a gallery pick is copied into it,
     * cropImage passes its path on, and the crop branch decodes it.
     */
    File tempFile;
    Animation rotateAnimation;
    AppDatabase database;
    /**
     * The apps that showRandomApp chooses from. They are loaded from the database cache or
     * replaced by a type 1 result in onLoaded.
     */
    ArrayList<AppItem> items;
    /**
     * The number of apps known, sent as the offset string with each RequestTask. It is reset to 0
     * before a full refresh and grows by one for each row stored.
     */
    int appCount = 0;
    JSONArray jsonArray;
    JSONObject jsonObject;
    /**
     * storageGranted makes showRandomApp load the cached icon file instead of the icon URL.
     * listEmpty is set only when the server answers with an empty list.
     */
    Boolean storageGranted = false, listEmpty = false;
    boolean exitArmed = false;

    /**
     * Returns true only when file's canonical path lies strictly below the canonical app
     * directory. Canonical paths resolve ".." and links, so a server icon name such as "../x"
     * resolves outside and is refused. The separator is appended so a base of /d/app does not
     * accept /d/apple/x. The directory itself also returns false, and any IOException returns
     * false.
     */
    private boolean isInAppDirectory(File file) {
        try {
            String base = new File(String.valueOf(appUtils.getAppDirectory())).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only bytesRead bytes so the last
     * short chunk is not padded. Neither stream is closed here; the caller owns both.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    // Permission was denied permanently: send the user to the app's settings screen
    private void showPermissionRationale(final int requestCode) {

        // When the rationale check returns true, no dialog appears, so a plain denial just leaves
        // the action undone.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.permission)).setMessage(getString(R.string.storage_permission)).setCancelable(true).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    // Opens the settings screen with the original permission code, so that
                    // onActivityResult checks access again on return and resumes the matching
                    // action.
                    startActivityForResult(intent, requestCode);
                    Toast.makeText(Start_Activity_test.this, getString(R.string.grant_storage), Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * Builds the helpers, views, database, progress dialog and timestamp. It must run before
     * setupListeners and checkUpdates, which use appUtils, database, dateFormat and timestamp.
     */
    private void initViews() {
        activityTracker = new ActivityTracker(this);
        cameraCard = (CardView) findViewById(R.id.cv_camera);
        galleryCard = (CardView) findViewById(R.id.cv_gallery);
        albumCard = (CardView) findViewById(R.id.cv_my_album);
        settingCard = (CardView) findViewById(R.id.cv_setting);

        appNameView = (TextView) findViewById(R.id.tv_header_app_name);
        appIconView = (ImageView) findViewById(R.id.iv_add_app_icon);
        appTitleView = (TextView) findViewById(R.id.tv_add_app_name);
        descriptionView = (TextView) findViewById(R.id.tv_add_app_description);
        tryNowView = (TextView) findViewById(R.id.tv_add_try_now);
        appUtils = new AppUtils();
        typeface = Typeface.createFromAsset(getAssets(), "Candara.ttf");
        appNameView.setTypeface(typeface);
        database = new AppDatabase(this);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);

        calendar = Calendar.getInstance();
        date = calendar.getTime();
        // The same format writes timestamp here and later parses the saved check dates. A saved
        // value in any other shape throws ParseException, which is caught, so that check is
        // skipped.
        dateFormat = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");
        timestamp = dateFormat.format(date);

    }

    /**
     * Each photo card asks requestStoragePermission with its own code and runs at once when that
     * returns true. Otherwise the action runs only if a later permission result or settings return
     * reports that code with access granted.
     */
    private void setupListeners() {
        descriptionView.setText(appUtils.spaceCharacters(getResources().getString(R.string.app_description)));

        // Uses the external storage root when media is mounted, otherwise the app's files
        // directory. openCamera repeats the same mounted check to pick the output URI that matches
        // this file.
        tempFile = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()) ? new File(Environment.getExternalStorageDirectory(), ".temp_photo.jpg") : new File(getFilesDir(), ".temp_photo.jpg");

        albumCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.requestStoragePermission(Start_Activity_test.this, ALBUM_PERM)) {
                    openAlbum();
                }
            }
        });
        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.requestStoragePermission(Start_Activity_test.this, CAMERA_PERM)) {
                    openCamera();
                }
            }
        });
        galleryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.requestStoragePermission(Start_Activity_test.this, GALLERY_PERM)) {
                    openGallery();
                }
            }
        });

        settingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Start_Activity_test.this, SettingActivity.class));
            }
        });

        // storageGranted starts false and is set here or after a later grant. loadAppList runs
        // whatever the answer is.
        if (AppUtils.requestStoragePermission(this, STORAGE_PERM)) {
            storageGranted = true;
        }
        loadAppList();
    }

    // Shows cached apps, or fetches the list when it is empty or older than the refresh interval
    private void loadAppList() {
        // The cached rows from the last stored refresh.
        items = database.getMoreApps();

        // With an empty cache, the first page is requested only when the network is up. Offline,
        // the ad area keeps the description text set in setupListeners.
        if (items.size() < 1) {
            if (appUtils.isNetworkConnected(this)) {
                // Request type 1 is handled by case 1 of onLoaded, which clears the cache and
                // replaces items.
                RequestTask requestTask = new RequestTask(getPackageName(), Glob.appListPageSize,
                        Integer.toString(appCount),
                        1);
                requestTask.listener = this;
                requestTask.execute();
            }
        } else {
            // A cached app is shown before deciding on a refresh, so the screen has content even
            // while a refresh is running.
            showRandomApp();
            appCount = items.size();
            try {
                Date d1 = dateFormat.parse(timestamp);
                Date d2 = dateFormat.parse(DeviceUtils.getMoreAppCheckDate(Start_Activity_test.this));
                // toDays truncates the difference, so a gap of 2 days 23 hours counts as 2, and a
                // refresh starts only when that count is above Glob.appListRefreshDays. A missing
                // or unparsable saved date throws, is caught, and means no refresh.
                long diff = d1.getTime() - d2.getTime();
                long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                if (diffDays > Glob.appListRefreshDays && appUtils.isNetworkConnected(this)) {
                    // A full refresh starts from offset "0", because case 1 of onLoaded clears the
                    // cache before storing the new rows.
                    appCount = 0;
                    RequestTask requestTask = new RequestTask(getPackageName(), Glob.appListPageSize,
                            Integer.toString(appCount),
                            1);
                    requestTask.listener = this;
                    requestTask.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The two steps are independent. The first may start FetchTask when the last version check is
     * older than Glob.updateCheckDays. The second reads the version already saved, because
     * FetchTask answers later in onResult, so the dialog on this start reflects the previous
     * fetch.
     */
    private void checkUpdates() {

        try {
            Date d1 = dateFormat.parse(timestamp);
            Date d2 = dateFormat.parse(DeviceUtils.getServerVersionCheckDate(this));
            long diff = d1.getTime() - d2.getTime();
            long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
            if (diffDays > Glob.updateCheckDays && appUtils.isNetworkConnected(this)) {
                FetchTask fetchTask = new FetchTask(getPackageName());
                fetchTask.listener = this;
                fetchTask.execute();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // The saved server version is parsed as a number and compared with 10.0, so "10.5"
            // shows the dialog and "10.0" does not. A missing or non-numeric value throws, is
            // caught, and no dialog appears.
            if (10.0 < Double.parseDouble(DeviceUtils.getServerVersion(this))) {
                showUpdateDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only while isShowAgain holds. The checkbox only acts through Cancel. onResult sets
     * showAgain back to true on every stored fetch, so a later fetch can bring the dialog back.
     */
    private void showUpdateDialog() {

        if (DeviceUtils.isShowAgain(this)) {
            View view = View.inflate(this, R.layout.dialogu_update_version, null);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            TextView dialogHeader = (TextView) view.findViewById(R.id.tv_dialogue_header);
            TextView dialogDescription = (TextView) view.findViewById(R.id.tv_description);
            TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
            TextView updateView = (TextView) view.findViewById(R.id.tv_update);

            dialogHeader.setText(getResources().getString(R.string.new_update, getResources().getString(R.string.app_name)));
            dialogDescription.setText(DeviceUtils.getNewFunctionality(this));

            final Dialog dialog = new Dialog(this, R.style.my_AlertDialog_theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.show();

            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox.isChecked()) {
                        DeviceUtils.setShowAgain(Start_Activity_test.this, false);
                    }
                    dialog.cancel();
                }
            });
            updateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.rate_us_link) + DeviceUtils.getServerAppLink(Start_Activity_test.this))));
                    dialog.cancel();
                }
            });
        }
    }

    private void showRandomApp() {
        tryNowView.setVisibility(View.VISIBLE);
        // Precondition: items is not empty, since Random.nextInt(0) throws
        // IllegalArgumentException. item is taken once, so the icon and the "try now" link refer to
        // the same item even after items is replaced.
        final Random random = new Random();
        // nextInt(n) returns 0 to n-1, so with 4 items the index is 0, 1, 2 or 3.
        final int index = random.nextInt(items.size());
        final AppItem item = items.get(index);
        appTitleView.setText(items.get(index).getAppName());
        descriptionView.setText(appUtils.spaceCharacters(items.get(index).getDescription()));

        // The icon name comes from the server row. It is joined to the app directory and checked
        // with isInAppDirectory before the file is read or written.
        final File iconFile = new File(appUtils.getAppDirectory(), items.get(index).getAppIcon());
        // With a cached file inside the directory, it is loaded from disk only when storageGranted
        // is set; otherwise the same icon is loaded from Glob.appIconBaseUrl. Both paths round the
        // corners with radius 65 and margin 1.
        if (isInAppDirectory(iconFile) && iconFile.exists()) {
            (storageGranted ? Glide.with(Start_Activity_test.this).load(iconFile)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(65, 1))) : Glide.with(Start_Activity_test.this)
                    .load(Glob.appIconBaseUrl + items.get(index).getAppIcon())
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(65, 1))))
                    .into(appIconView);
        } else {
            // Download the icon and cache it on disk for the next start
            Glide.with(Start_Activity_test.this)
                    .asBitmap().load(Glob.appIconBaseUrl + items.get(index).getAppIcon())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                            // The bitmap is shown first, then cached, so a failed write still
                            // leaves the icon on screen.
                            appIconView.setImageBitmap(bitmap);
                            // Uses the captured item rather than items.get(index), so the file
                            // name matches this download even if items was replaced while loading.
                            File file = new File(appUtils.getAppDirectory(), item.getAppIcon());
                            if (!isInAppDirectory(file)) {
                                return;
                            }
                            try {
                                // Deleting and then creating gives an empty file before the stream
                                // writes the new PNG.
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                FileOutputStream ostream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 10, ostream);
                                ostream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        // The listener is replaced on each call, so the link always follows the item shown last.
        tryNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store page for the promoted package in a new task.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + item.getAppPackage()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    private void openAlbum() {
        Intent intent = new Intent(getApplicationContext(), MyAlbumActivity.class);
        // If MyAlbumActivity is already in the task, the activities above it are cleared and it is
        // brought forward instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    private void openCamera() {
        // Access is checked again because onActivityResult and onRequestPermissionsResult call
        // this directly. Without access, only API 23 and later prompt, with CAMERA_PERM; older
        // versions do nothing.
        if (AppUtils.hasStoragePermission(this)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED.equals(
                                Environment.getExternalStorageState()) ? FileProvider.getUriForFile(Start_Activity_test.this, "com.MelbeZa.GlassPhotoFrameEditor.provider", tempFile) : ImageConstants.CONTENT_URI);
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERM);
        }
    }

    /**
     * Permission is not checked here; every caller checks storage access first. Any image type is
     * offered, and the result returns as REQUEST_CODE_GALLERY.
     */
    private void openGallery() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_CODE_GALLERY);
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Asks for a scaled 1:1 crop of tempFile. The crop branch of onActivityResult decodes tempFile
     * rather than the returned path, so the editor gets the crop only if it was saved to that same
     * path.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Handles the FetchTask reply. An exact "[]" stores nothing, so the check date stays old and
     * the fetch is tried again on the next start. Each object overwrites the saved version, so the
     * last one wins. Details and link are saved only when non-blank, keeping earlier values
     * otherwise. A null or malformed result throws inside the try and is caught, keeping whatever
     * was stored before the failure.
     */
    @Override
    public void onResult(String result) {
        try {
            if (result.equals("[]")) {
            } else {
                jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    VersionInfo versionInfo = new VersionInfo();
                    versionInfo.versionCode = jsonObject.optString("VersionCode");
                    // Html.fromHtml turns markup and entities into plain text before the value is
                    // stored.
                    versionInfo.versionDetails = Html.fromHtml(jsonObject.optString("VersionDetails")).toString();
                    versionInfo.appLink = Html.fromHtml(jsonObject.optString("App_Link")).toString();

                    DeviceUtils.setServerVersion(this, versionInfo.versionCode);
                    if (versionInfo.versionDetails != null && versionInfo.versionDetails.trim().length() > 0) {
                        DeviceUtils.setNewFunctionality(this, versionInfo.versionDetails);
                    }
                    if (versionInfo.appLink != null && versionInfo.appLink.trim().length() > 0) {
                        DeviceUtils.setServerAppLink(this, versionInfo.appLink);
                    }
                    DeviceUtils.setServerVersionCheckDate(this, timestamp);
                    DeviceUtils.setShowAgain(this, true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 replaces the cache and shows an app, while type 2 adds rows to the current cache and
     * items without showing one. Both compare the body with "[]\n" including the newline; on a
     * match, listEmpty is set and the cache and check date stay as they were.
     */
    @Override
    public void onLoaded(String result, int requestType, AppListResult listResult) {
        progressDialog.dismiss();
        listEmpty = false;
        switch (requestType) {
            case 1:
                if (result != null) {
                    if (result.equals("[]\n")) {
                        listEmpty = true;
                    } else {
                        // The check date is saved and the cache cleared before parsing. If parsing
                        // then fails, the rows stored so far stay, and no app is shown.
                        DeviceUtils.setMoreAppCheckDate(this, timestamp);
                        database.clearMoreApps();
                        items = new ArrayList<>();
                        try {
                            jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                AppItem item = new AppItem();
                                item.assignAppId = jsonObject.optInt("Assignapp_ID");
                                item.assignAppPackage = Html.fromHtml(jsonObject.optString("Assignapp_Package")).toString();
                                item.appName = Html.fromHtml(jsonObject.optString("App_Name")).toString();
                                item.appPackage = Html.fromHtml(jsonObject.optString("App_Package")).toString();
                                item.appLink = Html.fromHtml(jsonObject.optString("App_Link")).toString();
                                item.appIcon = jsonObject.optString("App_Icon");
                                item.priorityId = jsonObject.optString("PriorityID");
                                item.description = Html.fromHtml(jsonObject.optString("Description")).toString();
                                item.entryDate = jsonObject.optString("EntryDate");

                                long added = database.addMoreApp(
                                        item.assignAppId,
                                        item.assignAppPackage,
                                        item.appName, item.appPackage,
                                        item.appLink, item.appIcon,
                                        item.priorityId, item.description,
                                        item.entryDate);
                                // Only a return of exactly 1 counts as stored. For example, 5
                                // objects where 4 return 1 give 4 items and raise appCount by 4.
                                // If none are stored, showRandomApp gets an empty list and its
                                // exception is caught below.
                                if (added == 1) {
                                    items.add(item);
                                    appCount++;
                                }
                            }
                            // Once all rows are stored, one app is picked and shown.
                            showRandomApp();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 2:
                if (result != null) {
                    if (result.equals("[]\n")) {
                        listEmpty = true;
                    } else {
                        try {
                            // Appends to the existing items, which loadAppList or case 1 has
                            // already created.
                            jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                AppItem item = new AppItem();
                                item.assignAppId = jsonObject.optInt("Assignapp_ID");
                                item.assignAppPackage = Html.fromHtml(jsonObject.optString("Assignapp_Package")).toString();
                                item.appName = Html.fromHtml(jsonObject.optString("App_Name")).toString();
                                item.appPackage = Html.fromHtml(jsonObject.optString("App_Package")).toString();
                                item.appLink = Html.fromHtml(jsonObject.optString("App_Link")).toString();
                                item.appIcon = jsonObject.optString("App_Icon");
                                item.priorityId = jsonObject.optString("PriorityID");
                                item.description = Html.fromHtml(jsonObject.optString("Description")).toString();
                                item.entryDate = jsonObject.optString("EntryDate");

                                long added = database.addMoreApp(
                                        item.assignAppId,
                                        item.assignAppPackage,
                                        item.appName, item.appPackage,
                                        item.appLink, item.appIcon,
                                        item.priorityId, item.description,
                                        item.entryDate);
                                if (added == 1) {
                                    items.add(item);
                                    appCount++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only the dialog and flag are reset. The cache and check dates are untouched, so a due
     * refresh is tried again on the next start.
     */
    @Override
    public void onFailed(String result, int requestType, AppListResult listResult) {
        progressDialog.dismiss();
        listEmpty = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled picks, photos and crops do nothing in this switch.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:
                    // The chosen image is copied into tempFile, because the crop screen takes a
                    // file path, not a content URI. Both streams close also when the copy fails.
                    try (InputStream inputStream = getContentResolver().openInputStream(
                                intent.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                        copyStream(inputStream, fileOutputStream);
                        // Closing before cropImage makes sure the copy is fully written before the
                        // crop screen reads it. The automatic close afterwards has no effect on a
                        // stream that is already closed.
                        fileOutputStream.close();
                        inputStream.close();
                        cropImage();
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // When media is mounted, the camera wrote straight into tempFile through
                // EXTRA_OUTPUT, so cropping can start at once.
                case REQUEST_CODE_TAKE_PICTURE:
                    cropImage();
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    break;
                case REQUEST_CODE_CROP_IMAGE:
                    try {
                        Intent i = new Intent(this, Add_EffectActivity.class);
                        String path = intent.getStringExtra("image-path");
                        if (path == null) {
                            // This early return only skips the permission checks below, and none
                            // of them match REQUEST_CODE_CROP_IMAGE.
                            return;
                        }
                        // BitmapFactory.decodeFile returns null for an unreadable file. Both Glob
                        // fields point to the same Bitmap object.
                        photoBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                        Glob.currentBitmap = photoBitmap;
                        Glob.originalBitmap = photoBitmap;
                        startActivity(i);
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // Returning from the settings screen: continue if the permission was granted there
        if (requestCode == GALLERY_PERM) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
        if (requestCode == CAMERA_PERM) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        }
        if (requestCode == ALBUM_PERM) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openAlbum();
            }
        }
        if (requestCode == STORAGE_PERM) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
                loadAppList();
            }
        }
    }

    // A second press within two seconds closes the activity
    @Override
    public void onBackPressed() {
        if (exitArmed) {
            super.onBackPressed();
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        } else {
            // The Handler posts to the main thread, so the reset after 2000 ms cannot race with
            // the press check above.
            exitArmed = true;
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitArmed = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity_test);
        // The window is switched to full screen after the layout is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This order is required: setupListeners needs appUtils and database, and checkUpdates
        // needs dateFormat and timestamp.
        initViews();
        setupListeners();
        checkUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Access resumes the action only when exactly one permission was granted. Any other
        // result, including an empty array from an interrupted request, goes to
        // showPermissionRationale.
        if (grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == GALLERY_PERM) {
                openGallery();
            }
            if (requestCode == CAMERA_PERM) {
                openCamera();
            }
            if (requestCode == ALBUM_PERM) {
                openAlbum();
            }
            if (requestCode == STORAGE_PERM) {
                storageGranted = true;
                // The list is loaded again now that storage access is known, so cached icon files
                // can be used.
                loadAppList();
            }
        } else {
            showPermissionRationale(requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports every return to the foreground, including the first one after onCreate.
        activityTracker.trackResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so trackStart is always reported before trackResume.
        activityTracker.trackStart();
    }
}
