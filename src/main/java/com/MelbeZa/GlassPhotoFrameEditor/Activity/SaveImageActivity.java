/*
 * Shows a saved photo full size above a horizontal strip of JPEGs from the media store whose
 * display names start with the app name, newest first. The user can preview any of them, share it,
 * or set it as wallpaper. initViews previews the image named by the "SavePath" extra. loadImages
 * then builds imageUris and the adapter from a media store query. Tapping a strip item moves the
 * shared imageUri and savePath that every share and wallpaper action reads. A long press opens a
 * contextual action mode in which taps toggle selection; deleting removes the files, reloads the
 * strip and ends the mode. The home button shows an interstitial when one is loaded; either way
 * the user ends up on a fresh start screen.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Activity;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.CustomClassHelper;
import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.RecyclerItemClickListener;
import com.MelbeZa.GlassPhotoFrameEditor.adapter.SelectablePhotoAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.listener.SelectionListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own item-touch listener, action-mode callback, click handler and adapter
 * SelectionListener, so the selection flow is wired entirely through this instance.
 */
public class SaveImageActivity extends AppCompatActivity
        implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener, SelectionListener {

    ImageView previewImage;
    TextView headerText;
    LinearLayout container;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    SelectablePhotoAdapter adapter;
    Uri imageUri;
    /**
     * File paths wrapped as Uris, in the same order as the adapter items, so an adapter position
     * indexes straight into this list.
     */
    ArrayList<Uri> imageUris;

    RelativeLayout headerLayout;
    Typeface typeface;
    AppUtils utils;
    Bitmap bitmap;

    ActionMode actionMode;
    GestureDetectorCompat gestureDetector;
    /**
     * Path of the image currently in the preview, read by the share and wallpaper actions;
     * initViews replaces this empty default with the intent extra, which may be null.
     */
    String savePath = "";

    /**
     * Stays -1 until the user taps an item in the strip.
     */
    int selectedPosition = -1;
    InterstitialAd interstitialAd;
    /**
     * Each item's width, and the strip's height, is the screen width divided by this value, so
     * about four items fit across the screen.
     */
    private int gridColumns = 4;

    /**
     * Turns raw touches that the RecyclerView passes through onInterceptTouchEvent into confirmed
     * taps and long presses on the item under the finger.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Null when the tap lands between items; onClick ignores a null view.
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

            SaveImageActivity.this.onClick(child);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                // Only the first long press starts selection mode; while it is open, items are
                // toggled by taps through onClick instead.
                if (actionMode != null) {
                    return;
                }

                // Start the contextual action bar with this activity as its callback
                actionMode = startActionMode(SaveImageActivity.this);
                int idx = recyclerView.getChildAdapterPosition(child);
                selectItem(idx);

            }
            super.onLongPress(e);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_image);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // The close callback below does the same navigation the home button does directly when no
        // ad is loaded, so the user still reaches the start screen after the ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next ad, then go back to the start screen
                requestAd();
                try {
                    Intent i = new Intent(SaveImageActivity.this, Start_Activity_test.class);
                    // CLEAR_TASK together with NEW_TASK empties the current task, leaving the
                    // start activity as its only screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(i);
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);


        // initViews has to run first, because loadImages uses utils, recyclerView, previewImage
        // and imageUri, which are set there.
        initViews();
        setupHomeButton();
        loadImages(false);

    }

    /**
     * Rebuilds imageUris and the adapter from the media store; with afterDelete true the preview
     * switches to the newest remaining image, since the one shown may have just been deleted.
     */
    private void loadImages(boolean afterDelete) {
        try {
            ArrayList<File> imagesFiles = new ArrayList<>();

            Uri allImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";// SORT BY DATE
            Cursor cursor = getContentResolver().query(allImagesUri, projection, null, null, sortOrder);
            // On a fresh cursor moveToNext moves to the first row; an empty or null result skips
            // the loop, leaving the list empty.
            if (cursor != null && cursor.moveToNext()) {
                do {
                    try {
                        int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        String absolutePathOfImage = cursor.getString(dataColumn);
                        String displayName = cursor.getString(nameColumn);

                        // The extension starts at the last dot; a path without a dot makes
                        // substring throw, the per-row catch swallows it, and that row is skipped.
                        String extension = absolutePathOfImage.substring(absolutePathOfImage.lastIndexOf("."), absolutePathOfImage.length());

                        // Keeps only .jpg files whose display name begins with the app name after
                        // any '/' characters are stripped from it, so only images this app saved
                        // are listed.
                        if (extension.equalsIgnoreCase(".jpg") && displayName.startsWith(getResources().getString(R.string.app_name).replace("/", ""))) {
                            imagesFiles.add(new File(absolutePathOfImage));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            imageUris = new ArrayList<>();
            File[] imagesFilesArray = imagesFiles.toArray(new File[0]);

            // The query's DATE_TAKEN order is replaced by file modification time; a list of 0 or 1
            // files needs no sorting.
            if (imagesFilesArray != null && imagesFilesArray.length > 1) {
                // Newest files first
                Arrays.sort(imagesFilesArray, new Comparator() {
                    public int compareByModified(File f1, File f2) {
                        if (f1.lastModified() > (f2.lastModified()))
                            return -1;
                        else if (f1.lastModified() < (f2.lastModified()))
                            return 1;
                        else
                            return 0;
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByModified((File) o1, (File) o2);
                    }
                });
            }

            if (imagesFilesArray != null) {
                for (File imageFile : imagesFilesArray) {
                    // Parsing a bare path yields a Uri without a scheme, whose toString and
                    // getPath both give the file path back; savePath and deleteSelected rely on
                    // this.
                    Uri uri = Uri.parse(imageFile + "");
                    imageUris.add(uri);
                }
            }


            // With no saved image left the screen closes through onBackPressed.
            if (imageUris == null || imageUris.size() == 0) {
                onBackPressed();
            }

            if (afterDelete) {
                imageUri = imageUris.get(0);
                savePath = imageUri.toString();
            }

            try {
                previewImage.setImageURI(imageUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new adapter is built on each call; the strip height is set to one item's width so
            // it holds a single row.
            adapter = new SelectablePhotoAdapter(imageUris, this, R.layout.singel_raw_alubum_list, utils.getScreenWidthDivided(gridColumns, this));
            adapter.listener = this;
            recyclerView.setAdapter(adapter);
            recyclerView.getLayoutParams().height = utils.getScreenWidthDivided(gridColumns, this);

            // A tap moves imageUri, savePath and selectedPosition together, so the preview and the
            // share and wallpaper actions all target the tapped image.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    imageUri = imageUris.get(position);
                    savePath = imageUri.toString();

                    try {
                        previewImage.setImageURI(imageUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    selectedPosition = position;

                }
            }));

            recyclerView.scrollToPosition(selectedPosition - 1);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requires actionMode to be non-null, because the new count of selected items is written into
     * its title.
     */
    private void selectItem(int idx) {
        adapter.toggleSelection(idx);
        // The count is shown as grey HTML text, e.g. "3 Selected".
        actionMode.setTitle(Html.fromHtml("<font color=\"#676767\">" + adapter.getSelectedCount() + " Selected</font>"));
    }

    private void initViews() {
        headerText = (TextView) findViewById(R.id.tv_header_save_activity);

        previewImage = (ImageView) findViewById(R.id.iv_save_image);
        container = (LinearLayout) findViewById(R.id.linearLayout);


        recyclerView = findViewById(R.id.recycler_view);

        headerLayout = (RelativeLayout) findViewById(R.id.rl_header);
        typeface = Typeface.createFromAsset(getAssets(), "Candara.ttf");
        headerText.setTypeface(typeface);
        headerText.setText(getResources().getString(R.string.app_name));

        utils = new AppUtils();
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        new CustomClassHelper(this, 1);

        // Registering this activity lets onInterceptTouchEvent feed every strip touch to
        // gestureDetector.
        recyclerView.addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(this, new SaveImageActivity.GestureListener());


        // If the extra is absent, savePath and imageUri stay null and the preview is first filled
        // by loadImages.
        savePath = getIntent().getStringExtra("SavePath");

        if (savePath != null) {
            bitmap = BitmapFactory.decodeFile(savePath);
            previewImage.setImageBitmap(bitmap);
            // Keeping imageUri in step with savePath lets loadImages show the same image again
            // through setImageURI.
            imageUri = Uri.parse(savePath);

        }

    }

    private void setupHomeButton() {
        findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    try {
                        Intent i = new Intent(SaveImageActivity.this, Start_Activity_test.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        finish();
                        startActivity(i);
                        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false never consumes the touch, so scrolling and the RecyclerItemClickListener
        // still receive it.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Dispatches the action buttons by view id; every action except back works on the file at
     * savePath.
     */
    public void myClickListener(View v) {

        switch (v.getId()) {

            case R.id.iv_back: {
                onBackPressed();
            }
            break;

            case R.id.iv_wallpaper: {
                setWallpaper();
            }
            break;

            case R.id.iv_shar: {
                shareImage();
            }
            break;

            case R.id.iv_facebook: {
                shareToFacebook();
            }
            break;

            case R.id.iv_instagram: {
                shareToInstagram();
            }
            break;

            case R.id.iv_twitter: {
                shareToTwitter();
            }
            break;

            case R.id.iv_whatsapp: {
                shareToWhatsapp();
            }
            break;

        }
    }

    private void shareToFacebook() {
        if (utils.isPackageInstalled("com.facebook.katana", this)) {

            // FileProvider turns the file into a content Uri under this authority; it throws if
            // the file lies outside the provider's configured paths.
            Uri outputFileUri = FileProvider.getUriForFile(this,"com.MelbeZa.GlassPhotoFrameEditor.provider", new File(savePath));

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            // Setting the package limits the chooser to that one app, which is why the installed
            // check comes first.
            share.setPackage("com.facebook.katana");
            startActivity(Intent.createChooser(share, "Share Image"));

        } else {
            // When the app is missing, a snackbar is shown on container instead of an intent.
            utils.showSnackbar(container, "Please Install Facebook first");
        }

    }

    private void shareToInstagram() {
        if (utils.isPackageInstalled("com.instagram.android", this)) {

            Uri outputFileUri = FileProvider.getUriForFile(this,
                    "com.MelbeZa.GlassPhotoFrameEditor.provider",new File(savePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setPackage("com.instagram.android");
            share.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            share.setType("image/*");
            // Grants the receiving app read access to the content Uri for this share.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share image File"));

        } else {
            utils.showSnackbar(container, "Please Install Instagram first");
        }

    }

    private void shareToTwitter() {
        if (utils.isPackageInstalled("com.twitter.android", this)) {

            Uri outputFileUri = FileProvider.getUriForFile(this,
                    "com.MelbeZa.GlassPhotoFrameEditor.provider",new File(savePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            share.setPackage("com.twitter.android");
            startActivity(Intent.createChooser(share, "Share Image"));

        } else {
            utils.showSnackbar(container, "Please Install Twitter first");
        }

    }

    private void shareToWhatsapp() {
        if (utils.isPackageInstalled("com.whatsapp", this)) {

            Uri outputFileUri = FileProvider.getUriForFile(this,
                    "com.MelbeZa.GlassPhotoFrameEditor.provider",new File(savePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setPackage("com.whatsapp");
            share.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share image File"));

        } else {
            utils.showSnackbar(container, "Please Install Whatsapp first");
        }

    }

    /**
     * Asks for confirmation first; "Yes" decodes the file at savePath and installs it as the
     * wallpaper, while "No" only closes the dialog.
     */
    private void setWallpaper() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getResources().getString(R.string.Wallpaper_dialog));
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                bitmap = BitmapFactory.decodeFile(savePath);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.heightPixels;
                int width = dm.widthPixels;
                WallpaperManager manager = WallpaperManager.getInstance(SaveImageActivity.this);
                try {
                    manager.setBitmap(bitmap);
                    // The desired wallpaper size is suggested as the current screen size in
                    // pixels.
                    manager.suggestDesiredDimensions(width, height);
                    // The toast appears only when setBitmap did not throw.
                    Toast.makeText(SaveImageActivity.this, "Wallpaper set Successfully.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();

    }


    private void shareImage() {

        // Decodes the whole file into memory and leaves the sharing to utils.shareImage.
        bitmap = BitmapFactory.decodeFile(savePath);
        utils.shareImage(this, bitmap, container);

    }


    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {

                case R.id.ll_single_raw_album_list: {
                    // Outside selection mode the tap is left to the item click listener; inside it
                    // toggles the item, and deselecting the last one closes the mode.
                    int idx = recyclerView.getChildAdapterPosition(v);
                    if (actionMode != null) {
                        selectItem(idx);
                        if (adapter.getSelectedCount() == 0) {
                            actionMode.finish();
                        }
                    }
                }
                break;

            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the push-down one.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        finish();
    }

    /**
     * Hides the header so the contextual bar takes its place, and sets the shared
     * Glob.isSelectionMode flag, which onDestroyActionMode clears again.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.recycler_item_delete, menu);
        Glob.isSelectionMode = true;
        headerLayout.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteSelected();
                break;
        }
        // The mode stays open here; it is closed only after the delete is confirmed, so cancelling
        // keeps the selection.
        return false;
    }

    /**
     * After confirmation, each selected file that still exists is deleted and rescanned;
     * allDeleted records any failure, and the success toast shows only when every delete
     * succeeded.
     */
    private void deleteSelected() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getResources().getString(R.string.delete_confirmation));
        alertDialog.setPositiveButton("delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                List<Integer> selectedItems = adapter.getSelectedPositions();
                boolean deleted;
                boolean allDeleted = true;
                for (int i = 0; i < selectedItems.size(); i++) {
                    // Works only because each Uri was made from a bare path, so getPath returns
                    // that file path.
                    File file = new File(imageUris.get(selectedItems.get(i)).getPath());
                    if (file.exists()) {
                        deleted = file.delete();

                        if (!deleted) {
                            allDeleted = false;
                        }
                        try {
                            // Asks the media scanner to rescan the path so the media store catches
                            // up with the deletion.
                            MediaScannerConnection.scanFile(SaveImageActivity.this, new String[]{
                                    file.getAbsolutePath()}, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                // The reload comes before finish(), so the clearSelection call in
                // onDestroyActionMode acts on the new adapter.
                loadImages(true);
                // finish() triggers onDestroyActionMode, which clears the selection and shows the
                // header again.
                actionMode.finish();

                if (allDeleted) {
                    Toast.makeText(SaveImageActivity.this, "Delete Successfully.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode lets the next long press start a new selection mode.
        actionMode = null;
        adapter.clearSelection();
        Glob.isSelectionMode = false;
        headerLayout.setVisibility(View.VISIBLE);
    }

}
