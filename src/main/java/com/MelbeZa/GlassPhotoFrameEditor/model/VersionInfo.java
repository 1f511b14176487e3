/*
 * Carries a version code, its details text and an app link as public strings.
 */
package com.MelbeZa.GlassPhotoFrameEditor.model;

public class VersionInfo {
    public String versionCode;
    public String versionDetails;
    public String appLink;
}
