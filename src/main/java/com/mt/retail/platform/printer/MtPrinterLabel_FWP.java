/*
 * Drives a label printer over an IMtInterface link with a request/response protocol. Each command
 * frame is a sequence number, ESC, a one-byte command code from mCmdIdTable, and optional ASCII
 * parameters; it is sent and answered through doWriteRead. Setter commands are judged by an ACK or
 * NAK byte, and query commands by an echo of the command code. Print data is sent as a begin
 * command carrying width and line count, then 4000-byte chunks, each checked against the begin
 * command's sequence number. Contrast, speed and work mode are cached locally. The cached work
 * mode decides which rollback parameters setRollbackEnable sends.
 */
package com.mt.retail.platform.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.platform.interfacemodule.IMtInterface;

import java.util.Locale;

public class MtPrinterLabel_FWP extends CMtPrinter {
    /**
     * Upper bound for each raw chunk in sendDataToPrinter; the printer answers every chunk with
     * one acknowledgement read.
     */
    protected static final int PRINTER_DATA_BLOCK_SIZE = 4000;

    private static final int CMD_SEQ_NUMBER_MIN = 1;
    /**
     * Sequence numbers run from 1 to 254 (0xFE) and then wrap back to 1, so a frame never starts
     * with 0 or 0xFF.
     */
    private static final int CMD_SEQ_NUMBER_MAX = 0xFE;
    protected static final int CMD_HEAD_LEN = 3;

    protected static final byte CMD_CTL_ESC = (byte) 0x1B;
    protected static final byte CMD_CTL_ACK = 0x06;
    protected static final byte CMD_CTL_NAK = 0x15;
    protected static final char MT_CALIBRATE_OK = '!';
    protected static final char MT_CALIBRATE_ERR = 'p';

    /**
     * Static, so every instance shares one table, and each constructor rebuilds it with the same
     * entries; it maps generic PRINT_CMD ids to this printer's command bytes.
     */
    protected static SparseArray<Byte> mCmdIdTable;
    /**
     * Shared receive buffer for doWriteRead and checkDataAckResult; doWriteRead copies out what it
     * needs, so a later read can reuse it.
     */
    protected final byte[] mReadBuf = new byte[MAX_CMD_RESPONSE_LEN];

    /**
     * Holds the number the next frame will carry; it advances only after a write succeeds.
     */
    private int mCmdSeqNum = CMD_SEQ_NUMBER_MIN;
    protected int mSpeed;
    private int mContrast;
    /**
     * Stays -1 until the printer first accepts a mode, so the first setPrintMode call always sends
     * the command.
     */
    private int mWorkMode = -1;

    MtPrinterLabel_FWP(IMtInterface mtInterface, int printHeadWidth, int paperPosition,
                       Typeface typeface, IPrinterStatusListener listener) {
        super(mtInterface, printHeadWidth, paperPosition, typeface, listener);

        mCmdIdTable = new SparseArray<Byte>();
        mCmdIdTable.put(PRINT_CMD_BEGIN_PRINT_DATA, (byte) 0x57); // W: write, chunk data
        mCmdIdTable.put(PRINT_CMD_CALIBRATE_PAPER, (byte) 0x7B); // {: calibrate paper
        mCmdIdTable.put(PRINT_CMD_ENABLE_ROLLBACK, (byte) 0x78); // x: set motor functions
        mCmdIdTable.put(PRINT_CMD_ENABLE_TAKE_UP_PAPER_CHECK, (byte) 0x41); // A: set take up paper detection
        // PRINT_CMD_ENABLE_TAKE_UP_MOTOR shares the 'x' byte with PRINT_CMD_ENABLE_ROLLBACK; the parameter value tells the two apart.
        mCmdIdTable.put(PRINT_CMD_ENABLE_TAKE_UP_MOTOR, (byte) 0x78); // x: set take up motor enable

        mCmdIdTable.put(PRINT_CMD_FEED_PAPER, (byte) 0x53); // S: feed paper
        mCmdIdTable.put(PRINT_CMD_GET_FIRMWARE_VERSION, (byte) 0x4a); // J: request firmware version
        mCmdIdTable.put(PRINT_CMD_GET_PRINTER_STATUS, (byte) 0x5a); // Z: request printer status
        mCmdIdTable.put(PRINT_CMD_SELECT_PRINTER, (byte) 0x56); // V: select printer
        mCmdIdTable.put(PRINT_CMD_GET_PRINTER_SERIAL, (byte) 0xC9); // request serial number
        mCmdIdTable.put(PRINT_CMD_SET_BLACK_CHECK, (byte) 0xC8); // CMD:Set blackmark detection
        mCmdIdTable.put(PRINT_CMD_SET_CONTRAST, (byte) 0x48); // H: set contrast
        mCmdIdTable.put(PRINT_CMD_SET_POSITION_OFFSET, (byte) 0x4f); // O: set printing start position offset
        mCmdIdTable.put(PRINT_CMD_SET_PRINT_WIDTH, (byte) 0x7c); // |:set printing width
        mCmdIdTable.put(PRINT_CMD_SET_SPEED, (byte) 0x47); // G: set print speed
        mCmdIdTable.put(PRINT_CMD_SET_TAKE_UP_MOTOR_DIRECTION, (byte) 0x91); // set take up motor direction
        mCmdIdTable.put(PRINT_CMD_SET_WORK_MODE, (byte) 0x4D); // M: enable Ticket/Label mode
    }

    @Override
    public boolean doInit(PrinterConfiguration config) {
        if (!super.doInit(config)) {
            MtLog.w("doInit.open() failed!");
            return false;
        }

        if (!selectPrinter()) {
            MtLog.w("doInit.selectPrinter() failed!");
            return false;
        }

        MtLog.d("setPrintHeadWidth %d", MtPrinterList.PRINT_HEAD_WIDTH_448);
        // The width is always set to 448 here, whatever width the constructor received. A failure
        // is only logged and does not fail initialisation.
        int ret = setPrintHeadWidth(MtPrinterList.PRINT_HEAD_WIDTH_448);
        if (ret != 0) {
            MtLog.w("setPrintHeadWidth %d failed!", MtPrinterList.PRINT_HEAD_WIDTH_448);
        }

        initLabelConfig(config);

        return true;
    }

    // select the printer; succeeds when the printer acknowledges
    protected boolean selectPrinter() {
        return setCommand(PRINT_CMD_SELECT_PRINTER, 0, TIMEOUT_DEFAULT) == 0;
    }

    @Override
    public int calibrateOutOfPaper() {
        // CAL(1 byte): 0x7B
        byte[] inCmd = fillPrintCommand(PRINT_CMD_CALIBRATE_PAPER, null);

        // Calibration answers with a status character at byte 3 rather than ACK/NAK, so this goes
        // through doWriteRead directly instead of setCommand, using the longer 10-second timeout.
        MtRspResult rspBuf = new MtRspResult();
        int ret = doWriteRead(inCmd, TIMEOUT_10_SECONDS, rspBuf);
        if (ret != 0) {
            MtLog.w("doWriteRead fail");
            return ret;
        }

        byte[] rspBytes = rspBuf.getData();
        // A reply shorter than 4 bytes counts as a calibration error (-6); any character other
        // than '!' or 'p' gives -13.
        if (rspBytes.length < 4) {
            return -6;
        } else if (MT_CALIBRATE_OK == rspBytes[3]) {
            return 0;
        } else if (MT_CALIBRATE_ERR == rspBytes[3]) {
            return -6;
        }

        MtLog.w("rsp fail, len: %d", rspBytes.length);
        return -13;
    }

    @Override
    public int feedPaper(int iDistance_mm/*ignored*/) {
        // Sends the bare S frame with no parameter, so the feed length is decided by the printer.
        return setCommand(PRINT_CMD_FEED_PAPER, null, TIMEOUT_DEFAULT);
    }

    @Override
    public int getContrast() {
        return mContrast;
    }

    @Override
    public String getFirmwareVersion() {
        MtRspResult rspBuf = new MtRspResult();
        int ret = getCommand(PRINT_CMD_GET_FIRMWARE_VERSION, TIMEOUT_DEFAULT, rspBuf);
        if (ret != 0)
            return RET_STRING_UNKNOWN;

        if (rspBuf.getData().length < 16)
            return RET_STRING_UNKNOWN;

        // Needs at least 16 bytes; the version is the 8 characters at indices 4 to 11, decoded
        // with the platform default charset.
        return (new String(rspBuf.getData())).substring(4, 12);
    }

    @Override
    public String getSerial() {
        MtRspResult rspBuf = new MtRspResult();
        int ret = getCommand(PRINT_CMD_GET_PRINTER_SERIAL, TIMEOUT_DEFAULT, rspBuf);
        if (ret != 0)
            return "";

        // At least 20 bytes are required; the serial is the 15 characters at indices 4 to 18.
        if (rspBuf.getData().length < 20) {
            MtLog.w("Get Serial return wrong len:%d", rspBuf.getData().length);
            return "";
        }

        String tmpStr = new String(rspBuf.getData());
        MtLog.w("Get Serial return: %s", tmpStr.substring(4, 19));
        return tmpStr.substring(4, 19);
    }

    @Override
    public int getPrinterStatus() {
        // While a print is in progress it returns -2002 without querying the printer, so the
        // status request never interleaves with data frames.
        if (isPrinterBusy()) {
            return -2002;
        }

        MtLog.d("----------- getPrinterStatus ------");
        return requestPrinterStatus();
    }

    @Override
    public synchronized int requestPrinterStatus() {
        MtRspResult rspBuf = new MtRspResult();
        int ret = getCommand(PRINT_CMD_GET_PRINTER_STATUS, TIMEOUT_DEFAULT, rspBuf);
        if (ret != 0)
            return ret;

        // parsePrinterStatus reads bytes 4 and 5, so anything shorter than 6 bytes is rejected
        // with -9.
        if (rspBuf.getData().length < 6) {
            return -9;
        }

        return parsePrinterStatus(rspBuf.getData());
    }

    @Override
    public int getSpeed() {
        return mSpeed;
    }

    @Override
    public int setBlackStripDetection(boolean bEnable) {
        return setCommand(PRINT_CMD_SET_BLACK_CHECK, bEnable, TIMEOUT_DEFAULT);
    }

    @Override
    public int setContrast(int iContrast) {
        if (iContrast < PRINT_CONTRAST_MIN) {
            iContrast = PRINT_CONTRAST_MIN;
        }
        if (iContrast > PRINT_CONTRAST_MAX) {
            iContrast = PRINT_CONTRAST_MAX;
        }
        // The clamped value is cached before sending, so getContrast reports it even if the
        // printer rejects the command.
        mContrast = iContrast;

        return setCommand(PRINT_CMD_SET_CONTRAST, iContrast, TIMEOUT_DEFAULT);
    }

    @Override
    public int setSpeed(int iSpeed_mm) {
        if (iSpeed_mm < PRINT_SPEED_MIN) {
            iSpeed_mm = PRINT_SPEED_MIN;
        }
        if (iSpeed_mm > PRINT_SPEED_MAX) {
            iSpeed_mm = PRINT_SPEED_MAX;
        }
        mSpeed = iSpeed_mm;
        // Maps mm/s to a printer step in which lower means faster: 95 gives 1 (>90), 65 gives 4
        // (>60), and anything at or below 60 stays 5. Bounds are exclusive, so exactly 100 gives
        // 1.
        int value = 5;
        if (iSpeed_mm > 100)
            value = 0;
        else if (iSpeed_mm > 90)
            value = 1;
        else if (iSpeed_mm > 80)
            value = 2;
        else if (iSpeed_mm > 70)
            value = 3;
        else if (iSpeed_mm > 60)
            value = 4;
        return setCommand(PRINT_CMD_SET_SPEED, value, TIMEOUT_DEFAULT);
    }

    @Override
    public int setPositionOffset(int iValue) {
        // The offset goes out as three zero-padded digits, for example 5 becomes "005" and 120
        // becomes "120".
        return setCommand(PRINT_CMD_SET_POSITION_OFFSET, String.format(Locale.US, "%03d", iValue).getBytes(),
                TIMEOUT_DEFAULT);
    }

    @Override
    public int setPrintMode(int iMode) {
        // The mode is cached, so repeating the current mode sends nothing; the cache updates
        // only when the printer accepts the mode, so a failed send is tried again.
        if (mWorkMode == iMode) {
            MtLog.d("WorkMode: %s.", (iMode != 0) ? "Ticket" : "Label");
            return 0;
        }
        MtLog.w("setPrintMode: %s", (iMode != 0) ? "Ticket" : "Label");
        int ret = setCommand(PRINT_CMD_SET_WORK_MODE, iMode, TIMEOUT_DEFAULT);
        if (ret == 0) {
            mWorkMode = iMode;
        }
        return ret;
    }

    public int setPrintHeadWidth(int iPrintWidth) {
        return setCommand(PRINT_CMD_SET_PRINT_WIDTH, iPrintWidth, TIMEOUT_DEFAULT);
    }

    @Override
    public int setRollbackEnable(boolean bEnable) {
        // The choice uses the cached mode, so it reflects the last mode the printer accepted
        // through setPrintMode.
        if (mWorkMode == PRINTER_MODE_LABEL)
            return setRollbackInLabel(bEnable);
        else
            return setRollbackInContinuous(bEnable);
    }

    private static final int ENABLE_ROLLBACK_IN_LABEL = 2;
    private static final int DISABLE_ROLLBACK_IN_LABEL = 3;
    private static final int ENABLE_TAKE_UP_MOTOR = 5;
    private static final int DISABLE_TAKE_UP_MOTOR = 6;
    private static final int ENABLE_ROLLBACK_IN_CONTINUOUS = 7;
    private static final int DISABLE_ROLLBACK_IN_CONTINUOUS = 8;

    private int setRollbackInLabel(boolean bEnable) {
        int value = bEnable ? ENABLE_ROLLBACK_IN_LABEL : DISABLE_ROLLBACK_IN_LABEL;
        return setMotorFunctions(PRINT_CMD_ENABLE_ROLLBACK, value);
    }

    private int setRollbackInContinuous(boolean bEnable) {
        int value = bEnable ? ENABLE_ROLLBACK_IN_CONTINUOUS : DISABLE_ROLLBACK_IN_CONTINUOUS;
        return setMotorFunctions(PRINT_CMD_ENABLE_ROLLBACK, value);
    }

    private int setMotorFunctions(int cmdId, int value) {
        // The code is followed by five zeros, for example value 2 becomes "200000" and value 8
        // becomes "800000".
        return setCommand(cmdId, String.format(Locale.US, "%d00000", value).getBytes(), TIMEOUT_DEFAULT);
    }

    @Override
    public int setTakeUpPaperDetection(boolean bEnable) {
        // The flag is sent as the single ASCII digit "1" or "0".
        return setCommand(PRINT_CMD_ENABLE_TAKE_UP_PAPER_CHECK, bEnable, TIMEOUT_DEFAULT);
    }

    public int setTakeUpMotorEnable(boolean bEnable) {
        // Uses the integer overload, so the frame carries the bare digit "5" or "6" after the
        // shared 'x' command byte.
        return setCommand(PRINT_CMD_ENABLE_TAKE_UP_MOTOR,
                bEnable ? ENABLE_TAKE_UP_MOTOR : DISABLE_TAKE_UP_MOTOR, TIMEOUT_DEFAULT);
    }

    @Override
    public int setTakeUpMotorDirection(int index) {
        // index 2 switches the take up motor off
        if (MOTOR_DIRECTION_STOP == index) {
            return setTakeUpMotorEnable(false);
        }
        // The enable result is ignored; the returned code is that of the direction command, which
        // sends 1 for any non-zero index and 0 for index 0.
        setTakeUpMotorEnable(true);
        int value = (0 != index) ? 1 : 0;
        return setCommand(PRINT_CMD_SET_TAKE_UP_MOTOR_DIRECTION, value, TIMEOUT_DEFAULT);
    }

    @Override
    public int getPrintMode() {
        return mWorkMode;
    }

    /**
     * Synchronized so that a write and its matching read stay paired when several threads issue
     * commands. A negative write result or a read of zero or fewer bytes is returned as is, and
     * rspBuf is left untouched.
     */
    protected synchronized int doWriteRead(byte[] writeBuf, int timeoutMs, MtRspResult rspBuf) {
        int ret = write(writeBuf);
        if (ret < 0) {
            MtLog.w("write fail, ret:%d", ret);
            return ret;
        }
        // Advanced right after a successful write, before the reply arrives, so a failed read
        // still moves the next frame to a new number.
        incCmdSeqNum();

        ret = read(mReadBuf, timeoutMs);
        if (ret <= 0) {
            MtLog.w("read fail, ret:%d", ret);
            return ret;
        }

        // Copied out of mReadBuf so that the caller's data survives later reads into the shared
        // buffer.
        byte[] readData = new byte[ret];
        System.arraycopy(mReadBuf, 0, readData, 0, ret);

        rspBuf.setResult(ret);
        rspBuf.setData(readData);

        return 0;
    }

    protected int getCommand(int commandId, int timeout, MtRspResult rspBuf) {
        byte[] inCmd = fillPrintCommand(commandId, null);

        int ret = doWriteRead(inCmd, timeout, rspBuf);
        if (ret != 0)
            return ret;

        final int CMD_CODE_INDEX = 3;
        byte[] rspBytes = rspBuf.getData();
        // Query replies carry the echoed command byte at index 3, so at least 4 bytes are needed
        // (-7 otherwise). A mismatching echo gives -9, for example a Z request answered with
        // something other than 0x5a.
        if (CMD_CODE_INDEX >= rspBytes.length) {
            MtLog.w("doWriteRead fail, cmdCode:%d", commandId);
            return -7;
        }

        if (getRealCmdByteById(commandId) != rspBytes[CMD_CODE_INDEX])
            return -9;

        return 0;
    }

    /**
     * Checks are ordered, and the first match wins: bit 5 of byte 4 first, then bits 0 and 3 both
     * set (for example 0x09 gives -2005). After that, any bit in mask 0x77 of byte 4 or 0x07 of
     * byte 5 picks a specific code. Bit 3 or bit 7 alone is outside 0x77, so 0x08 returns 0.
     */
    protected int parsePrinterStatus(byte[] ans) {
        MtLog.d("Printer Status:%#x_%#x", ans[4], ans[5]);

        if ((ans[4] & 0x20) == 0x20) {
            return -2010;
        } else if ((ans[4] & 0x01) == 1 && (ans[4] & (1 << 3)) == (1 << 3)) {
            return -2005;
        } else if ((ans[4] & 0x77) != 0 || (ans[5] & 0x07) != 0) {
            if ((ans[4] & (1 << 1)) == (1 << 1)) {
                return -2003;
            } else if ((ans[4] & (1 << 2)) == (1 << 2)) {
                return -2004;
            } else if ((ans[4] & (1 << 4)) == (1 << 4)) {
                return -2012;
            } else if ((ans[4] & (1 << 6)) == (1 << 6)) {
                return -2007;
            } else if ((ans[5] & 0x01) == 1) {
                return -2002;
            }
            return -2001;
        }

        return 0;
    }

    private int setCommand(int commandId, boolean bEnable, int timeout) {
        // Booleans travel as the ASCII digit '1' or '0', not as raw bytes.
        byte[] inParams = String.valueOf(bEnable ? 1 : 0).getBytes();
        return setCommand(commandId, inParams, timeout);
    }

    private int setCommand(int commandId, int iValue, int timeout) {
        byte[] inParams = String.valueOf(iValue).getBytes();
        return setCommand(commandId, inParams, timeout);
    }


    /**
     * Builds and sends one frame and expects ACK (0x06) or NAK (0x15) at index 2 of the reply,
     * after the sequence byte and ESC. For example, setContrast(5) sends [seq, 0x1B, 0x48, '5']
     * and returns 0 on ACK, -6 on NAK, -7 when the reply is shorter than 3 bytes, and -13
     * otherwise.
     */
    private int setCommand(int commandId, byte[] inParams, int timeout) {
        MtLog.w("===== MT Label SetCommand ====");
        byte[] inCmd = fillPrintCommand(commandId, inParams);

        MtRspResult rspBuf = new MtRspResult();
        int ret = doWriteRead(inCmd, timeout, rspBuf);
        if (ret != 0)
            return ret;

        final int CMD_CODE_INDEX = 2;
        byte[] rspBytes = rspBuf.getData();
        if (CMD_HEAD_LEN > rspBytes.length) {
            MtLog.w("doWriteRead fail, cmdCode:%d", commandId);
            return -7;
        }

        if (CMD_CTL_ACK == rspBytes[CMD_CODE_INDEX]) {
            return 0;
        } else if (CMD_CTL_NAK == rspBytes[CMD_CODE_INDEX]) {
            return -6;
        }

        MtLog.w("setCommand rsp fail, len: %d", rspBytes.length);
        return -13;
    }

    /**
     * Reads the current sequence number without advancing it; doWriteRead advances it only after
     * the frame is written.
     */
    protected byte[] fillPrintCommand(int commandId, byte[] inParams) {
        byte[] cmd = new byte[CMD_HEAD_LEN + ((inParams != null) ? inParams.length : 0)];
        cmd[0] = (byte) getCmdSeqNum();
        cmd[1] = CMD_CTL_ESC;
        cmd[2] = getRealCmdByteById(commandId);
        if (inParams != null && inParams.length > 0) {
            System.arraycopy(inParams, 0, cmd, 3, inParams.length);
        }
        return cmd;
    }

    private byte getRealCmdByteById(int commandId) {
        Byte cmdByte = mCmdIdTable.get(commandId);
        // An id with no entry in the table yields command byte 0.
        return (cmdByte == null) ? (byte) 0 : cmdByte;
    }

    private int getCmdSeqNum() {
        return mCmdSeqNum;
    }


    /**
     * Also repairs an out-of-range value: 254 becomes 255 and wraps to 1.
     */
    private void incCmdSeqNum() {
        mCmdSeqNum++;
        if (mCmdSeqNum < CMD_SEQ_NUMBER_MIN || mCmdSeqNum > CMD_SEQ_NUMBER_MAX) {
            mCmdSeqNum = CMD_SEQ_NUMBER_MIN;
        }
    }

    /**
     * send command to inform printer a new job will send
     *
     * @param dataLen: total data length of print job
     * @return 0 on success, otherwise an error code
     */
    @Override
    public int sendCmdBeginPrint(int dataLen) {
        int nPrintWidth = getPrintHeadWidth();
        int pixelPerByte = getPixelPerByte();
        // Line count equals total bits divided by head width. For example, with 8 pixels per byte,
        // 5600 bytes on a 448 head give 5600*8/448 = 100. That is sent as "%03d%04d", so the
        // parameter reads "4480100".
        int nLines = dataLen * pixelPerByte / nPrintWidth;

        MtLog.w("sendCmdBeginPrint width: %d, line: %d", nPrintWidth, nLines);
        return setCommand(PRINT_CMD_BEGIN_PRINT_DATA,
                String.format(Locale.US, "%03d%04d", nPrintWidth, nLines).getBytes(),
                TIMEOUT_DEFAULT);
    }

    @Override
    public synchronized int sendDataToPrinter(byte[] printData) {
        int remainLen = printData.length;
        // Captured before the begin command, which uses this same number and then advances it.
        // Every data-chunk ACK must therefore echo the begin command's sequence number.
        int curCmdSeqNum = mCmdSeqNum;

        int ret = sendCmdBeginPrint(printData.length);
        if (ret != 0) {
            MtLog.w("sendPrintImageCmd failed, ret:%d", ret);
            return ret;
        }

        byte[] blockData = new byte[PRINTER_DATA_BLOCK_SIZE];
        MtLog.d("begin to write data...");
        while (remainLen > 0) {
            int curBlockSize = Math.min(remainLen, PRINTER_DATA_BLOCK_SIZE);
            // The final short chunk gets its own array so that write sends exactly the remaining
            // bytes. For example, 9000 bytes go out as 4000, 4000 and 1000.
            if (remainLen < PRINTER_DATA_BLOCK_SIZE) {
                blockData = new byte[remainLen];
            }
            // The source offset comes from remainLen, so a partial write makes the next chunk
            // resume exactly where the last write stopped.
            System.arraycopy(printData, printData.length - remainLen, blockData, 0, curBlockSize);

            int writeLen = write(blockData);
            if (writeLen <= 0) {
                MtLog.w("fail, Only write %d bytes!", writeLen);
                return writeLen;
            }

            remainLen -= writeLen;

            // Each chunk is acknowledged before the next is written; the first failing ACK stops
            // the transfer with its code.
            ret = checkDataAckResult(curCmdSeqNum);
            if (ret != 0) {
                MtLog.w("checkDataAckResult fail, ret %d!", ret);
                return ret;
            }
        }
        MtLog.d("End, write bytes:%d", printData.length);
        return ret;
    }

    private int checkDataAckResult(int cmdSeqNum) {
        int nReadBytes = read(mReadBuf, TIMEOUT_DEFAULT);
        // A read timeout (0 bytes) is only logged and counts as success; a negative read is
        // returned, and a first byte that differs from the expected sequence number gives -6.
        if (nReadBytes == 0) {
            MtLog.w("[Warn][Printer_EVO::CheckDataAckResult] read data ACK TimeOut!");
        } else if (nReadBytes < 0) {
            MtLog.w("[Warn] USB Port ret:%d", nReadBytes);
            return nReadBytes;
        } else if ((mReadBuf[0] & 0xFF) != cmdSeqNum) {
            MtLog.w("[Warn][Printer_EVO::CheckDataAckResult] data ACKs arenot match(%d,%d)", mReadBuf[0] & 0xFF, cmdSeqNum & 0xFF);
            return -6;
        }

        return 0;
    }

    @Override
    public byte[] formatBitmapToData(Bitmap bitmap) {
        byte[] grey = convertBitmap2Gray(bitmap);
        byte[] printData = convertGray2PrintData(grey);

        // Grey conversion, then packing to print bytes, then a horizontal mirror, which is the
        // byte order this printer receives.
        return mirrorPrintData(printData);
    }

    private byte[] mirrorPrintData(byte[] printData) {
        int bytesInALine = getPrintHeadWidth() / getPixelPerByte();
        // Integer division, so trailing bytes that don't fill a whole row are not copied and stay
        // zero in the output.
        int rows = printData.length / bytesInALine;

        byte[] mirrorData = new byte[printData.length];
        int mirrorCnt = 0;
        //row data reverse
        for (int i = 0; i < rows; i++) {
            for (int j = bytesInALine - 1; j >= 0; j--) {
                byte dataByte = printData[i * bytesInALine + j];
                // 0x00 and 0xFF read the same reversed, so bit reversal is skipped for them.
                // Reversing both the byte order and the bits in each byte mirrors the row pixel by
                // pixel.
                if (dataByte != (byte) 0x00 && dataByte != (byte) 0xFF) {
                    dataByte = bitChange(dataByte);
                }
                mirrorData[mirrorCnt++] = dataByte;
            }
        }

        return mirrorData;
    }

    /**
     * Reverses the 8 bits, for example 0x01 becomes 0x80 and 0xC0 becomes 0x03. Only the low bit
     * is taken after each shift, so sign extension from the signed shift never reaches the result.
     */
    private byte bitChange(byte orinalByte) {
        byte result = 0;

        for (int i = 0; i < 8; i++) {
            result = (byte) (result << 1);
            result |= (orinalByte & 0x0001);
            orinalByte = (byte) (orinalByte >> 1);
        }

        return result;
    }
}
