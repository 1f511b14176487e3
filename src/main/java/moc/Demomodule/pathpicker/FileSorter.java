/*
 * Sorts an array of files in place by last-modified time, newest first, through a raw Comparator
 * whose compare casts both arguments to File and hands them to compareFiles.
 */
package moc.Demomodule.pathpicker;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileSorter {

    private Context context;

    public FileSorter(Context context) {
        this.context = context;
    }
    /**
     * A null array, or one with fewer than two files, is left untouched, so callers may pass
     * listFiles results straight in.
     */
    public void sortByModified(File[] files) {
        // Newest first
        if (files != null && files.length > 1) {
            Arrays.sort(files, new Comparator() {
                public int compareFiles(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified())
                        return -1;

                    else if (f1.lastModified() < f2.lastModified())
                        return 1;

                    else
                        return 0;
                }

                public int compare(Object obj1, Object obj2) {
                    return compareFiles((File) obj1, (File) obj2);

                }
            });
        }
    }
}
