package com.MelbeZa.GlassPhotoFrameEditor.model;

/**
 * statusCode stays -1 and url empty until set.
 */
public class AppListResult {
    String url = "";
    int statusCode = -1;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
