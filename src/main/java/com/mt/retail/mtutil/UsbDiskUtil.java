package com.mt.retail.mtutil;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UsbDiskUtil {

    /**
     * @return the text of a small file without its trailing line breaks, or null when it can't be
     * read.
     */
    public static String readFileDataStr(String dirPath, String fileName) {
        try {
            // The whole file is read into memory at once.
            byte[] data = Files.readAllBytes(new File(dirPath, fileName).toPath());
            // trim strips whitespace at both ends, so leading spaces are removed as well.
            return new String(data, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the full path of the firmware file on a mounted USB disk, else in the public Music
     * folder, else "".
     */
    public static String getFirmwareName(Context context, String fileName) {
        // Disks are tried in the order the storage manager lists them, and the first one holding
        // the file wins.
        for (String diskPath : PathUtils.getUsbDiskPath(context)) {
            File file = new File(diskPath, fileName);
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        // Checked only when no USB disk holds the file. "" rather than null means not found.
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), fileName);
        return music.isFile() ? music.getAbsolutePath() : "";
    }
}
