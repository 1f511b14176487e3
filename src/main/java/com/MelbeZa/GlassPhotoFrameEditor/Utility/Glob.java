package com.MelbeZa.GlassPhotoFrameEditor.Utility;

import android.graphics.Bitmap;
import android.os.Environment;

import com.MelbeZa.GlassPhotoFrameEditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Values shared between the screens. Each value has exactly one name here.
 */
public class Glob {
    /**
     * The photo being edited; the home screen sets it from the crop result.
     */
    public static Bitmap currentBitmap;
    /**
     * The blurred photo with the frame shape cut out, shown behind the photo.
     */
    public static Bitmap filteredBitmap;
    public static Bitmap originalBitmap;
    /**
     * The last composed image captured for saving.
     */
    public static Bitmap savedBitmap;

    public static int frameIndex = 0;
    /**
     * 0 until an effect is picked in the editor, then 1.
     */
    public static int mode = 0;
    public static int[] frameResources = {R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3, R.drawable.frame_4};
    /**
     * One entry per preview in the effect strip, in the order the editor applies them.
     */
    public static String[] effects = {"none", "britness", "contras", "invert", "cyan", "yellow", "boost", "colorfilter", "flea", "depth32", "tint"};
    public static boolean effectsDirty = false;
    /**
     * Colour resource ids (not ARGB values) of the text colour swatches.
     */
    public static ArrayList<Integer> colorList = new ArrayList<>(Arrays.asList(R.color.white, R.color.black,
            R.color.colmir_red, R.color.yellow_layout_pressed, R.color.lime, R.color.collage_green, R.color.cyan,
            R.color.com_facebook_blue, R.color.colmir_purple_pressed, R.color.gray, R.color.tree));
    public static String[] fontPaths = {"fonts/font_1.ttf", "fonts/font_2.ttf", "fonts/font_3.ttf", "fonts/font_4.ttf"};
    /**
     * One row per emoji tab.
     */
    public static int[][] emojiResources = {
            {R.drawable.emoji_1_1, R.drawable.emoji_1_2, R.drawable.emoji_1_3, R.drawable.emoji_1_4, R.drawable.emoji_1_5, R.drawable.emoji_1_6},
            {R.drawable.emoji_2_1, R.drawable.emoji_2_2, R.drawable.emoji_2_3, R.drawable.emoji_2_4, R.drawable.emoji_2_5, R.drawable.emoji_2_6}};
    /**
     * True while a long-press selection is active on the save screen or the album.
     */
    public static boolean isSelectionMode = false;

    /**
     * Folder name under external storage for the cached app icons; with a leading dot it names
     * the hidden folder.
     */
    public static String appDir = "GlassPhotoFrameEditor";
    /**
     * Folder for the temporary image written when sharing.
     */
    public static String tempDirPath = Environment.getExternalStorageDirectory() + File.separator + "." + appDir + File.separator + "temp";

    /**
     * The cached app list is fetched again once it is more than this many days old.
     */
    public static int appListRefreshDays = 2;
    /**
     * The version info is fetched again once the last check is more than this many days old.
     */
    public static int updateCheckDays = 1;
    /**
     * Page size (limit) of the app list request from the home screen.
     */
    public static String appListPageSize = "50";
    /**
     * Page size (limit) of each app list request from the more apps screen.
     */
    public static int moreAppsPageSize = 20;

    public static String requestMethod = "GET";
    /**
     * Service URLs. Each already holds a query part, because the requests append "&" and their
     * parameters.
     */
    public static String appListUrl = "https://api.example/service/apps?format=xml";
    public static String appDataUrl = "https://api.example/service/version?format=xml";
    public static String statusUrl = "https://api.example/service/status?format=xml";
    /**
     * Base of the app icon URLs; the icon name is appended.
     */
    public static String appIconBaseUrl = "https://api.example/icons/";
}
