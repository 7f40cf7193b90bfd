/*
 * Drives a printer that takes ESC- and GS-prefixed byte commands, using the write and read
 * inherited from CMtPrinter. Each command frame is a prefix byte, then this printer's command byte
 * looked up from mCmdIdTable, then the parameters; a frame is written and its reply read as one
 * synchronized step in doWriteRead. Query methods go through requestCommand, which accepts a reply
 * only when byte 1 echoes the sent command byte, while setters go through setCommand, which reads
 * only the ACK or NAK in byte 0. Speed and contrast are translated through two fixed lookup
 * tables, and printing sends a begin command before the raw image bytes. Failures come back as
 * negative codes.
 */
package com.mt.retail.platform.printer;

import android.graphics.Typeface;
import android.util.SparseArray;

import com.mt.retail.mtutil.MtBytesUtil;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.platform.interfacemodule.IMtInterface;

/**
 * aps型打印机操作类
 */
public class ApsPrinter extends CMtPrinter {
    /**
     * Prefix bytes that start every command frame built here.
     */
    private static final byte APS_CMD_ESC = (byte) 0x1B;
    private static final byte APS_CMD_GS = (byte) 0x1D;

    /**
     * Byte 3 of the 4-byte calibration reply is compared with this value.
     */
    private static final char APS_CALIBRATE_OK = '!';
    private static final char APS_CALIBRATE_ERR = 'P';

    /**
     * Single-byte replies that setCommand and requestCommand read as success and rejection; a
     * rejection maps to -6.
     */
    private static final byte APS_RSP_ACK = 0x01;
    private static final byte APS_RSP_NAK = 0x00;

    /**
     * Clamp bounds for the contrast level accepted by setContrast; they match the 9 rows of
     * mPrintContrastTable, indexes 0 to 8.
     */
    private static final byte PRINT_CONTRAST_PARAM_MIN = (byte) 0x00;
    private static final byte PRINT_CONTRAST_PARAM_MAX = (byte) 0x08;

    /**
     * Replies to the firmware query start with this many header bytes, which getFirmwareVersion
     * skips before decoding the text.
     */
    private static final int PRINT_CMD_HEAD_LEN = 2;

    /*切纸模式：使用配置的切纸百分比*/
    private static final int CUT_PAPER_PERCENT_FROM_TOOL = 0;
    /*最大百分比*/
    private static final int CUT_PAPER_MAX = 70;

    /**
     * Set from configuration in doInit or by setCutPaperMode; when it equals
     * CUT_PAPER_PERCENT_FROM_TOOL, cutPaper ignores its argument and uses mCutPaperPercent.
     */
    private int mCutPaperMode;
    private int mCutPaperPercent;

    /**
     * Rows are in rising speed order, which getPrintSpeedInfo relies on, and their N1 bytes fall
     * as speed rises, which getSpeed relies on for its nearest match; every N1 here is small
     * enough to compare as a signed byte.
     */
    private final PrintSpeedInfo[] mPrintSpeedTable = new PrintSpeedInfo[]{
            new PrintSpeedInfo(60, (byte) 0x08, (byte) 0x23),
            new PrintSpeedInfo(70, (byte) 0x06, (byte) 0xF6),
            new PrintSpeedInfo(80, (byte) 0x06, (byte) 0x1A),
            new PrintSpeedInfo(90, (byte) 0x05, (byte) 0x6C),
            new PrintSpeedInfo(100, (byte) 0x04, (byte) 0xE2),
            new PrintSpeedInfo(125, (byte) 0x03, (byte) 0xE8),
            new PrintSpeedInfo(150, (byte) 0x03, (byte) 0x83)};

    /**
     * The row index is the contrast level that setContrast takes and getContrast returns; N1 rises
     * with the index and reaches 0x80 and above, so comparisons on it mask with 0xFF.
     */
    private final PrintContrastInfo[] mPrintContrastTable = new PrintContrastInfo[] {
            new PrintContrastInfo(40, (byte) 0x00),
            new PrintContrastInfo(55, (byte) 0x20),
            new PrintContrastInfo(70, (byte) 0x40),
            new PrintContrastInfo(85, (byte) 0x60),
            new PrintContrastInfo(100, (byte) 0x80),
            new PrintContrastInfo(115, (byte) 0xA0),
            new PrintContrastInfo(130, (byte) 0xC0),
            new PrintContrastInfo(145, (byte) 0xE0),
            new PrintContrastInfo(160, (byte) 0xFF),
    };
    /**
     * Shared receive buffer for every reply; doWriteRead is synchronized so only one command fills
     * it at a time, and it copies out the bytes read.
     */
    private final byte[] mReadBuf = new byte[MAX_CMD_RESPONSE_LEN];
    /**
     * Maps the parent's generic command codes to this printer's command bytes; a code with no
     * entry is sent as byte 0.
     */
    private SparseArray<Byte> mCmdIdTable = new SparseArray<>();

    /**
     * Aps Constructor
     */
    ApsPrinter(IMtInterface iMtInterface, int printHeadWidth, Typeface typeface,
            IPrinterStatusListener printerStatusListener) {
        // Registers the command byte for each generic code; fillPrintCommand and requestCommand
        // look them up by code.
        super(iMtInterface, printHeadWidth, 1, typeface, printerStatusListener);
        mCmdIdTable.put(PRINT_CMD_BEGIN_PRINT_DATA, (byte) 0x2A);
        mCmdIdTable.put(PRINT_CMD_CALIBRATE_PAPER, (byte) 0x84);
        mCmdIdTable.put(PRINT_CMD_CUT_PAPER, (byte) 0x6D);
        mCmdIdTable.put(PRINT_CMD_ENABLE_ROLLBACK, (byte) 0x78);
        mCmdIdTable.put(PRINT_CMD_FEED_PAPER, (byte) 0x4A);
        mCmdIdTable.put(PRINT_CMD_GET_FIRMWARE_VERSION, (byte) 0x49);
        mCmdIdTable.put(PRINT_CMD_GET_PRINTER_STATUS, (byte) 0x5A);
        mCmdIdTable.put(PRINT_CMD_GET_PRINT_HEAD_WIDTH, (byte) 0x71);
        mCmdIdTable.put(PRINT_CMD_SET_CONTRAST, (byte) 0x44);
        mCmdIdTable.put(PRINT_CMD_SET_SPEED, (byte) 0x73);
        mCmdIdTable.put(PRINT_CMD_GET_PRINTER_SERIAL, (byte) 0x25);
        mCmdIdTable.put(PRINT_CMD_RECOVER_FACTORY_PARAM, (byte) 0x64);
        mCmdIdTable.put(PRINT_CMD_CACHE_BYTES_BEFORE_PRINT, (byte) 0x61);
    }

    @Override
    public boolean doInit(PrinterConfiguration printerConfiguration) {
        // The parent must initialise first; on failure nothing is sent from here.
        boolean isInit = super.doInit(printerConfiguration);
        if (!isInit) {
            return false;
        }
        // Cut settings are only stored here; the cache-before-print command is then sent to the
        // printer.
        setCutPaperMode(printerConfiguration.getCutPaperMode());
        setCutPaperPercent(printerConfiguration.getCutPaperPercent());
        setCacheBytesBeforePrint();

        return true;
    }

    @Override
    public int calibrateOutOfPaper() {
        // Uses doWriteRead directly rather than requestCommand, so the echo byte is not checked;
        // instead the reply must be exactly 4 bytes and byte 3 decides 0 or -6. The wait is
        // TIMEOUT_10_SECONDS.
        byte[] buffer = fillPrintCommand(APS_CMD_ESC, PRINT_CMD_CALIBRATE_PAPER, new byte[]{(byte) 83});
        MtRspResult result = new MtRspResult();
        int retCode = doWriteRead(buffer, TIMEOUT_10_SECONDS, result);
        if (retCode != 0) {
            return retCode;
        }

        byte[] answer = result.getData();
        if (4 != answer.length) {
            return -9;
        }

        /** '!' 表示校准成功 */
        if (answer[3] == APS_CALIBRATE_OK) {
            return 0;
        } else {
            MtLog.w("calibrateOutOfPaper fail, len: %d rsp[3]:%d", answer.length, answer[3]);
            return -6;
        }
    }

    @Override
    public int cutPaper(int iPercent) {
        // Mode 0 uses the stored percent, any other mode the argument; the result is clamped to
        // 1..70, so a stored 90 cuts at 70 and an argument of 0 at 1.
        int percent = mCutPaperMode == CUT_PAPER_PERCENT_FROM_TOOL ? mCutPaperPercent : iPercent;
        if (percent > CUT_PAPER_MAX) {
            percent = CUT_PAPER_MAX;
        }
        if (percent < 1) {
            percent = 1;
        }
        MtLog.d("mCutPaperMode: %d, iPercent: %d", mCutPaperMode, percent);

        /** ESC 切纸 */
        return setCommand(APS_CMD_ESC, PRINT_CMD_CUT_PAPER, new byte[]{(byte) 0x53, (byte) percent}, TIMEOUT_DEFAULT);
    }

    @Override
    public int setCutPaperMode(int iMode) {
        mCutPaperMode = iMode;
        return 0;
    }

    @Override
    public int setCutPaperPercent(int iPercent) {
        mCutPaperPercent = iPercent;
        return 0;
    }

    @Override
    public int getContrast() {
        MtRspResult result = new MtRspResult();
        // Reads the contrast with sub-code 0x52; a valid reply is at least 4 bytes, has 0x52 at
        // byte 2 and carries N1 at byte 3.
        int ret = requestCommand(APS_CMD_GS, PRINT_CMD_SET_CONTRAST, new byte[]{0x52, 0}, TIMEOUT_DEFAULT, result);
        if (ret != 0) {
            return ret;
        }

        byte[] answer = result.getData();
        if (4 > answer.length) {
            MtLog.w("Rsp length invalid: %d", answer.length);
            return -9;
        }

        if (answer[2] != 0x52) {
            MtLog.w("Rsp length invalid: %d", answer.length);
            return -9;
        }

        MtLog.d("Rsp N1: %d", answer[3]);

        // An exact N1 match returns its index. Otherwise N1, read unsigned as it rises with the
        // level, gives the first level at or above it.
        for (int i = 0; i < mPrintContrastTable.length; i++) {
            if (mPrintContrastTable[i].getN1() == answer[3]) {
                return i;
            }
        }

        // Masking with 0xFF keeps rows from 0x80 up above the lower rows instead of turning them
        // negative.
        if ((answer[3] & 0xFF) <= (getPrintContrastInfo(0).getN1() & 0xFF)) {
            return 0;
        }

        if ((answer[3] & 0xFF) > (mPrintContrastTable[mPrintContrastTable.length - 1].getN1() & 0xFF)) {
            return mPrintContrastTable.length - 1;
        }

        // For a reply N1 of 0x50, the rows 0x00, 0x20 and 0x40 are below it and 0x60 is the first
        // at or above, so level 3 is returned.
        for (int i = 0; i < mPrintContrastTable.length; i++) {
            if ((answer[3] & 0xFF) <= (mPrintContrastTable[i].getN1() & 0xFF)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public String getFirmwareVersion() {
        MtRspResult result = new MtRspResult();
        int ret = requestCommand(APS_CMD_ESC, PRINT_CMD_GET_FIRMWARE_VERSION, null, TIMEOUT_DEFAULT, result);
        if (ret != 0) {
            return RET_STRING_UNKNOWN;
        }

        byte[] version = result.getData();
        // Skips the 2-byte header, then trims and turns each run of whitespace into one space; any
        // request failure gives RET_STRING_UNKNOWN.
        return new String(version, PRINT_CMD_HEAD_LEN, version.length - PRINT_CMD_HEAD_LEN).trim().replaceAll("\\s+", " ");
    }

    @Override
    public String getSerial() {
        MtRspResult result = new MtRspResult();
        // The serial text starts after a 4-byte header; a reply shorter than 4 bytes gives
        // RET_STRING_UNKNOWN, and exactly 4 bytes gives an empty string.
        int ret = requestCommand(APS_CMD_GS, PRINT_CMD_GET_PRINTER_SERIAL, new byte[]{0x03, 0x52}, TIMEOUT_DEFAULT, result);
        if (ret != 0) {
            return RET_STRING_UNKNOWN;
        }

        byte[] serial = result.getData();
        if (4 > serial.length) {
            return RET_STRING_UNKNOWN;
        }

        return new String(serial, 4, serial.length - 4).trim();
    }

    @Override
    public int getPrinterStatus() {
        // Both status entry points share requestPrinterStatus, which locks this object like
        // doWriteRead and sendDataToPrinter.
        return requestPrinterStatus();
    }

    @Override
    public synchronized int requestPrinterStatus() {
        MtLog.d("Snd requestPrinterStatus");

        MtRspResult result = new MtRspResult();

        // A transport or reply error code is returned as is; otherwise the flags in bytes 2 and 3
        // are decoded by parsePrinterStatus.
        int retCode = requestCommand(APS_CMD_ESC, PRINT_CMD_GET_PRINTER_STATUS, null, TIMEOUT_DEFAULT, result);
        if (retCode != 0) {
            return retCode;
        }

        byte[] answer = result.getData();

        return parsePrinterStatus(answer);
    }

    @Override
    public int getSpeed() {
        MtRspResult result = new MtRspResult();

        // Queries speed with sub-code 0x52; the reply must be at least 5 bytes with 0x52 at byte
        // 2, N1 at byte 3 and N2 at byte 4.
        int retCode = requestCommand(APS_CMD_GS, PRINT_CMD_SET_SPEED, new byte[]{0x52, 0, 0}, TIMEOUT_DEFAULT, result);
        if (retCode != 0) {
            return retCode;
        }

        byte[] answer = result.getData();
        int length = answer.length;
        if (5 > length) {
            MtLog.w("Rsp length invalid: %d", answer.length);
            return -9;
        }

        if (answer[2] != 0x52) {
            MtLog.w("Rsp length invalid: %d", answer.length);
            return -9;
        }

        MtLog.v("getSpeed rsp value, N1: %d, N2: %d", answer[3], answer[4]);
        // An exact N1/N2 pair returns its speed. Otherwise N1 alone picks, in the falling N1
        // order, the first row whose N1 is not above the reply's.
        for (PrintSpeedInfo psi : mPrintSpeedTable) {
            if (psi.getN1() == answer[3] && psi.getN2() == answer[4]) {
                return psi.getSpeed();
            }
        }

        // An N1 at or above the 60 row's 0x08 gives 60, and one below the 150 row's 0x03 gives
        // 150.
        if (answer[3] >= getPrintSpeedInfo(0).getN1()) {
            return getPrintSpeedInfo(0).getSpeed();
        }

        if (answer[3] < mPrintSpeedTable[mPrintSpeedTable.length - 1].getN1()) {
            return mPrintSpeedTable[mPrintSpeedTable.length - 1].getSpeed();
        }

        // For a reply N1 of 0x05 with an unlisted N2, the rows with 0x08 and 0x06 are above it, so
        // the 90 row is the first not above it and 90 is returned.
        for (PrintSpeedInfo psi : mPrintSpeedTable) {
            if (answer[3] >= psi.getN1()) {
                return psi.getSpeed();
            }
        }

        return getPrintSpeedInfo(0).getSpeed();
    }

    @Override
    public int recoverFactoryParam() {
        MtLog.w("== Recover Factory Params ==");
        // Answered with ACK or NAK like other setters, but waits up to TIMEOUT_10_SECONDS.
        return setCommand(APS_CMD_ESC, PRINT_CMD_RECOVER_FACTORY_PARAM, null, TIMEOUT_10_SECONDS);
    }

    @Override
    public int setSpeed(int iSpeed) {
        // The speed is snapped down to a table row first, so 110 is sent as the 100 row's N1 and
        // N2; sub-code 0x53 writes the value.
        PrintSpeedInfo psi = getPrintSpeedInfo(iSpeed);
        byte[] params = new byte[]{0x53, psi.getN1(), psi.getN2()};

        return setCommand(APS_CMD_GS, PRINT_CMD_SET_SPEED, params, TIMEOUT_DEFAULT);
    }

    @Override
    public int setContrast(int iContrast) {
        // The level is clamped to 0..8 and used as a row index, so 12 sends the 0xFF row; it is
        // the same index getContrast returns.
        int contrast = iContrast < PRINT_CONTRAST_PARAM_MIN ? PRINT_CONTRAST_PARAM_MIN : iContrast;

        contrast = contrast > PRINT_CONTRAST_PARAM_MAX ? PRINT_CONTRAST_PARAM_MAX : contrast;

        return setCommand(APS_CMD_GS, PRINT_CMD_SET_CONTRAST, new byte[]{0x53, getPrintContrastInfo(contrast).getN1()}, TIMEOUT_DEFAULT);
    }

    @Override
    public int feedPaper(int iDistance_mm) {
        byte[] n12 = new byte[2];

        // The distance times 8 is sent as two bytes, high byte first; 40 mm gives 320, sent as 1
        // and 64.
        n12[0] = (byte) ((iDistance_mm * 8) / 256);
        n12[1] = (byte) ((iDistance_mm * 8) % 256);

        return setCommand(APS_CMD_ESC, PRINT_CMD_FEED_PAPER, n12, TIMEOUT_DEFAULT);
    }

    private int parsePrinterStatus(byte[] rsp) {
        // Flags are checked in a fixed priority and the code of the first one found is returned,
        // so several flags report only the first; byte 2 bit 0x20 must be set or the result is
        // -2001, and byte 3 bit 0x04 is checked only after the byte 2 flags.
        MtLog.d("Prt Status:0x%s%s", Integer.toHexString(rsp[2] & 0xff), Integer.toHexString(rsp[3] & 0xff));
        if ((rsp[2] & 0x10) == 0x10) {
            return -2002;
        }
        if ((rsp[2] & 0x01) == 0x01) {
            return -2004;
        }
        if ((rsp[2] & 0x02) == 0x02) {
            return -2007;
        }
        if ((rsp[2] & 0x04) == 0x04) {
            return -2003;
        }
        /** No Label-paper */
        if ((rsp[2] & 0x20) != 0x20) {
            return -2001;
        }
        if ((rsp[3] & 0x04) == 0x04) {
            return -2010;
        }
        if ((rsp[2] & 0x10) == 0x10) {
            return -2001;
        }
        return 0;
    }

    @Override
    public int sendCmdBeginPrint(int iDataLen) {
        // The length goes out low byte first in n1 to n3, each cast keeping the low 8 bits: 70000
        // gives n1 112, n2 17 (273 cut to a byte) and n3 1. n4 and n5 stay 0, and n6 is the head
        // width divided by getPixelPerByte.
        byte n1 = (byte) (iDataLen % 256);
        byte n2 = (byte) (iDataLen / 256);
        byte n3 = (byte) (iDataLen / 65536);
        byte n4 = 0;
        byte n5 = 0;
        byte n6 = (byte) (getPrintHeadWidth() / getPixelPerByte());

        byte[] params = new byte[]{n1, n2, n3, n4, n5, n6};

        MtLog.d("params: N=%d n3:%d, n2:%d, n1:%d, graphic width:%d", iDataLen, n3, n2, n1, params[5]);

        return setCommand(APS_CMD_ESC, PRINT_CMD_BEGIN_PRINT_DATA, params, TIMEOUT_DEFAULT);
    }

    @Override
    public synchronized int sendDataToPrinter(byte[] datas) {
        int status;
        // The begin command must be acknowledged before the image bytes are written; the method is
        // synchronized so no other command can come between the two.
        int iRetCode = sendCmdBeginPrint(datas.length);
        if (iRetCode != 0) {
            MtLog.w("sendPrintImageCmd failed, ret:%d", iRetCode);
            return iRetCode;
        }

        MtLog.d("begin to write data...");
        status = write(datas);
        // Writing fewer bytes than the data, or none, is a failed write (-7).
        if (status < datas.length) {
            MtLog.w("fail, Only write %d bytes!", status);
            return (status < 0) ? status : -7;
        }
        MtLog.d("End, write bytes:%d", status);

        return 0;
    }

    private byte[] fillPrintCommand(byte cmdId, int cmdCode, byte[] data) {
        // A null or empty parameter array gives a 2-byte frame of prefix and command byte.
        int dataLen = data != null ? data.length : 0;
        byte[] cmd = new byte[2 + dataLen];

        cmd[0] = cmdId;
        cmd[1] = getLocalCmdByteById(cmdCode);

        if (data != null && dataLen > 0) {
            System.arraycopy(data, 0, cmd, 2, data.length);
        }

        return cmd;
    }

    /**
     * Same framing as fillPrintCommand, but the command byte is taken as given instead of looked
     * up in mCmdIdTable.
     */
    private byte[] fillCommandByRealCmdByte(byte cmdId, byte cmdCode, byte[] data) {
        int dataLen = data != null ? data.length : 0;
        byte[] cmd = new byte[2 + dataLen];

        cmd[0] = cmdId;
        cmd[1] = cmdCode;

        if (data != null && dataLen > 0) {
            System.arraycopy(data, 0, cmd, 2, data.length);
        }

        return cmd;
    }

    /**
     * An unregistered code yields 0 rather than failing.
     */
    private byte getLocalCmdByteById(int cmdCode) {
        Byte cmdByte = mCmdIdTable.get(cmdCode);
        if (cmdByte == null) {
            return 0;
        }

        return cmdByte;
    }

    private synchronized int doWriteRead(byte[] buffer, int timeout, MtRspResult result) {
        // A negative write result is returned at once and nothing is read.
        int writeBytes = write(buffer);
        if (writeBytes < 0) {
            MtLog.w("write fail, ret:%d", writeBytes);
            return writeBytes;
        }

        // A read result of zero or less is returned as is; otherwise the bytes are copied out of
        // mReadBuf so the result stays valid after the next command reuses the buffer.
        int readBytes = read(mReadBuf, timeout);
        if (readBytes <= 0) {
            MtLog.w("read fail, ret:%d", readBytes);
            return readBytes;
        }

        byte[] answer = new byte[readBytes];
        System.arraycopy(mReadBuf, 0, answer, 0, readBytes);
        result.setResult(readBytes);
        result.setData(answer);
        // Logging only: the method returns 0 for any reply, and callers decide what the bytes
        // mean.
        if (1 == readBytes && answer[0] == APS_RSP_ACK) {
            MtLog.v("<== End [ACK]");
        } else if (1 == readBytes && answer[0] == APS_RSP_NAK) {
            MtLog.w("<== [Warn] [NAK]");
        } else {
            MtLog.v("<== End [%s] len: %d", MtBytesUtil.toHexString(answer), answer.length);
        }

        return 0;
    }

    private int requestCommand(byte cmdId, int cmdCode, byte[] data, int timeout, MtRspResult result) {
        byte[] buffer = fillPrintCommand(cmdId, cmdCode, data);
        int retCode = doWriteRead(buffer, timeout, result);
        if (retCode != 0) {
            MtLog.w("doWriteRead fail, cmdCode:%d", cmdCode);
            return retCode;
        }

        byte[] answer = result.getData();
        // Checked in order: a lone NAK gives -6, any 2-byte reply -13, a lone other byte or a byte
        // 1 that does not echo the command byte -9, else 0; a status request sent with 0x5A needs
        // 0x5A at byte 1 of a 3-or-more-byte reply.
        if (1 == answer.length && answer[0] == APS_RSP_NAK) {
            return -6;
        } else if (2 == answer.length) {
            MtLog.w("Rsp error, rsp[1]:%d", answer[1]);
            return -13;
        } else if (1 == answer.length || getLocalCmdByteById(cmdCode) != answer[1]) {
            MtLog.w("Rsp Mismatch, rsp:%s", MtBytesUtil.toHexString(answer));
            return -9;
        } else {
            return 0;
        }
    }

    private int setCommand(byte cmdId, int cmdCode, byte[] data, int timeout) {
        byte[] buffer = fillPrintCommand(cmdId, cmdCode, data);
        MtRspResult result = new MtRspResult();
        int retCode = doWriteRead(buffer, timeout, result);
        if (retCode != 0) {
            MtLog.w("doWriteRead fail, cmdCode:%d", cmdCode);
            return retCode;
        }

        byte[] answer = result.getData();
        // Only byte 0 is read, so a longer reply starting with ACK still counts as success.
        if (answer[0] == APS_RSP_ACK) {
            return 0;
        } else if (answer[0] == APS_RSP_NAK) {
            MtLog.w("Ret NAK, len: %d", answer.length);
            return -6;
        } else {
            MtLog.w("Fail, len: %d rsp[0]: %d", answer.length, answer[0]);
            return -13;
        }
    }

    private boolean setCacheBytesBeforePrint() {
        // Sends sub-code 0x53 with parameter bytes 1 and 0xB0; true only on an ACK reply.
        int status = setCommand(APS_CMD_ESC, PRINT_CMD_CACHE_BYTES_BEFORE_PRINT, new byte[]{(byte) 0x53, (byte) 1, (byte) 0xB0}, TIMEOUT_DEFAULT);
        return status == 0;
    }

    private PrintContrastInfo getPrintContrastInfo(int iIndex) {
        // The index must already be in 0..8; setContrast clamps it and getContrast passes 0.
        return mPrintContrastTable[iIndex];
    }

    /**
     * 按照打印速度表中找到合适的速度，如果没有对应的值，选择表中不大于该值的最接近值
     */
    private PrintSpeedInfo getPrintSpeedInfo(int iSpeedValue) {

        /**如果小于默认最低速，取默认值*/
        if (iSpeedValue < mPrintSpeedTable[0].speed) {
            return mPrintSpeedTable[0];
        }

        // The check above means speed is at least 60 here, so at i 0 it is never below the row and
        // i - 1 stays in range.
        for (int i = 0; i < mPrintSpeedTable.length; i++) {
            if (iSpeedValue == mPrintSpeedTable[i].speed) {
                return mPrintSpeedTable[i];
            }

            // For 110, rows 60 to 100 are neither equal nor larger, then 125 is larger, so the 100
            // row is returned; speeds above 150 end at the 150 row.
            if (iSpeedValue < mPrintSpeedTable[i].speed) {
                return mPrintSpeedTable[i - 1];
            }
        }

        return mPrintSpeedTable[mPrintSpeedTable.length - 1];
    }

    @Override
    public int getPrintMode() {
        return PRINTER_MODE_RECEIPT;
    }

    /**
     * One speed row: the speed value and the N1 and N2 bytes sent by setSpeed and matched by
     * getSpeed.
     */
    class PrintSpeedInfo {
        int speed;
        byte n1;
        byte n2;

        PrintSpeedInfo(int speed, byte n1, byte n2) {
            this.speed = speed;
            this.n1 = n1;
            this.n2 = n2;
        }

        public int getSpeed() {
            return this.speed;
        }

        byte getN1() {
            return this.n1;
        }

        byte getN2() {
            return this.n2;
        }
    }

    /**
     * One contrast row: a contrast value and the N1 byte sent by setContrast and matched by
     * getContrast.
     */
    class PrintContrastInfo {
        int contrast;
        byte n1;

        PrintContrastInfo(int contrast, byte n1) {
            this.contrast = contrast;
            this.n1 = n1;
        }

        int getContrast() {
            return this.contrast;
        }

        byte getN1() {
            return this.n1;
        }
    }

}
