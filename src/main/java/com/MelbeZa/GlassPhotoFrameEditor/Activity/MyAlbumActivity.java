/*
 * Shows the app's own saved JPEG images as a grid grouped into one section per day, and lets the
 * user open an image or select several and delete them. loadImages queries MediaStore, keeps
 * matching files, sorts them newest first and splits them into day groups that feed a
 * sticky-header adapter. Taps and long presses reach the activity through item touch listeners:
 * outside selection mode a tap opens the image, while a long press starts an ActionMode in which
 * taps toggle selection. The static Glob.isSelectionMode flag and the actionMode field together
 * track which mode is active. Deleting rebuilds the list through loadImages, and onResume reloads
 * it whenever storage permission is held.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.StickyHeader.StickyHeaderGridLayoutManager;
import com.MelbeZa.GlassPhotoFrameEditor.CustomClass.metrics.ScreenMetrics;
import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.RecyclerItemClickListener;
import com.MelbeZa.GlassPhotoFrameEditor.adapter.PhotoSectionAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.model.PhotoItem;
import com.MelbeZa.GlassPhotoFrameEditor.listener.SelectionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyAlbumActivity extends AppCompatActivity implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener, SelectionListener {
    RecyclerView albumList;
    LinearLayout noImageLayout, recyclerLayout,noPermissionLayout, linearLayout;
    AppUtils appUtils;
    ActionMode actionMode;
    ArrayList<Uri> imageUris;
    ArrayList<PhotoItem> photoItems=new ArrayList<>();
    /**
     * Sections in display order, one list per day title; the adapter is built over this list, and
     * positionToGroupIndex walks the same structure to map adapter positions back to items.
     */
    ArrayList<ArrayList<PhotoItem>> photoGroups=new ArrayList<>();
    PhotoSectionAdapter adapter;
    TextView headerText;
    RelativeLayout headerLayout;
    GestureDetectorCompat gestureDetector;
    private StickyHeaderGridLayoutManager layoutManager;
    Calendar calendar;
    SimpleDateFormat dateFormat;
    String todayDate, yesterdayDate;
    /**
     * Used both for the runtime storage permission request and as the request code when the app
     * settings screen is opened.
     */
    public int permissionRequestCode=12;

    /**
     * Maps a flat adapter position to "group,item" by counting one header row before each group's
     * items. For group sizes [2,3], position 0 is a header, 1 gives "0,0", 2 gives "0,1", 3 is the
     * second header and 4 gives "1,0". A header or out-of-range position returns ",", which
     * split(",") turns into an empty array, and callers rely on that.
     */
    private String positionToGroupIndex(int position){

        int groupIndex,itemIndex;
        int index=0;
        // Create index to keep track of how far along we have walked in the RecyclerView
        // (= array length with headers and sections)
        // Add one for the header of each section and iterate all sections

        for (groupIndex = 0; groupIndex < photoGroups.size(); groupIndex++) {
            index++;
            // Iterate all items in this section
            for (itemIndex = 0; itemIndex < photoGroups.get(groupIndex).size(); itemIndex++, index++) {
                // Compare the searched position with the current array index
                if (index == position) {
                    // We found the section and the item
                    return groupIndex+","+itemIndex;
                }
            }
        }

        return ""+","+"";
    }


    /**
     * Toggles one item's selection in the adapter, then shows the new selected count as the
     * ActionMode title. For a header position the split array is empty, so indexing it throws and
     * the catch leaves selection unchanged.
     */
    private void selectItem(int position) {
        try {
            String[] itemIdArray = positionToGroupIndex(position).split(",");
            adapter.toggleSelection(Integer.parseInt(itemIdArray[0]),Integer.parseInt(itemIdArray[1]),position);
            actionMode.setTitle(Html.fromHtml("<font color=\"#676767\">" + adapter.getSelectedCount() +
                    " Selected</font>"));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Binds the views, computes the date strings, wires the buttons, and loads images at once only
     * if storage permission is already available.
     */
    private void initViews() {


        albumList = (RecyclerView) findViewById(R.id.rv_my_album);
        headerLayout = (RelativeLayout) findViewById(R.id.rl_header);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        noImageLayout = (LinearLayout) findViewById(R.id.ll_no_image);
        recyclerLayout = (LinearLayout) findViewById(R.id.ll_recycler);
        noPermissionLayout= (LinearLayout) findViewById(R.id.ll_no_permission);

        headerText = (TextView) findViewById(R.id.tv_header);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Candara.ttf");
        headerText.setTypeface(typeface);

        appUtils = new AppUtils();

        // Today and yesterday are formatted with the same pattern as the photo titles, so the
        // adapter can compare them to section titles as plain strings.
        dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        calendar = Calendar.getInstance();
        todayDate = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DATE, -1);
        yesterdayDate = dateFormat.format(calendar.getTime());

        findViewById(R.id.btn_grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // If permission is not held yet, the list stays empty here and is filled by onResume once
        // permission exists.
        if(AppUtils.requestStoragePermission(this,permissionRequestCode)){
            loadImages();
        }
    }

    /**
     * Rebuilds imageUris, photoItems, photoGroups and a new adapter from scratch on each call, or
     * shows the empty layout when no image matches.
     */
    private void loadImages() {

        noPermissionLayout.setVisibility(View.GONE);
        recyclerLayout.setVisibility(View.VISIBLE);

        ArrayList<File> fList = new ArrayList<File>();
        File[] filesArray = null;
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        // MediaStore results arrive newest first by date taken, but the later sort by file
        // modification time decides the final order.
        Cursor cursor = getContentResolver().query(externalUri, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                    String absoluteImagePathName = cursor.getString(dataColumn);
                    String displayName = cursor.getString(nameColumn);

                    // A path with no dot makes lastIndexOf return -1, so substring throws and the
                    // catch skips just that row.
                    String extension = absoluteImagePathName.substring(absoluteImagePathName.lastIndexOf("."), absoluteImagePathName.length());
                    // Only JPEG files whose display name starts with the app_name string are kept,
                    // which limits the album to images this app saved.
                    if (extension.equalsIgnoreCase(".jpg") &&
                            displayName.startsWith(getResources().getString(R.string.app_name))) {

                        fList.add(new File(absoluteImagePathName));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        filesArray = fList.toArray(new File[fList.size()]);

        if (filesArray != null) {
            if (fList != null && filesArray.length > 1) {
                // Sorts newest first by lastModified; the day grouping below depends on this,
                // because only adjacent items with equal titles end up in one section.
                Arrays.sort(filesArray, new Comparator() {
                    public int compareFiles(File o1, File o2) {
                        if (o1.lastModified() > o2.lastModified()) {
                            return -1;
                        } else if (o1.lastModified() < o2.lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }
                });
            }
        }

        // Whichever branch runs, imageUris starts empty here, so repeated loads do not pile up
        // duplicate entries.
        if (imageUris == null || imageUris.size() > 0) {
            imageUris = new ArrayList<>();
        }

        if (filesArray != null && filesArray.length > 0) {
            for (File f : filesArray) {
                Uri imgUri = Uri.parse("" + f);
                imageUris.add(imgUri);
            }
        }

        photoItems=new ArrayList<>();
        if (filesArray != null && filesArray.length > 0) {
            for (File f : filesArray) {
                Uri imgUri = Uri.parse("" + f);
                PhotoItem photoItem=new PhotoItem();
                photoItem.setUri(imgUri);
                // The title is the modification day in "dd MMMM yyyy" form, and it is the key used
                // for grouping.
                photoItem.setTitle(dateFormat.format(new Date(f.lastModified())));
                photoItems.add(photoItem);
            }
        }

        photoGroups=new ArrayList<>();
        if(photoItems!=null && photoItems.size()!=0) {
            ArrayList<PhotoItem> list = new ArrayList<>();
            for (int i = 0; i < photoItems.size(); i++) {
                // Starts a new group whenever the title differs from the first title of the
                // current group. Titles A, A, B give [A, A] pushed at i=2, then [B] pushed at the
                // last index, so two sections.
                if(i==0 || photoItems.get(i).getTitle().equals(list.get(0).getTitle())){

                }else {
                    photoGroups.add(list);
                    list = new ArrayList<>();
                }
                list.add(photoItems.get(i));

                // The final group is never closed by a title change, so it is added once the last
                // item is reached.
                if(i==photoItems.size()-1){
                    photoGroups.add(list);
                }
            }
        }


        if (imageUris != null && imageUris.size() != 0) {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            ScreenMetrics screen = new ScreenMetrics();
            screen.setFromMetrics(metrics);
            // The column count is taken from the screen width and the single_raw_width dimension,
            // and the same count sets the cell width passed to the adapter.
            int columns=screen.calculateSampleSize(metrics.widthPixels,getResources().getDimensionPixelSize(R.dimen.single_raw_width));
            layoutManager = new StickyHeaderGridLayoutManager(columns);
            layoutManager.setHeaderShadowSize(getResources().getDimensionPixelSize(R.dimen.header_shadow_size));
            // Reports each add as finished at once, so items rebuilt on reload appear without an
            // add animation.
            albumList.setItemAnimator(new DefaultItemAnimator() {
                @Override
                public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
                    dispatchAddFinished(viewHolder);
                    return false;
                }
            });

            albumList.setLayoutManager(layoutManager);
            adapter = new PhotoSectionAdapter(this, photoGroups,
                    appUtils.getScreenWidthDivided(columns,this),
                    appUtils.getScreenWidthDivided(columns,this),
                    todayDate,yesterdayDate);
            // The adapter calls back into this activity through the SelectionListener interface.
            adapter.listener=this;
            albumList.setAdapter(adapter);
            // Every reload (onCreate, each onResume, after a delete) comes here; the touch
            // listeners are added on the first only, or one tap would open the image once per load.
            if (gestureDetector == null) {
            albumList.addOnItemTouchListener(this);
            gestureDetector = new GestureDetectorCompat(MyAlbumActivity.this, new AlbumGestureListener());

            // Tap handling used outside selection mode, running alongside the gesture detector
            // that this activity feeds from onInterceptTouchEvent.
            albumList.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {
                    try {
                        if (!Glob.isSelectionMode) {
                            // Open the tapped image in SaveImageActivity
                            String[] itemIdArray = positionToGroupIndex(position).split(",");
                            // Header positions yield an empty array and are skipped; the stored
                            // Uri was parsed from a file path, so its string is that path.
                            if(itemIdArray!=null && itemIdArray.length>0) {
                                Intent intent = new Intent(MyAlbumActivity.this, SaveImageActivity.class);
                                intent.putExtra("SavePath", new File(photoGroups.get(Integer.parseInt
                                        (itemIdArray[0])).get(Integer.parseInt(itemIdArray[1]))
                                .getUri().toString()).toString());
                                startActivity(intent);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }));
            }

        } else {
            recyclerLayout.setVisibility(View.GONE);
            noImageLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The selected items are captured when the dialog is built, so the delete acts on the
     * selection shown at that moment.
     */
    private void confirmDelete() {
        final List<PhotoItem> selectedItems = adapter.getSelectedItems();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.delete_confirmation));
        builder.setPositiveButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean allDeleted = true;
                // An item counts as failed only when its file exists and delete returns false; a
                // file already gone leaves allDeleted true.
                if (selectedItems != null && selectedItems.size() > 0) {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (!selectedItems.get(i).getUri().toString().equals("")) {
                            File f = new File(selectedItems.get(i).getUri().toString());
                            if (f.exists()) {
                                if (!f.delete()) allDeleted = false;

                                try {
                                    // Rescanning the deleted path lets MediaStore drop its entry,
                                    // so the next query no longer returns that image.
                                    MediaScannerConnection.scanFile(MyAlbumActivity.this,
                                            new String[]{f.getAbsolutePath()}, null, null);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
                // Reloading first and then finishing the ActionMode means onDestroyActionMode
                // clears selection on the freshly built adapter.
                loadImages();
                actionMode.finish();
                if (allDeleted)
                    Toast.makeText(MyAlbumActivity.this, "Delete Successfully.", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Sends the user to this app's system settings page to grant storage; on return, onResume
     * reloads if permission was given.
     */
    private void openAppSettings() {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, permissionRequestCode);

        Toast.makeText(MyAlbumActivity.this, getString(R.string.grant_storage), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each event is passed to the gesture detector for long press and confirmed tap, and returning
     * false keeps scrolling and the click listener working.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Delete selected items
                confirmDelete();
                break;
        }
        // Returning false whichever item was tapped; the delete flow ends the ActionMode itself
        // once the user confirms.
        return false;
    }

    /**
     * Used only while an ActionMode is active; it toggles the tapped item and closes the mode when
     * the last selection is removed.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.ll_single_raw_album_list:
                    // Relies on the child's adapter position agreeing with positionToGroupIndex,
                    // so it stays correct only while the adapter's rows match photoGroups.
                    int position = albumList.getChildAdapterPosition(view);

                    if (actionMode != null) {
                        // Select/deselect the clicked item
                        selectItem(position);

                        if (adapter.getSelectedCount() == 0) {
                            actionMode.finish();
                        }
                        break;
                    }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_album);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initViews();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.recycler_item_delete, menu);
        Glob.isSelectionMode = true;
        headerLayout.setVisibility(View.GONE);

        return true;
    }

    /**
     * Every way of leaving selection mode ends here, so selection reset, flag clearing and header
     * restore always happen together.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {

        actionMode = null;
        adapter.resetSelection();
        Glob.isSelectionMode = false;
        headerLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Finishing selection mode on pause means a selection never survives leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed after creation.
        return false;
    }

    /**
     * Reloading on each resume picks up permission granted in settings, so on a first start with
     * permission granted the list is built twice, once here and once in initViews.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (appUtils.hasStoragePermission(this)) {
            loadImages();
        }
    }

    // The listener we are using to respond to gesture events.
    private class AlbumGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public void onLongPress(MotionEvent event) {
            // A press on empty space finds no child and does nothing; a press during an active
            // ActionMode is ignored, so it cannot start a second mode.
            View view = albumList.findChildViewUnder(event.getX(), event.getY());
            if (view != null) {
                if (actionMode != null) {
                    return;
                }
                // Start the CAB using the ActionMode.Callback defined above
                int position = albumList.getChildAdapterPosition(view);

                String[] itemIdArray = positionToGroupIndex(position).split(",");
                // Header rows give an empty array, so a long press on a header does not start
                // selection mode.
                if (itemIdArray.length > 0 ) {
                    actionMode = MyAlbumActivity.this.startActionMode(MyAlbumActivity.this);
                    selectItem(position);

                }
            }
            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = albumList.findChildViewUnder(e.getX(), e.getY());
            onClick(view);
            return super.onSingleTapConfirmed(e);
        }
    }


}
