package com.MelbeZa.GlassPhotoFrameEditor.d;

/**
 * Plain holder with three public string fields, all null by default.
 */
public class VersionInfo {
    public String name;
    public String value;
    public String extra;
}
