package com.mt.retail.mtutil;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathUtils {
    private static final String LOG_DIR_NAME = "log";

    /**
     * The app's own log directory.
     */
    public static String getInternalAppLogPath(Context context) {
        // Only builds the path; the directory is not created here.
        return context.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR_NAME;
    }

    /**
     * The paths of all mounted removable volumes (USB disks).
     */
    public static List<String> getUsbDiskPath(Context context) {
        // Never null; the list is empty when no removable volume is mounted.
        return getUsbDiskPathByLabel(context, null);
    }

    /**
     * The paths of the mounted removable volumes whose label is the given one; a null label
     * takes them all.
     */
    public static List<String> getUsbDiskPathByLabel(Context context, String label) {
        List<String> paths = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            // Before Android 11 a removable volume is mounted at /storage/<its UUID>.
            File dir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? volume.getDirectory()
                    : (volume.getUuid() == null) ? null : new File("/storage", volume.getUuid());
            // A volume is listed only when it is removable, mounted and has a known directory.
            // Before Android 11, a volume without a UUID has none. A non-null label must equal the
            // description exactly.
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && dir != null
                    && (label == null || label.equals(volume.getDescription(context)))) {
                paths.add(dir.getAbsolutePath());
            }
        }
        return paths;
    }
}
