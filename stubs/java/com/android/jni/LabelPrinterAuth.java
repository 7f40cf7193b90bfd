package com.android.jni;

/**
 * Stand-in for the label printer's licence (UID) check, a native library of the device. It holds
 * no UID and refuses every UID it is asked to check.
 */
public class LabelPrinterAuth {

    /**
     * @return the UID the device is licensed for: none here.
     */
    public static String getAuthUidEx() {
        return "";
    }

    /**
     * @return whether the UID is licensed: never here.
     */
    public static boolean checkAuthUid(String uid) {
        return false;
    }
}
