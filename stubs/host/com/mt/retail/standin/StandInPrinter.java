package com.mt.retail.standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Stand-in for a USB printer (a device): its USB identity, the replies it queues for the host to
 * read, the settings it was sent and the raster it printed (rows of the head's width, one bit a
 * dot, the first dot in the high bit). Each subclass speaks one driver's protocol.
 */
public abstract class StandInPrinter {
    static final byte ACK = 0x06;

    public final String kind;
    public final int headWidth;
    final String serial;
    final UsbDevice device;
    /**
     * The status bytes the printer reports, in its protocol's layout.
     */
    public volatile byte[] status;

    private final Deque<byte[]> mReplies = new ConcurrentLinkedDeque<>();
    private final Map<Integer, byte[]> mLastParams = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> mCounts = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> mAnswersOnce = new ConcurrentHashMap<>();
    private volatile int mCommand = -1;

    StandInPrinter(String kind, String deviceName, int vid, int pid, int headWidth, String serial, byte[] status) {
        this.kind = kind;
        this.headWidth = headWidth;
        this.serial = serial;
        this.status = status;
        device = createDevice(deviceName, vid, pid, kind, serial);
    }

    static StandInPrinter create(String kind, String deviceName) {
        switch (kind) {
            case "aps":
                return new ApsStandIn(kind, deviceName, 8194, 448);
            case "linerless56":
                return new ApsStandIn(kind, deviceName, 8208, 448);
            case "linerless80":
                return new ApsStandIn(kind, deviceName, 8224, 640);
            case "fwp":
                return new FwpStandIn(kind, deviceName);
            case "fbc":
                return new FbcStandIn(kind, deviceName);
            default:
                throw new IllegalArgumentException("unknown printer: " + kind);
        }
    }

    private static UsbDevice createDevice(String name, int vid, int pid, String product, String serial) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice[] built = new UsbDevice[1];
        built[0] = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "MT", product, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // As Android 10 and later: only an app with the device's permission reads it.
                    @Override
                    public String getSerial(String packageName) {
                        if (!AndroidHost.usbManager().hasPermission(built[0])) {
                            throw new SecurityException("User has not given permission to device " + name);
                        }
                        return serial;
                    }
                });
        return built[0];
    }

    /**
     * One bulk OUT transfer from the host.
     */
    abstract void write(byte[] data);

    /**
     * One bulk IN transfer: the oldest reply, or null when there is none.
     */
    byte[] read() {
        return mReplies.poll();
    }

    void reply(byte[] bytes) {
        byte[] once = mAnswersOnce.remove(mCommand);
        mReplies.add(once != null ? once : bytes);
    }

    /**
     * The next command with this command byte gets this reply instead of its own, as from a
     * printer that refuses it or answers out of turn.
     */
    public void answerOnce(int command, byte[] reply) {
        mAnswersOnce.put(command, reply);
    }

    void record(int command, byte[] params) {
        mCommand = command;
        mLastParams.put(command, params);
        mCounts.merge(command, 1, Integer::sum);
    }

    /**
     * @return the parameters of the last command with this command byte, or null.
     */
    public byte[] lastParams(int command) {
        return mLastParams.get(command);
    }

    public String lastParamsText(int command) {
        byte[] params = lastParams(command);
        return params == null ? null : new String(params, StandardCharsets.ISO_8859_1);
    }

    public int count(int command) {
        return mCounts.getOrDefault(command, 0);
    }

    synchronized void print(byte[] rows) {
        mPrinted.write(rows, 0, rows.length);
    }

    public synchronized int printedRows() {
        return mPrinted.size() / (headWidth / 8);
    }

    public synchronized void clearPrinted() {
        mPrinted.reset();
    }

    /**
     * @return what the printer printed so far, black dots on white.
     */
    public synchronized Bitmap printed() {
        int rowBytes = headWidth / 8;
        byte[] data = mPrinted.toByteArray();
        int rows = data.length / rowBytes;
        Bitmap bitmap = Bitmap.createBitmap(headWidth, Math.max(1, rows), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        int[] line = new int[headWidth];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < headWidth; x++) {
                boolean dot = (data[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                line[x] = dot ? Color.BLACK : Color.WHITE;
            }
            bitmap.setPixels(line, 0, headWidth, 0, y, headWidth, 1);
        }
        return bitmap;
    }

    public void savePrinted(File png) throws IOException {
        try (FileOutputStream out = new FileOutputStream(png)) {
            printed().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static byte[] concat(byte[] head, String text, int minLength) {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = Arrays.copyOf(head, Math.max(minLength, head.length + body.length));
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }
}
