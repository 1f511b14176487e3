package com.MelbeZa.GlassPhotoFrameEditor.CustomClass;

import android.app.Activity;
import android.util.Log;

/**
 * Logs the start and resume of the activity it is created for.
 */
public class ActivityTracker {
    private static final String TAG = "ActivityTracker";
    private Activity activity;

    public ActivityTracker(Activity activity) {
        this.activity = activity;
    }

    public void trackStart() {
        Log.d(TAG, "start: " + activity.getClass().getSimpleName());
    }

    public void trackResume() {
        Log.d(TAG, "resume: " + activity.getClass().getSimpleName());
    }
}
