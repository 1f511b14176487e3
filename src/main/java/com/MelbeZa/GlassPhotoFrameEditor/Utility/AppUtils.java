/*
 * Helpers for the app's Android chores. They check and request write access to external storage,
 * and read screen width. They manage a hidden app folder and a temp folder under external storage,
 * write a bitmap to a JPEG and offer it to other apps through a FileProvider share intent, and
 * show styled snackbars. They also build a device-info text, test whether a package is installed
 * and test network connectivity. The permission helpers are static; the rest are instance methods
 * without instance state.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AppUtils {
    /**
     * Returns true when writing is already allowed or the system is older than Marshmallow, where
     * the permission is granted at install time. Otherwise it starts a permission request and
     * returns false, and the answer arrives later in the activity's onRequestPermissionsResult
     * with the given code. Both request branches ask for the same permission.
     */
    public static boolean requestStoragePermission(Activity activity, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                if (activity.shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
                else
                    activity.requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Starts with a greeting followed by blank lines, then one line with the brand, model and
     * Android release.
     */
    public static StringBuilder buildDeviceInfo() {
        StringBuilder innerBuilder = new StringBuilder();
        innerBuilder.append("Hello Admin,\n\n\n\n");
        try {
            innerBuilder.append("Device: " + Build.BRAND + ",");
            innerBuilder.append(" Model: " + Build.MODEL + ",");
            innerBuilder.append(" Sdk: " + Build.VERSION.RELEASE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return innerBuilder;
    }

    /**
     * Checks only and never prompts; requestStoragePermission does the prompting.
     */
    public static boolean hasStoragePermission(Context context) {
        // if device version is greater or equals to Marshmallow,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // device version is less than Marshmallow
        return true;
    }

    /**
     * The context must be an Activity or the cast throws. Integer division drops the remainder:
     * 1080 / 3 = 360.
     */
    public int getScreenWidthDivided(int divider, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels /divider;
        return width;
    }

    public int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The returned width is read from the system-wide display metrics; the context is still
        // cast to an Activity above, so a non-Activity context throws.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return width;
    }

    public File getAppDirectory(){
        String path = Environment.getExternalStorageDirectory().toString();
        // The leading dot makes the folder hidden. clearHiddenDirectory empties the same path.
        File directory = new File(path + File.separator + "." + Glob.appDir);
        directory.mkdirs();
        return directory;
    }

    /**
     * Adds a space after every character, including the last, so "abc" becomes "a b c ".
     */
    public String spaceCharacters(String toSpace) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < toSpace.length(); i++) {
            builder.append(toSpace.charAt(i));
            builder.append(" ");
        }
        return builder.toString();
    }


    /**
     * Any previous share file is deleted first, so each share overwrites the single fixed file
     * name. The authority string must match a provider declared in the manifest, or getUriForFile
     * throws and the error snackbar is shown.
     */
    public void shareImage(Context context, Bitmap bitmap, View view){
        File file;
        OutputStream fOut = null;

        final File TEMP_DIR = new File(Glob.tempDirPath);
        TEMP_DIR.mkdirs();

        file = new File(TEMP_DIR, ".share_.jpg");
        if (file.exists()) file.delete();
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra("mimeType", "image/*");
            Uri mainUri = FileProvider.getUriForFile(context,
                    "com.MelbeZa.GlassPhotoFrameEditor.provider",
                    file);

            shareIntent.putExtra(Intent.EXTRA_STREAM, mainUri);
            // A missing share target is only logged, so the user sees no message in that case.
            try {
                context.startActivity(shareIntent);
            }catch (Exception e){
               e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fOut != null) fOut.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            Snackbar snack = Snackbar.make(view,
                    "Sorry! Unable to share", Snackbar.LENGTH_LONG);
            TextView snackText = (TextView) snack.getView().findViewById(R.id.snackbar_text);
            snackText.setTextColor(Color.YELLOW);
            snack.show();
        }
    }


    public void showSnackbar(View view, String message){
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.BLACK);
        TextView snackText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.WHITE);
        // The action's handler is empty; tapping "Ok" just dismisses the snackbar.
        snackbar.setAction("Ok", new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

            }
        }).setActionTextColor(Color.RED);
        snackbar.show();

    }

    /**
     * Any name lookup that fails counts as not installed.
     */
    public boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void clearHiddenDirectory(){
        try {
            String path = Environment.getExternalStorageDirectory().toString();
            File dir = new File(path + "/." + Glob.appDir);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                // Only direct children are deleted. A subfolder that still holds files is left in
                // place, because File.delete cannot remove a non-empty directory.
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected=false;
        try {
            // Any exception while querying leaves the result false.
            connected = cm.getActiveNetworkInfo() != null &&
                    cm.getActiveNetworkInfo().isConnected();
        }catch (Exception e){
            e.printStackTrace();
        }
        return connected;
    }
}
