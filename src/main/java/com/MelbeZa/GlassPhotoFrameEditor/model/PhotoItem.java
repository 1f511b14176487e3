/*
 * Holds one photo's title and Uri through plain getters and setters; both stay null until set.
 */
package com.MelbeZa.GlassPhotoFrameEditor.model;

import android.net.Uri;

public class PhotoItem {
    String title;
    Uri uri;

    public String getTitle() {
        return this.title;
    }

    public void setUri(Uri uriVal) {
        this.uri = uriVal;
    }

    public void setTitle(String titleVal) {
        this.title = titleVal;
    }

    public Uri getUri() {
        return this.uri;
    }
}
