package com.mt.retail.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Host stand-in: the USB link of Robolectric's USB host. Bulk OUT transfers go to the stand-in
 * printer of the connection's device, bulk IN transfers read its replies (-1, a timeout, when it
 * has none).
 */
@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    /**
     * Ignores the timeout and returns at once; Android's bulkTransfer blocks for up to that many
     * milliseconds.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInPrinter printer = AndroidHost.printerOf((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
        if (printer == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            printer.write(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] reply = printer.read();
        if (reply == null) {
            return -1;
        }
        int n = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, offset, n);
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
