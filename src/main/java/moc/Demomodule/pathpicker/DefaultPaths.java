package moc.Demomodule.pathpicker;

import android.os.Environment;

import java.io.File;

public class DefaultPaths {

    // Set the default save file location
    public static String photoFrameFolder =  Environment.getExternalStorageDirectory()
            + File.separator + "PhotoFrame";
}
