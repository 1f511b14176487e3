package moc.Demomodule.pathpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the chosen folder in the app's default SharedPreferences under a single key.
 */
public class StoragePathPrefs {

    private static String defaultPath = DefaultPaths.photoFrameFolder; // Set the default value of file location
    private static String storagePathKey = "_storage_path_value";      // Preference key of the storage path

    /* Returns the default sharedpreferences */
    static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Saves the storage path at sharedpreferences from other activity */

    public static void saveStoragePath(Context context, String path) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(storagePathKey, path);
        // apply() writes to disk in the background, but a later loadStoragePath in the same
        // process already sees the new value.
        editor.apply();
    }


    /** Load the storage path from other activity */

    public static String loadStoragePath(Context context) {
        // Returns defaultPath until some path has been saved.
        return getPreferences(context).getString(storagePathKey, defaultPath);
    }


    /** Resets the storage path to the default and returns it */

    public static String resetStoragePath(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Stores the default explicitly rather than removing the key, so load returns it either
        // way.
        editor.putString(storagePathKey, defaultPath);
        editor.apply();
        return defaultPath;
    }
}
