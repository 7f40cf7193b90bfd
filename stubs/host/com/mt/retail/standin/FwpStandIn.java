package com.mt.retail.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the MT FWP label printer (MtPrinterLabel_FWP's protocol): commands
 * [sequence, ESC, command byte, ASCII params]; set commands are answered [seq, ESC, ACK], get
 * commands [seq, ESC, 0, command byte, data]. After the 'W' begin-print command the raster comes
 * in blocks, each acknowledged with the begin command's sequence number; its rows arrive mirrored.
 */
class FwpStandIn extends StandInPrinter {
    static final String FIRMWARE_VERSION = "FWP-1.02";

    private final ByteArrayOutputStream mJob = new ByteArrayOutputStream();
    private int mRasterLeft;
    private byte mBeginSeq;

    FwpStandIn(String kind, String deviceName) {
        super(kind, deviceName, 0xEC8, 0x300C, 448, "FWP000000000001", new byte[]{0x00, 0x00});
    }

    @Override
    synchronized void write(byte[] data) {
        if (mRasterLeft > 0) {
            mJob.write(data, 0, data.length);
            mRasterLeft -= data.length;
            reply(new byte[]{mBeginSeq});
            if (mRasterLeft <= 0) {
                print(unmirror(mJob.toByteArray()));
                mJob.reset();
            }
            return;
        }
        byte seq = data[0];
        int command = data[2] & 0xFF;
        byte[] params = Arrays.copyOfRange(data, 3, data.length);
        record(command, params);
        byte[] head = {seq, 0x1B, 0, (byte) command};
        switch (command) {
            case 'Z': // status
                reply(new byte[]{seq, 0x1B, 0, 'Z', status[0], status[1]});
                break;
            case 'J': // firmware version
                reply(concat(head, FIRMWARE_VERSION, 16));
                break;
            case 0xC9: // serial number
                reply(concat(head, serial, 20));
                break;
            case '{': // calibrate
                reply(new byte[]{seq, 0x1B, 0, '!'});
                break;
            case 'W': // begin print: width (3 digits) and lines (4 digits)
                String text = new String(params, StandardCharsets.US_ASCII);
                mRasterLeft = Integer.parseInt(text.substring(0, 3)) / 8 * Integer.parseInt(text.substring(3, 7));
                mBeginSeq = seq;
                reply(new byte[]{seq, 0x1B, ACK});
                break;
            default: // settings and feed
                reply(new byte[]{seq, 0x1B, ACK});
                break;
        }
    }

    /**
     * Turns each row back: the driver sends it in reverse byte order with each byte's bits
     * reversed.
     */
    private byte[] unmirror(byte[] data) {
        int rowBytes = headWidth / 8;
        byte[] rows = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int row = i / rowBytes;
            byte b = data[row * rowBytes + (rowBytes - 1 - i % rowBytes)];
            rows[i] = (byte) (Integer.reverse(b & 0xFF) >>> 24);
        }
        return rows;
    }
}
