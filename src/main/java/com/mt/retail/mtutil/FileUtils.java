/*
 * Resolves path strings to File objects and makes directories or empty files exist on demand,
 * reporting every failure as false or null rather than an exception. createOrExistsFile relies on
 * createOrExistsDir for the parent directory, and syncCopy calls createOrExistsDir for each level
 * as it recurses through a directory tree.
 */
package com.mt.retail.mtutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static File getFileByPath(String filePath) {
        // A null, empty or whitespace-only path gives null, which each caller here treats as
        // failure.
        return (filePath == null || filePath.trim().isEmpty()) ? null : new File(filePath);
    }

    public static boolean isFileExists(String filePath) {
        File file = getFileByPath(filePath);
        return file != null && file.exists();
    }

    public static boolean createOrExistsDir(String dirPath) {
        File dir = getFileByPath(dirPath);
        // An existing plain file at the path gives false; a missing path is created together with
        // its missing parents.
        return dir != null && (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    public static boolean createOrExistsFile(String filePath) {
        File file = getFileByPath(filePath);
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            // An existing directory at the path gives false.
            return file.isFile();
        }
        // For a bare name such as "a.txt", getParent is null, so createOrExistsDir returns false
        // and so does this.
        if (!createOrExistsDir(file.getParent())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the directory src with all its files into dst.
     *
     * @return true when every file was copied.
     */
    public static boolean syncCopy(File src, File dst) {
        // The destination tree is created first; a plain file already at dst makes the copy fail.
        if (!createOrExistsDir(dst.getAbsolutePath())) {
            return false;
        }
        File[] files = src.listFiles();
        // listFiles is null when src is not a readable directory, so a plain file passed as src
        // fails.
        if (files == null) {
            return false;
        }
        for (File file : files) {
            File target = new File(dst, file.getName());
            try {
                if (file.isDirectory()) {
                    // The first failure stops the whole copy and leaves the files copied so far in
                    // place.
                    if (!syncCopy(file, target)) {
                        return false;
                    }
                } else {
                    // Files already in dst are overwritten; files in dst that src lacks are left
                    // untouched.
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * The file's length in bytes, as a decimal string.
     */
    public static String getSize(String filePath) {
        File file = getFileByPath(filePath);
        // A missing file also gives "0", because File.length returns 0 for it.
        return String.valueOf(file == null ? 0 : file.length());
    }
}
