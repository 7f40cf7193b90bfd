/*
 * Logs boot and shutdown broadcasts, and provides a static helper that, when the
 * AUTHUID_AUTOSETTING build flag is true, reads the auth UID through the native LabelPrinterAuth
 * and passes it to checkAuthUid unless it is a placeholder.
 */
package com.mt.retail.platform.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.jni.LabelPrinterAuth;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    public static void authuidAutoSetting(boolean forceFlag){
        if (BuildConfig.AUTHUID_AUTOSETTING) {
            Log.e(TAG, "PrinterService BuildConfig.AUTHUID_AUTOSETTING true");
            String authuid = LabelPrinterAuth.getAuthUidEx();
            // A null or empty UID becomes the placeholder text, so it joins the skipped cases
            // below.
            if (authuid == null || "".equals(authuid)) {
                authuid = "No UID Auth";
            }
            int length = authuid.length();
            authuid.substring(length - 1, length);
            // Both placeholder values skip the native check; any other UID is checked.
            if ("No UID Auth".equals(authuid) || "Default UID         ".equals(authuid)) {
                ;
            } else {
                LabelPrinterAuth.checkAuthUid(authuid);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "android.intent.action.BOOT_COMPLETED":
                Log.e(TAG, "PrinterService onReceive ACTION_BOOT_COMPLETED.");
                break;

            // The shutdown case falls into default, so both broadcasts only log.
            case "android.intent.action.ACTION_SHUTDOWN":
                Log.e(TAG, "PrinterService onReceive ACTION_SHUTDOWN.");
            default:
                break;
        }
    }
}
