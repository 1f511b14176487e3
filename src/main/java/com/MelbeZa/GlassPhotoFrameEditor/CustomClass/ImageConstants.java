package com.MelbeZa.GlassPhotoFrameEditor.CustomClass;

import android.net.Uri;

public class ImageConstants {
    /**
     * Camera output when external storage is not mounted: the home screen's temp file in the
     * app's files directory (getFilesDir()/.temp_photo.jpg), served by the app's FileProvider,
     * whose paths xml maps that directory under the name "files".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.MelbeZa.GlassPhotoFrameEditor.provider/files/.temp_photo.jpg");
}
