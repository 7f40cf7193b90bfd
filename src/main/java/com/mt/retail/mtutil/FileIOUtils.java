/*
 * Writes a string to a file as UTF-8, creating the file and any missing parent directories first,
 * and reports the outcome as a boolean instead of throwing.
 */
package com.mt.retail.mtutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileIOUtils {

    public static boolean writeFileFromString(File file, String content, boolean append) {
        // A null file or content, or a path that exists as a directory or can't be created, gives
        // false before any stream is opened.
        if (file == null || content == null || !FileUtils.createOrExistsFile(file.getAbsolutePath())) {
            return false;
        }
        // With append false an existing file is truncated; with append true the text goes after
        // its current end.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
