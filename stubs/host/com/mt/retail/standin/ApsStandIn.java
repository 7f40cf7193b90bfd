package com.mt.retail.standin;

import java.util.Arrays;

/**
 * Stand-in for an APS ticket or linerless printer (ApsPrinter's protocol): ESC/GS commands, each
 * answered by one reply (ACK 0x01, NAK 0x00, or a frame that echoes the command byte); a
 * begin-print command announces the raster bytes that follow.
 */
class ApsStandIn extends StandInPrinter {
    private static final byte RSP_ACK = 0x01;
    private static final byte RSP_NAK = 0x00;
    static final String FIRMWARE_VERSION = "APS-STANDIN 1.0";

    private int mRasterLeft;
    private byte mContrast = (byte) 0x80;
    private byte[] mSpeed = {0x03, (byte) 0xE8};

    ApsStandIn(String kind, String deviceName, int pid, int headWidth) {
        super(kind, deviceName, 6868, pid, headWidth, "APS" + pid + "0001", new byte[]{0x20, 0x00});
    }

    @Override
    synchronized void write(byte[] data) {
        int used = 0;
        if (mRasterLeft > 0) {
            used = Math.min(mRasterLeft, data.length);
            print(Arrays.copyOf(data, used));
            mRasterLeft -= used;
        }
        if (data.length - used >= 2) {
            command(data[used], data[used + 1], Arrays.copyOfRange(data, used + 2, data.length));
        }
    }

    private void command(byte prefix, byte command, byte[] params) {
        record(command & 0xFF, params);
        switch (command & 0xFF) {
            case 0x5A: // status
                reply(new byte[]{prefix, command, status[0], status[1]});
                break;
            case 0x49: // firmware version
                reply(concat(new byte[]{prefix, command}, FIRMWARE_VERSION, 0));
                break;
            case 0x25: // serial number
                reply(concat(new byte[]{prefix, command, 0x03, 0x52}, serial, 0));
                break;
            case 0x44: // contrast: 0x52 read, 0x53 set
                if (params[0] == 0x52) {
                    reply(new byte[]{prefix, command, 0x52, mContrast});
                } else {
                    mContrast = params[1];
                    reply(new byte[]{RSP_ACK});
                }
                break;
            case 0x73: // speed: 0x52 read, 0x53 set
                if (params[0] == 0x52) {
                    reply(new byte[]{prefix, command, 0x52, mSpeed[0], mSpeed[1]});
                } else {
                    mSpeed = Arrays.copyOfRange(params, 1, 3);
                    reply(new byte[]{RSP_ACK});
                }
                break;
            case 0x2A: // begin print: raster length n1 n2 n3 (low byte first)
                mRasterLeft = (params[0] & 0xFF) | (params[1] & 0xFF) << 8 | (params[2] & 0xFF) << 16;
                reply(new byte[]{RSP_ACK});
                break;
            case 0x84: // calibrate
                reply(new byte[]{prefix, command, 0x53, '!'});
                break;
            case 0x6D: // cut
            case 0x4A: // feed
            case 0x64: // recover factory settings
            case 0x61: // bytes cached before printing
                reply(new byte[]{RSP_ACK});
                break;
            default:
                reply(new byte[]{RSP_NAK});
                break;
        }
    }
}
