/*
 * Reads and writes small app settings in two SharedPreferences stores. The default preferences
 * hold the notification-blocked and user-info flags. A private file named AppVersionCode holds the
 * server version, new-functionality text, app link, two check-date strings and the show-again
 * flag. Each getter reads the same store and key that its setter writes, and returns a fixed
 * default when nothing has been saved.
 */
package com.MelbeZa.GlassPhotoFrameEditor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.MelbeZa.GlassPhotoFrameEditor.R;

public class DeviceUtils {
    /**
     * These strings are the stored key names; renaming one leaves values saved under the old name
     * unread.
     */
    private static String notificationBlockKey = "key_notification_block";

    /**
     * Private preferences file shared by the version, link and check-date methods; values written
     * here are not visible through getDefaultPrefs.
     */
    private static String versionPrefsName = "AppVersionCode";
    private static String appVersionKey = "app_version_key";
    private static String serverVersionKey = "app_server_version_key";
    private static String newFunctionalityKey = "key_new_app_functionality";
    private static String serverAppLinkKey = "key_server_app_link";
    private static String serverVersionCheckDateKey = "app_server_version_check_date_key";
    private static String showAgainKey = "show_again_key";
    private static String moreAppCheckDateKey = "more_app_check_date_key";
    private static String userInfoKey = "user_info_key";

    /**
     * Shortcut to the app's default preferences, used only by the notification and user-info
     * methods.
     */
    static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setServerVersion(Context context, String serverVersion) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(serverVersionKey, serverVersion);
        // apply makes the new value visible to readers at once and writes it in the background;
        // the commit that follows on the same editor is synchronous and returns only after it
        // finishes.
        editor.apply();
        editor.commit();
    }

    public static void setNotificationBlocked(Context context, boolean notificationBlocked) {
        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();
        editor.putBoolean(notificationBlockKey, notificationBlocked);
        // Only apply is used here, so the disk write happens in the background.
        editor.apply();
    }

    public static void setNewFunctionality(Context context, String functionality) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(newFunctionalityKey, functionality);
        editor.apply();
        editor.commit();
    }

    public static void setShowAgain(Context context, boolean showAgain) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(showAgainKey, showAgain);
        editor.apply();
        editor.commit();
    }

    public static boolean isNotificationBlocked(Context context) {
        return getDefaultPrefs(context).getBoolean(notificationBlockKey, false);
    }

    public static String getServerVersion(Context context) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);

        // Returns "1.0" until setServerVersion has stored a value.
        return pref.getString(serverVersionKey, "1.0");
    }

    public static void setServerAppLink(Context context, String appLink) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(serverAppLinkKey, appLink);
        editor.apply();
        editor.commit();
    }

    public static void setUserInfo(Context context, boolean userInfo) {
        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();

        editor.putBoolean(userInfoKey, userInfo);
        // Uses only commit, so the write is synchronous on the calling thread.
        editor.commit();
    }

    public static String getNewFunctionality(Context context) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);

        // Falls back to the update_message string resource, resolved through the given Context on
        // each call, so the default follows that Context's configuration.
        return pref.getString(newFunctionalityKey, context.getString(R.string.update_message));
    }

    public static void setServerVersionCheckDate(Context context, String versionCheckDate) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(serverVersionCheckDateKey, versionCheckDate);
        editor.apply();
        editor.commit();
    }

    public static String getServerAppLink(Context context) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);

        // An empty string means no link has been saved.
        return pref.getString(serverAppLinkKey, "");
    }

    public static void setMoreAppCheckDate(Context context, String moreAppCheckDate) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(moreAppCheckDateKey, moreAppCheckDate);
        editor.apply();
        editor.commit();
    }

    public static String getServerVersionCheckDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);

        // Until a date is saved, this method and getMoreAppCheckDate return the same fixed
        // timestamp string.
        return pref.getString(serverVersionCheckDateKey, "01-01-2018 16:31:25");
    }

    public static boolean isShowAgain(Context context) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);

        // Defaults to true, so the flag reads as set until setShowAgain(false) is stored.
        return pref.getBoolean(showAgainKey, true);
    }

    public static String getMoreAppCheckDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(versionPrefsName, Context.MODE_PRIVATE);

        return pref.getString(moreAppCheckDateKey, "01-01-2018 16:31:25");
    }

    public static boolean isUserInfo(Context context) {
        return getDefaultPrefs(context).getBoolean(userInfoKey, false);
    }

}
