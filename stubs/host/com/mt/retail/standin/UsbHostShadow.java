package com.mt.retail.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Host stand-in: answers a USB permission request as Android does once the user has answered its
 * dialog: if the user agrees the permission is granted; either way the request's PendingIntent is
 * sent with the device and the answer.
 */
@Implements(UsbManager.class)
public class UsbHostShadow extends ShadowUsbManager {
    /**
     * Whether the user agrees to the next requests; switching the host off makes it true again.
     */
    public static volatile boolean userAgrees = true;

    /**
     * Answers before returning, with no dialog; Android asks the user and sends the PendingIntent
     * later.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        if (userAgrees) {
            grantPermission(device);
        }
        Intent result = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userAgrees);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
