package com.MelbeZa.GlassPhotoFrameEditor.model;

/**
 * One promoted app of the service's app list, as stored in the app database.
 */
public class AppItem {
    public int assignAppId;
    public String assignAppPackage;
    public String appName;
    public String appPackage;
    public String appLink;
    /**
     * File name of the icon, appended to Glob.appIconBaseUrl and used as the cached file name.
     */
    public String appIcon;
    public String priorityId;
    public String description;
    public String entryDate;

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getDescription() {
        return description;
    }
}
