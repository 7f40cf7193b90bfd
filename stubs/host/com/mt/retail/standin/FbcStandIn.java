package com.mt.retail.standin;

import java.util.Arrays;

/**
 * Stand-in for the MT FBC label printer (MtPrinterLabel_FBC's protocol): every transfer is an SPI
 * frame [0x02, 0, 0, length (low byte first), payload, 0]; payloads are commands
 * [sequence, ESC, command byte, params] answered like the FWP's, and data packets
 * [seq, ESC, 0x58, "0001".."9999", raster] answered with a flow-control ACK. Its USB-disk-mode
 * command (0x44) mounts the printer's own USB disk, "CRP DISABLD".
 */
class FbcStandIn extends StandInPrinter {
    static final String FIRMWARE_VERSION = "FBC-STANDIN-2.01";
    static final String DISK_LABEL = "CRP DISABLD";

    FbcStandIn(String kind, String deviceName) {
        super(kind, deviceName, 0xEC8, 0x3500, 448, "FBC000000000001", new byte[]{0x20, 0x00});
    }

    @Override
    synchronized void write(byte[] frame) {
        int length = (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8;
        byte[] payload = Arrays.copyOfRange(frame, 5, 5 + length);
        byte seq = payload[0];
        int command = payload[2] & 0xFF;
        byte[] params = Arrays.copyOfRange(payload, 3, payload.length);
        if (command == 0x58) { // data packet
            print(Arrays.copyOfRange(params, 4, params.length));
            answer(new byte[]{seq, 0x1B, ACK});
            return;
        }
        record(command, params);
        byte[] head = {seq, 0x1B, 0, (byte) command};
        switch (command) {
            case 'Z': // status
                answer(new byte[]{seq, 0x1B, 0, 'Z', status[0], status[1]});
                break;
            case 0xCB: // firmware version
                answer(concat(head, FIRMWARE_VERSION, 16));
                break;
            case 0xC9: // serial number
                answer(concat(head, serial, 20));
                break;
            case 'm': // calibrate: going on
                answer(new byte[]{seq, 0x1B, 0, '!'});
                break;
            case '}': // calibration result: done
                answer(new byte[]{seq, 0x1B, 0, ACK});
                break;
            case 0x44: // USB disk mode
                AndroidHost.mountUsbDisk(DISK_LABEL);
                answer(new byte[]{seq, 0x1B, ACK});
                break;
            default: // settings, feed, begin print
                answer(new byte[]{seq, 0x1B, ACK});
                break;
        }
    }

    private void answer(byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 0x02;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        reply(frame);
    }
}
