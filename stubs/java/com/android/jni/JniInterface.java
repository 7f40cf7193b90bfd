package com.android.jni;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the printer board's MCU, a native library of the device. An upgrade succeeds when
 * the firmware file can be read; the version is the one this stand-in MCU holds.
 */
public class JniInterface {
    private static final String MCU_VERSION = "MCU-STANDIN-1.0";

    public static boolean FwUpgrade(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath()).length > 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static String GetFwVersion() {
        return MCU_VERSION;
    }
}
