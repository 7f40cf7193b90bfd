/*
 * Turns a raw ESC/POS byte stream into calls on a CMtPrinter: text, blank feeds, barcodes, QR
 * codes, raster images and paper cuts. handleEscEntry walks the bytes and sends each ESC, GS, FS
 * or LF byte to handleCmd, which dispatches to handleEscCmd, handleGSCmd or handleFSCmd. Each of
 * those returns how many parameter bytes it consumed, so the walk can jump past them. All other
 * bytes pile up as GBK text in a buffer that is printed on LF. Alignment, bold, scale, barcode
 * settings and pending QR data are fields that persist across calls until ESC @. Failures return
 * negative codes: -4 for too few bytes, -8 for an unsupported command, -2001 when no printer is
 * set.
 */
package com.mt.retail.platform.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtBytesUtil;
import com.mt.retail.mtutil.MtLog;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * All parsing state lives in instance fields, so every call to handleEscEntry on the same object
 * shares it. That includes text cached but not yet printed. handleEscEntry is synchronized, so
 * calls from several threads run one at a time.
 */
public class MtEscPos implements IMtReturnCodeConstants {
    //region constants define
    public static final byte ESC_POS_CMD_ESC_INIT               = 0x40;  // 初始化打印机, 0x1B 0x40
    public static final byte ESC_POS_CMD_ESC_SP_RIGHT_SPACE     = 0x20;  // 右空间, 0x1B 0x20
    public static final byte ESC_POS_CMD_ESC_SET_IMAGE_MODE     = 0x2A;  // 8-dot & 24-dot图像打印
    public static final byte ESC_POS_CMD_ESC_SET_PARAM          = 0x21;  // 设置打印参数, 0x1B 0x21 n
    public static final byte ESC_POS_CMD_ESC_E_BOLD             = 0x45;  // 设置/取消 Bold模式, 0x1B 0x45, n
    public static final byte ESC_POS_CMD_ESC_G_DOUBLE_STRIKE    = 0x47;  // 设置/取消 双重模式 0x1B 0x47 n
    public static final byte ESC_POS_CMD_ESC_a_SET_ALIGN        = 0x61;  // 设置对齐方式, 0x1B 0x61 n
    public static final byte ESC_POS_CMD_ESC_D_SET_H_TAB_POS    = 0x44;  // 设置水平定位, 0x1B 0x44 n1 n2 ... nk 0x00
    public static final byte ESC_POS_CMD_ESC_SET_UNDERLINE      = 0x2D;  // 设置下划线, 0x1B 0x2D n
    public static final byte ESC_POS_CMD_ESC_SET_ABSOLUTE_POS   = 0x24;  // 设置绝对打印位置, 0x1B 0x24 n1 n2
    public static final byte ESC_POS_CMD_ESC_SET_RELATIVE_POS   = 0x5C;  // 设置相对打印位置(dot), 0x1B 0x5C n1 n2
    public static final byte ESC_POS_CMD_ESC_J_FEED_BY_POINT    = 0x4A;  // 打印机多到n(dot)行 0x1B 0x4A n
    public static final byte ESC_POS_CMD_ESC_d_FEED_BY_LINE     = 0x64;  // 打印并且前进n行 0x1B 0x64 n
    public static final byte ESC_POS_CMD_ESC_3_SET_LINE_SPACE   = 0x33;  // 设置换行距离为n(dot), 0x1B 0x33 n
    public static final byte ESC_POS_CMD_ESC_2_LINE_SPACE_DEFAULT = 0x32;  // 设置默认行距值
    public static final byte ESC_POS_CMD_ESC_p_CASH_BOX         = 0x70;  // 启动发送脉冲打开钱箱, 0x1B 0x70 m t1 t2

    /**
     * GS_* values are matched by handleGSCmd on the byte after the 0x1D prefix.
     */
    public static final byte ESC_POS_CMD_GS_k_PRINT_BARCODE     = 0x6B;  // 选择打印条形码
    public static final byte ESC_POS_CMD_GS_h_BARCODE_HIGH      = 0x68;  // 设置 Barcode 高度
    public static final byte ESC_POS_CMD_GS_w_BARCODE_WIDTH     = 0x77;  // 设置 Barcode 线宽, 0x1D 0x77 n
    public static final byte ESC_POS_CMD_GS_H_HRI_POS           = 0x48;  // 设置 HRI 打印位置（字符）

    /**
     * FS_* values are matched by handleFSCmd on the byte after 0x1C. Some share a byte value with
     * ESC or GS constants, for example 0x21, and they are told apart only by which prefix handler
     * sees them.
     */
    public static final byte ESC_POS_CMD_FS_SET_CHINESE_MODE    = 0x21;  // 设置字符模式
    public static final byte ESC_POS_CMD_FS_SET_CN_CHAR_MODE    = 0x26;  // 设置中文字符模式
    public static final byte ESC_POS_CMD_FS_CANCEL_CN_CHAR_MODE = 0x2E;  // 取消中文字符模式

    public static final byte ESC_POS_CMD_FS_C_CHARACTER_CODE    = 0x43;  // 设置中文字符编码格式
    public static final byte ESC_POS_CMD_FS_SET_CN_UNDERLINE    = 0x2D;  // 设置字符下划线
    public static final byte ESC_POS_CMD_FS_W_SET_CN_SIZE_MODE  = 0x57;  // 设置字符大小模式 注:Fs W
    public static final byte ESC_POS_CMD_FS_S_SET_CN_CHAR_SPACE = 0x53;  // 设置字符间距

    public static final byte ESC_POS_CMD_GS_F_CONTRAST          = 0x46;  // 字体对比度
    public static final byte ESC_POS_CMD_GS_f_SET_BARCODE_FONT_SIZE  = 0x66;  // 设置条形码字符模式
    public static final byte ESC_POS_CMD_GS_V_FEED_AND_CUT      = 0x56;  // 切纸

    public static final byte ESC_POS_CMD_GS_SET_REVERSE_WHITE   = 0x42;  // 设置黑底白字, 0x1D 0x42 n
    public static final byte ESC_POS_CMD_GS_L_SET_LEFT_MARGIN   = 0x4C;  // 设置左边距(dot), 0x1D 0x4C n1 n2
    public static final byte ESC_POS_CMD_GS_L_SET_LINE_WIDTH    = 0x57;  // 设置行宽, 0x1D 0x57 nL nH
    public static final byte ESC_POS_CMD_GS_v_PRINT_PIC         = 0x76;  // 打印位图, 0x1D 0x76 m x L x H y L y H [data]
    public static final byte ESC_POS_CMD_GS_SET_CHAR_SIZE       = 0x21;  // 设置字体大小, 0x1D 0x21 n
    public static final byte ESC_POS_CMD_GS_SET_QR_CODE_SIZE    = 0x28;  // 设置二维码大小, 0x1D 0x28 n

    /**
     * These prefixes, together with LF and HT, are the bytes that isESCCmd treats as the start of
     * a command rather than as text.
     */
    public static final byte ESC_POS_CMD_PREFIX_ESC             = 0x1b;  // 打印、行间距操作
    public static final byte ESC_POS_CMD_PREFIX_GS              = 0x1d;  // 打印条形码等特殊字符命令
    public static final byte ESC_POS_CMD_PREFIX_FS              = 0x1c;  // 中文模式选择、中文字体设置
    public static final byte ESC_POS_CMD_PREFIX_HT              = 0x09;  // 水平制表
    public static final byte ESC_POS_CMD_LF                     = 0x0A;  // 换行

    /**
     * Values stored in mAlign and passed unchanged to printText, printBarCode, printQRCode and
     * redrawBitmap.
     */
    public static final byte ALIGN_LEFT                         = 0x00; // 左对齐
    public static final byte ALIGN_CENTER                       = 0x01; // 居中对齐
    public static final byte ALIGN_RIGHT                        = 0x02; // 右对齐

    /**
     * QR sizes passed to printQRCode. A module size above 5 selects BIG. LARGE is used only when
     * BIG is selected and the stored data is longer than 100 characters.
     */
    public static final int  QR_CODE_WIDTH_NORMAL               = 200;  // 二维码 Normal 宽度
    public static final int  QR_CODE_WIDTH_BIG                  = 250;  // 二维码 BIG 宽度
    public static final int  QR_CODE_WIDTH_LARGE                = 300;  // 二维码 Large 宽度

    /**
     * The barcode width stays at this value, because setBarcodeWidth ignores its argument.
     */
    public static final int  BARCODE_WIDTH_NORMAL               = 300;  // 条形码 Normal 宽度
    public static final int  BARCODE_HEIGHT_DEFAULT             = 64;   // 条形码 高度(px)

    /**
     * Base text size; printCacheText multiplies it by the vertical scale factor, so a factor of 2
     * gives 48.
     */
    public static final int  ESC_FONT_SIZE_DEFAULT              = 24;   // 默认字体大小

    /**
     * Counts of parameter bytes that the handlers return. The main loop adds the returned count to
     * its index to skip past a command.
     */
    public static final byte ESC_CMD_PARAM_LEN_ZERO                 = 0;
    public static final byte ESC_CMD_PARAM_LEN_ONE                  = 1;
    public static final byte ESC_CMD_PARAM_LEN_TWO                  = 2;
    public static final byte ESC_CMD_PARAM_LEN_THREE                = 3;
    public static final byte ESC_CMD_PARAM_LEN_BARCODE_HEAD         = 2;

    /**
     * Counts the bytes k pL pH cn fn n that parseQRCodeCmd reads after the GS ( bytes.
     */
    public static final byte ESC_CMD_PARAM_LEN_QR_CODE              = 6;   // qr code cmd length
    /**
     * Counts the bytes that parseImageCmd reads before the raster data: one byte after v, then m
     * xL xH yL yH.
     */
    public static final byte ESC_CMD_PARAM_LEN_IMG_HEAD             = 6;   // img head length

    public static final byte LINE_SPACE_MIN = 0x00;
    public static final byte LINE_SPACE_DEFAULT = 0x08;
    public static final byte LINE_SPACE_MAX = 127;

    //endregion

    //region ESC Parse Function Define
    /* 设置模式, 0x1B 0x21, n
     *  词例: 执行命令前,
     *  标准模式                    bold:OFF,  x:1,  y:1
     *  用命令 0x1B 0x21 0x09 执行  bold:ON,   x:1,  y:1
     *  用命令 0x1B 0x21 0x18 执行  bold:ON,   x:1,  y:2
     *  用命令 0x1B 0x21 0x20 执行  bold:OFF,  x:2,  y:1
     *  用命令 0x1B 0x21 0x30 执行  bold:OFF,  x:2,  y:2
     *  用命令 0x1B 0x21 0x00 执行  bold:OFF,  x:1,  y:1
     * */
    public static final byte MODE_IS_BOLD = 0x08; // bit3
    /**
     * The bits of the ESC ! parameter that setModeParams reads; any other bits are ignored.
     */
    public static final byte MODE_IS_DOUBLE_HIGH = 0x10; // bit4
    public static final byte MODE_IS_DOUBLE_WIDTH = 0x20; // bit5

    /**
     * Cache of undecoded text bytes waiting for LF. Its 1024-byte capacity bounds one printed
     * line; cacheText flushes it when full.
     */
    private final ByteBuffer mByteBuffer = ByteBuffer.allocate(1024);
    /**
     * One alignment shared by text, barcodes, QR codes and images. A change takes effect for
     * whatever is printed next, including text already cached.
     */
    private byte    mAlign                  = ALIGN_LEFT;
    private boolean mBold                   = false;
    /**
     * Scale factors for text: 1 or 2 from ESC !, 1 to 16 from GS !.
     */
    private int     mCharScaleFactorX       = 1;
    private int     mCharScaleFactorY       = 1;
    /**
     * Barcode settings read by parseBarcodeCmd when GS k prints; they are set earlier by GS h, GS
     * w and GS H.
     */
    private int     mBarcodeHeight;
    private int     mBarcodeWidth;
    private int     mBarcodeCharPos;
    /**
     * QR data stored by GS ( k fn 80. It is consumed and cleared by fn 81, or cleared by ESC @.
     */
    private String  mQRCodeData;
    private int     mQRCodeWidth;
    /**
     * Set to 0xFF or 0 by FS C; no other code shown here reads it.
     */
    private int     mChineseCharacterCode;
    /**
     * Replaced on every handleEscEntry call. It is null only before the first call, which is why
     * initEnv and printCacheText check it.
     */
    private CMtPrinter mPrinter;
    /**
     * Counts handleEscEntry calls; used only to tag the start and end log lines.
     */
    private int     mCallEscCmdTimes;

    /**
     * mPrinter is still null here, so initEnv skips setDefaultFontSize on construction and runs it
     * only on a later ESC @.
     */
    MtEscPos(){
        initEnv();
    }
    //endregion

    private void initEnv() {
        // Resets every print mode to its default and discards any cached text without printing it.
        // The printer reference and the call counter are kept, and no left margin is reset.
        mAlign = ALIGN_LEFT;
        mBold = false;
        mCharScaleFactorX    = 1;
        mCharScaleFactorY    = 1;

        ((Buffer) mByteBuffer).clear();
        // Only an ESC @ that arrives after handleEscEntry has set the printer can push the default
        // font size to it.
        if (mPrinter != null) {
            mPrinter.setDefaultFontSize(ESC_FONT_SIZE_DEFAULT);
        }

        mBarcodeHeight      = BARCODE_HEIGHT_DEFAULT;
        mBarcodeWidth       = BARCODE_WIDTH_NORMAL;
        mBarcodeCharPos     = CMtPrinter.BAR_CODE_TEXT_POSITION_NO_TEXT;

        // Drops any QR data that was stored but never printed.
        mQRCodeData         = null;
        mQRCodeWidth        = QR_CODE_WIDTH_NORMAL;

        mChineseCharacterCode = 0;
        MtLog.d("initEnv ok");
    }

    /** 解析ESC相关控制指令
     * @param escBytes - ESC命令数据
     * @param currentIndex - 当前ESC解析偏移
     * @return lenOfEscParsed - 失败返回负数，成功返回处理long ESC 的长度
     */
    private int handleEscCmd(byte[] escBytes, int currentIndex){
        // currentIndex points at the byte after ESC. The result counts only the parameter bytes
        // after that byte; handleCmd adds one for the byte itself. Negative results are error
        // codes.
        int tempIndex = 0; // 命令参数所占字节数
        switch (escBytes[currentIndex])
        {
            case ESC_POS_CMD_ESC_J_FEED_BY_POINT:
                if (mPrinter == null) {
                    return -2001;
                }

                // J needs one parameter byte, n, in dots; -4 means the stream ended right after
                // the J.
                if (noNextByte(escBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] FEED_BY_POINT ESC J n: %#x", escBytes[currentIndex + 1]);
                feedPaperByDots(escBytes[currentIndex + 1]);
                tempIndex += ESC_CMD_PARAM_LEN_ONE;
                break;
            case ESC_POS_CMD_ESC_a_SET_ALIGN:
                if (noNextByte(escBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] SET_ALIGN ESC a n: %#x", escBytes[currentIndex + 1]);
                setAlign(escBytes[currentIndex + 1]);
                tempIndex += ESC_CMD_PARAM_LEN_ONE;
                break;
            case ESC_POS_CMD_ESC_SET_ABSOLUTE_POS:
            case ESC_POS_CMD_ESC_SET_RELATIVE_POS:
                // Commands that are not implemented still return their parameter count, so their
                // arguments are skipped instead of being cached and printed as text.
                printUndevelopedLog("ESC", currentIndex, escBytes[currentIndex]);
                tempIndex += ESC_CMD_PARAM_LEN_TWO;
                break;
            case ESC_POS_CMD_ESC_SET_UNDERLINE:
                printUndevelopedLog("ESC", currentIndex, escBytes[currentIndex]);
                tempIndex += 1;
                break;
            // ESC p m t1 t2 has three parameter bytes, all skipped.
            case ESC_POS_CMD_ESC_p_CASH_BOX:
                printUndevelopedLog("ESC p[CashBox]", currentIndex, escBytes[currentIndex]);
                tempIndex += 3;
                break;
            case ESC_POS_CMD_ESC_2_LINE_SPACE_DEFAULT:
                printUndevelopedLog("ESC", currentIndex, escBytes[currentIndex]);
                break;
            case ESC_POS_CMD_ESC_3_SET_LINE_SPACE:
                printUndevelopedLog("ESC", currentIndex, escBytes[currentIndex]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_ESC_INIT:
                MtLog.d("[CMD] Init ESC @");
                this.initEnv();
                break;
            case ESC_POS_CMD_ESC_SET_IMAGE_MODE:
                printUndevelopedLog("ESC", currentIndex, escBytes[currentIndex]);
                // At least m, nL and nH must follow the * byte. Otherwise the length cannot be
                // read.
                if (escBytes.length - currentIndex <= 4) {
                    return -4;
                }
                int mmode = escBytes[currentIndex + 1] & 0XFF;
                int xxL = escBytes[currentIndex + 2]&0XFF;
                int xxH = escBytes[currentIndex + 3] & 0xFF;
                // The column count is nL + nH*256. For example, nL=0x40 and nH=0x01 give 320
                // columns. Modes 32 and 33 use three bytes per column, giving 960 data bytes.
                int xxxx = xxH * 256 + xxL;
                if (mmode == 32 || mmode == 33) {
                    xxxx *= 3;
                }
                // The skip covers m, nL, nH and the image data; the image is not printed.
                tempIndex += 3 + xxxx;
                break;
            case ESC_POS_CMD_ESC_G_DOUBLE_STRIKE:
            case ESC_POS_CMD_ESC_SP_RIGHT_SPACE:
                printUndevelopedLog("ESC", currentIndex, escBytes[currentIndex]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_ESC_SET_PARAM:
                if (noNextByte(escBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] SET_PARAMS ESC ! n: %#x", escBytes[currentIndex + 1]);
                setModeParams(escBytes[currentIndex + 1]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_ESC_E_BOLD:
                if (noNextByte(escBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] SetBold ESC E n: %#x", escBytes[currentIndex + 1]);
                setBold(escBytes[currentIndex + 1]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_ESC_D_SET_H_TAB_POS:
                printUndevelopedLog("ESC", currentIndex, escBytes[currentIndex]);
                tempIndex += 1;
                // The tab list ends at a 0x00 byte. For ESC D 08 10 00 the loop counts 08 and 10
                // on top of the initial 1 and returns 3, which covers both tab bytes and the
                // terminator.
                for(int i = currentIndex + 1; i < escBytes.length; i++) {
                    if (escBytes[i] == 0x00) {
                        return tempIndex;
                    }

                    tempIndex++;
                }
                break;
            case ESC_POS_CMD_ESC_d_FEED_BY_LINE:
                if (mPrinter == null) {
                    return -2001;
                }

                if (noNextByte(escBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] FEED_BY_LINE ESC d n: %#x", escBytes[currentIndex + 1]);
                feedPaperByLines(escBytes[currentIndex + 1]);
                tempIndex += ESC_CMD_PARAM_LEN_ONE;
                break;
            default:
                MtLog.w("UnSupport ESC Command[%d]: %#x", currentIndex, escBytes[currentIndex]);
                // -8 makes the main loop advance by the ESC byte alone, so the unknown byte is
                // read again as the next item.
                tempIndex = -8;
                break;
        }
        return tempIndex;
    }

    /**
     * Logs a command whose parameters are skipped without any effect on the printer.
     */
    private void printUndevelopedLog(String cmdPrefix, int index, byte code) {
        MtLog.w("Skip %s Cmd[%d]: %#x", cmdPrefix, index, code);
    }

    /** 解析GS相关控制指令
     * @param gsBytes - ESC命令数据
     * @param currentIndex - 当前ESC解析偏移
     * @return lenOfEscParsed - 失败返回负数，成功返回处理long ESC 的长度
     */
    private int handleGSCmd(byte[] gsBytes, int currentIndex) {
        // currentIndex points at the byte after GS. The result follows the same contract as
        // handleEscCmd: a count of parameter bytes, or a negative error.
        int tempIndex = 0; // 命令参数所占字节数
        switch (gsBytes[currentIndex]) {
            case ESC_POS_CMD_GS_F_CONTRAST:
                printUndevelopedLog("GS", currentIndex, gsBytes[currentIndex]);
                tempIndex = 2; // GS F n
                break;
            case ESC_POS_CMD_GS_H_HRI_POS:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] SET_HRI_POS GS H n:%#x", gsBytes[currentIndex + 1]);
                setBarcodeCharPos(gsBytes[currentIndex + 1]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_GS_L_SET_LINE_WIDTH:
                printUndevelopedLog("GS", currentIndex, gsBytes[currentIndex]);
                tempIndex = 2; // GS W nL nH
                break;
            case ESC_POS_CMD_GS_L_SET_LEFT_MARGIN:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] LEFT_MARGIN GS L n:%#x", gsBytes[currentIndex + 1]);
                // setLeftMargin reads nL and nH itself and returns 2, or a negative error.
                tempIndex = setLeftMargin(gsBytes, currentIndex + 1);
                break;
            case ESC_POS_CMD_GS_h_BARCODE_HIGH:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] BARCODE_HIGH GS h n:%#x", gsBytes[currentIndex + 1]);
                setBarcodeHigh(gsBytes[currentIndex + 1]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_GS_k_PRINT_BARCODE:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] PRINT_BARCODE GS k n:%#x", gsBytes[currentIndex + 1]);
                // parseBarcodeCmd gets the offset of m. It returns m, the data and either a length
                // byte or a terminating NUL as one count.
                tempIndex = parseBarcodeCmd(gsBytes, currentIndex + 1); // skip cmd begin: GS k n
                break;
            case ESC_POS_CMD_GS_SET_CHAR_SIZE:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] SET_CHAR_SIZE GS ! n:%#x", gsBytes[currentIndex + 1]);
                setCharSize(gsBytes[currentIndex + 1]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_GS_SET_QR_CODE_SIZE:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] SET_QR_CODE_SIZE GS ( n:%#x", gsBytes[currentIndex + 1]);
                // parseQRCodeCmd gets the offset of the byte after (, which it expects to be k.
                tempIndex = parseQRCodeCmd(gsBytes, currentIndex + 1); // skip cmd begin: GS ( n
                break;
            case ESC_POS_CMD_GS_SET_REVERSE_WHITE:
                printUndevelopedLog("GS", currentIndex, gsBytes[currentIndex]);
                tempIndex = 1; // GS B n
                break;
            case ESC_POS_CMD_GS_f_SET_BARCODE_FONT_SIZE:
                printUndevelopedLog("GS", currentIndex, gsBytes[currentIndex]);
                tempIndex = 1; // GS f n
                break;
            case ESC_POS_CMD_GS_V_FEED_AND_CUT:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] FEED_AND_CUT GS V n:%#x", gsBytes[currentIndex + 1]);
                // parseCutCmd gets the offset of m and returns 1 or 2, depending on whether a feed
                // byte follows.
                tempIndex = parseCutCmd(gsBytes, currentIndex + 1); // skip cmd begin: GS V n
                break;
            case ESC_POS_CMD_GS_w_BARCODE_WIDTH:
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] BARCODE_WIDTH GS w n:%#x", gsBytes[currentIndex + 1]);
                setBarcodeWidth(gsBytes[currentIndex + 1]);
                tempIndex += 1;
                break;
            case ESC_POS_CMD_GS_v_PRINT_PIC:
                MtLog.d("[CMD] PRINT_PIC GS v");
                if (noNextByte(gsBytes, currentIndex)) {
                    return -4;
                }

                // parseImageCmd gets the offset of the byte after v. It reads m at the next offset
                // and the size words after that.
                tempIndex = parseImageCmd(gsBytes, currentIndex + 1); // skip cmd begin: GS v
                break;
            default:
                MtLog.w("UnSupport GS Command[%d]: %#x", currentIndex, gsBytes[currentIndex]);
                tempIndex = -8;
                break;
        }
        return tempIndex;
    }

    /**
     * 解析FS相关控制指令
     * @param fsBytes - ESC命令数据
     * @param currentIndex - 当前ESC解析偏移
     * @return lenOfEscParsed - 失败返回负数，成功返回处理long ESC 的长度
     */
    private int handleFSCmd(byte[] fsBytes, int currentIndex){
        // currentIndex points at the byte after FS. The FS . and FS & forms take no parameters, so
        // they return 0.
        int tempIndex;
        switch(fsBytes[currentIndex]) {
            case ESC_POS_CMD_FS_CANCEL_CN_CHAR_MODE:
                printUndevelopedLog("FS", currentIndex, fsBytes[currentIndex]);
                tempIndex = 0;
                break;
            case ESC_POS_CMD_FS_C_CHARACTER_CODE:
                if (noNextByte(fsBytes, currentIndex)) {
                    return -4;
                }
                MtLog.d("[CMD] CHARACTER_CODE FS C n:%#x", fsBytes[currentIndex + 1]);
                setChineseCharacterCode(fsBytes[currentIndex + 1]);
                tempIndex = 1;
                break;
            case ESC_POS_CMD_FS_SET_CN_CHAR_MODE:
                printUndevelopedLog("FS", currentIndex, fsBytes[currentIndex]);
                tempIndex = 0;
                break;
            case ESC_POS_CMD_FS_W_SET_CN_SIZE_MODE:
            case ESC_POS_CMD_FS_SET_CN_UNDERLINE:
                printUndevelopedLog("FS", currentIndex, fsBytes[currentIndex]);
                tempIndex = 1;
                break;
            case ESC_POS_CMD_FS_S_SET_CN_CHAR_SPACE:
                printUndevelopedLog("FS", currentIndex, fsBytes[currentIndex]);
                tempIndex = 2; // FS S n1 n2
                break;
            case ESC_POS_CMD_FS_SET_CHINESE_MODE:
                printUndevelopedLog("FS", currentIndex, fsBytes[currentIndex]);
                tempIndex = 1; // FS ! n
                break;
            default:
                MtLog.w("UnSupport FS Command[%d]: %#x", currentIndex, fsBytes[currentIndex]);
                tempIndex = -8;
                break;
        }
        return tempIndex;
    }

    /**
     * 处理ESC打印指令
     * @param arrCmdBytes - ESC命令数据
     * @param currentIndex - ESC命令当前解析偏移
     * @return lenOfEscParsed - int 处理long ESC 的长度
     */
    private int handleCmd(byte[] arrCmdBytes, int currentIndex) {
        // Returns the total number of bytes after the prefix byte. The prefix itself is covered by
        // the main loop's i++. ESC a 1 yields 1 from handleEscCmd and 2 here, and the loop then
        // moves three bytes.
        int ret = 0;

        switch (arrCmdBytes[currentIndex]) {
            case ESC_POS_CMD_PREFIX_ESC:// ESC 指令
                if (noNextByte(arrCmdBytes, currentIndex)) {
                    return -4;
                }
                // The sub-handler counts parameters only, so the increment below adds the command
                // byte that follows the prefix.
                ret = handleEscCmd(arrCmdBytes, currentIndex + 1);
                if (ret >= 0) {
                    ret++;
                }
                break;
            case ESC_POS_CMD_PREFIX_GS: // GS 指令
                if (noNextByte(arrCmdBytes, currentIndex)) {
                    return -4;
                }
                ret = handleGSCmd(arrCmdBytes, currentIndex + 1);
                if (ret >= 0) {
                    ret++;
                }
                break;
            case ESC_POS_CMD_PREFIX_FS:
                if (noNextByte(arrCmdBytes, currentIndex)) {
                    return -4;
                }
                ret = handleFSCmd(arrCmdBytes, currentIndex + 1);
                if (ret >= 0) {
                    ret++;
                }
                break;
            // LF takes no parameters. It prints the cached line, or a blank line if nothing is
            // cached.
            case ESC_POS_CMD_LF:
                MtLog.i( "[CMD] LF");
                printCacheText();
                break;
            default:
                MtLog.w("UnSupport Command[%d]: %#x", currentIndex,
                        arrCmdBytes[currentIndex]);
                // This case also covers HT. isESCCmd accepts HT, but no case handles it, so a tab
                // byte is logged and skipped.
                return -8;
        }

        // Every negative code is logged here with the prefix offset, whichever handler produced
        // it.
        if (ret < 0) {
            MtLog.w("Err ESC Cmd, index[%d]: %#x", currentIndex,
                    arrCmdBytes[currentIndex]);
        }
        return ret;
    }

    private boolean noNextByte(byte[] cmdBytes, int pos) {
        // True when pos is the last index or beyond, meaning cmdBytes[pos + 1] cannot be read.
        return cmdBytes.length - pos <= 1;
    }

    //region Basic ESC Cmd Handle Methods

    /**
     * 打印n dots行
     * @param feeds 打印行数
     */
    private void feedPaperByDots(byte feeds) {
        // Prints any pending text first, so the dot feed comes after it. An empty cache also
        // produces one blank line before the feed.
        printCacheText();
        mPrinter.printBlankLineByDots(feeds&0xFF);
    }

    /**
     * 打印n行
     * @param feeds 打印行数
     */
    private void feedPaperByLines(byte feeds) {
        // The flush already advances one line, with text or blank, so only lines - 1 more blank
        // lines are printed. ESC d 3 feeds 3 lines in total. n of 0 or 1 feeds just the flushed
        // line.
        printCacheText();
        int lines = feeds&0xFF;
        if (lines > 1) {
            mPrinter.printBlankLine(lines - 1);
        }
    }

    /**
     * 设置对齐方式
     **/
    private void setAlign(byte align) {
        // Accepts both the binary and the ASCII digit forms, 0/'0', 1/'1' and 2/'2'. Any other
        // value leaves the alignment unchanged.
        switch (align)
        {
            case 0x00:
            case 0x30: mAlign = ALIGN_LEFT; break;
            case 0x01:
            case 0x31: mAlign = ALIGN_CENTER; break;
            case 0x02:
            case 0x32: mAlign = ALIGN_RIGHT; break;
        }
        MtLog.i("SetAlign to %s", mAlign == ALIGN_LEFT ?
                "Left" : mAlign == ALIGN_CENTER ? "Middle" : "Right");
    }
    /**
     * Print HRI in barcodecharpos
     * @param pos HRI print position
     * */
    private void setBarcodeCharPos(byte pos) {
        // 1/'1' puts HRI text above the barcode and 2/'2' below it. Every other value, including
        // 0, removes the text.
        switch (pos)
        {
            case 0x01:
            case 0x31: mBarcodeCharPos = CMtPrinter.BAR_CODE_TEXT_POSITION_TOP; break;
            case 0x02:
            case 0x32: mBarcodeCharPos = CMtPrinter.BAR_CODE_TEXT_POSITION_BOTTOM; break;
            default: mBarcodeCharPos = CMtPrinter.BAR_CODE_TEXT_POSITION_NO_TEXT; break;
        }
        MtLog.i("setBarcodeCharPos to %s", mBarcodeCharPos == CMtPrinter.BAR_CODE_TEXT_POSITION_BOTTOM ? "bottom" :
                mBarcodeCharPos == CMtPrinter.BAR_CODE_TEXT_POSITION_TOP ? "top" : "No Text");
    }

    /**
     * Set the barcode high
     * @param unit barcode high
     * */
    private void setBarcodeHigh(byte unit) {
        // Reads the byte as unsigned, giving 1 to 255 dots. 0 falls back to 64.
        mBarcodeHeight = unit & 0xFF;
        if (mBarcodeHeight == 0) {
            // set default value;
            mBarcodeHeight = BARCODE_HEIGHT_DEFAULT;
        }
        MtLog.i("setBarcodeHigh to %d", mBarcodeHeight);
    }

    /**
     * Set the barcode info
     * @param unit barcode width
     */
    private void setBarcodeWidth(byte unit) {
        // 忽略传入值，固定使用300像素宽度
        mBarcodeWidth = 3 * (400 / 4);
        MtLog.i("setBarcodeWidth to %d, but actual use %d",
                unit, mBarcodeWidth);
    }

    /**
     * 是否设置加粗
     * */
    private void setBold(byte bold) {
        // Like setAlign, any value other than 0/'0' or 1/'1' leaves bold unchanged.
        switch (bold)
        {
            case 0x00:
            case 0x30: mBold = false; break;
            case 0x01:
            case 0x31: mBold = true; break;
        }
        MtLog.i( "setBold to %b", mBold);
    }

    /**
     * 设置字符大小参数
     * @param size 参数
     * */
    private void setCharSize(byte size) {
        // The high nibble sets the width factor and the low nibble the height factor, each plus
        // one. 0x11 gives x2 y2; 0x10 gives x2 y1; 0x00 restores 1x1.
        this.mCharScaleFactorX = (size >> 4 & 0x0F) + 1;
        this.mCharScaleFactorY = (size & 0x0F) + 1;
        MtLog.i("set character scale factor value:%#x x:%d, y:%d", size,
                mCharScaleFactorX, mCharScaleFactorY);
    }

    private void setChineseCharacterCode(byte characterCode) {
        // Only 0xFF is kept; every other byte maps to 0.
        if (characterCode == (byte)0xFF) {
            mChineseCharacterCode = 0xFF;
        } else {
            mChineseCharacterCode = 0;
        }
        MtLog.i("setChineseCharacterCode to:%d", mChineseCharacterCode);
    }

    /**
     * Set Left Margin
     * @param margin Cmd buffer
     * @param currentIndex cmd buffer begin index
     */
    private int setLeftMargin(byte[] margin, int currentIndex) {
        if (mPrinter == null) {
            return -2001;
        }

        // Two bytes, nL and nH, must remain from currentIndex.
        if (margin.length - currentIndex < ESC_CMD_PARAM_LEN_TWO) {
            return -4;
        }

        // The margin in dots is little-endian. For example, 0x20 0x01 gives 32 + 256 = 288.
        int lMargin = (margin[currentIndex] & 0xFF) + (margin[currentIndex + 1] & 0xFF) * 256;


        MtLog.i( "setLeftMargin to:%d", lMargin);
        // A failure from the printer is only logged. The command still reports its 2 bytes, so
        // parsing continues.
        if (mPrinter.setLeftMargin(lMargin) != 0) {
            MtLog.w("setLeftMargin(%d) failed.", lMargin);
        }

        return 2;
    }

    private void setModeParams(byte esc) {
        // ESC ! overwrites bold and both scale factors at once. A bit left clear resets the
        // corresponding mode. For example, 0x18 gives bold with x1 y2, and 0x00 turns all three
        // off.
        mBold = (esc & MODE_IS_BOLD) == MODE_IS_BOLD;
        if ((esc & MODE_IS_DOUBLE_HIGH) == MODE_IS_DOUBLE_HIGH) {
            mCharScaleFactorY = 2;
        } else {
            mCharScaleFactorY = 1;
        }
        if ((esc & MODE_IS_DOUBLE_WIDTH) == MODE_IS_DOUBLE_WIDTH) {
            mCharScaleFactorX = 2;
        } else {
            mCharScaleFactorX = 1;
        }
    }

    /**
     * Print曾经Cached的缓冲字符
     **/
    private void printCacheText(){
        // An LF on an empty line still advances the paper by one blank line.
        if (textCacheIsEmpty()) {
            if (mPrinter != null) {
                mPrinter.printBlankLine(1);
            }
            ((Buffer) mByteBuffer).clear();
            return;
        }
        String gbk = null;
        try {
            ((Buffer) mByteBuffer).flip();
            // Text bytes are collected raw and decoded only here, so a two-byte GBK character
            // cached across several cacheText calls decodes as one character.
            gbk = new String(mByteBuffer.array(), 0, mByteBuffer.remaining(), "GBK");
            ((Buffer) mByteBuffer).clear();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (mPrinter != null) {
            // Height scaling goes through the font size. ESC_FONT_SIZE_DEFAULT times
            // mCharScaleFactorY gives 48 for a factor of 2.
            int fontSize = ESC_FONT_SIZE_DEFAULT;
            if (mCharScaleFactorY > 1) {
                fontSize = ESC_FONT_SIZE_DEFAULT * mCharScaleFactorY;
            }

            float scaX = mPrinter.getScaleX();
            // Width is adjusted only relative to the height. At x2 y4, the 0.5 squeeze on a
            // 96-size font gives double width. At x3 y1, the glyphs are stretched 3 times. At x2
            // y2, the font size alone scales both directions.
            if (mCharScaleFactorX > 1 && mCharScaleFactorX * 2 == mCharScaleFactorY) {
                // 高度放大倍数是宽度的两倍，横向压缩一半
                mPrinter.setScaleX(0.5f);
            } else if (mCharScaleFactorY == 1 && mCharScaleFactorX > 1) {
                // 字符宽度放大i倍，高度未放大
                mPrinter.setScaleX(mCharScaleFactorX);
            }

            MtLog.i("Print[%s], fontSize:%d, mBold:%b",
                    gbk, fontSize, mBold);
            mPrinter.printText(gbk, fontSize, mAlign, mPrinter.getPaperWidth(), mBold);
            // Restores the horizontal scale captured before printing, so later text is not
            // affected.
            mPrinter.setScaleX(scaX);
        }
    }

    /**
     * 向Cache中写数据(GBK编码文本)
     **/
    private void cacheText(byte[] arrCmdBytes, int iPos){
        if (!mByteBuffer.hasRemaining()) {// a full cache is printed as a line of its own
            printCacheText();
        }
        // When the buffer is full, the check above flushes it first, so a put never overflows.
        this.mByteBuffer.put(arrCmdBytes[iPos]);
    }

    /**
     * Cache是否为空
     **/
    private boolean textCacheIsEmpty(){
        // position() is the number of bytes written since the last clear.
        return mByteBuffer.position() == 0;
    }

    private Bitmap getBitmapFromBytes(byte[] imageBytes, int width, int height) {
        // A white background means zero bits never need to be drawn.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        int x;
        int y;
        int xH;
        int xL;

        // 每4位对应4个像素的颜色
        int[][] arrColor = new int[][]{
                { 0, 0, 0, 0, 0 },
                { Color.WHITE, Color.WHITE, Color.WHITE, Color.BLACK },
                { Color.WHITE, Color.WHITE, Color.BLACK, Color.WHITE },
                { Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK },
                { Color.WHITE, Color.BLACK, Color.WHITE, Color.WHITE },
                { Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK },
                { Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE },
                { Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK },
                { Color.BLACK, Color.WHITE, Color.WHITE, Color.WHITE },
                { Color.BLACK, Color.WHITE, Color.WHITE, Color.BLACK },
                { Color.BLACK, Color.WHITE, Color.BLACK, Color.WHITE },
                { Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK },
                { Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE },
                { Color.BLACK, Color.BLACK, Color.WHITE, Color.BLACK },
                { Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE },
                { Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK } };

        // Row of eight black pixels used for a 0xFF byte.
        int[] temp = new int[] { Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
                Color.BLACK, Color.BLACK };
        // 每个字节对应8个像素，pixelIndex为该字节首个像素的序号
        for (int i = 0, pixelIndex = 0; i < imageBytes.length; i++, pixelIndex += 8) {
            // A zero byte is eight white pixels, already present from the white background.
            if (imageBytes[i] == 0) {
                continue;
            }

            // The bitmap width is always widthBytes * 8, so one byte never spans two rows. x is
            // always a multiple of 8.
            y = pixelIndex / width;
            x = pixelIndex % width;

            // -1 is 0xFF as a signed byte: all eight pixels are black.
            if (imageBytes[i] == -1) {
                bitmap.setPixels(temp, 0, 8, x, y, 8, 1);
            } else {
                // The high nibble fills the first four pixels and the low nibble the next four,
                // most significant bit leftmost. 0xA5 gives black, white, black, white, then
                // white, black, white, black. Row 0 of arrColor is never used, because zero
                // nibbles are skipped.
                xL = imageBytes[i] & 0xF;
                xH = (imageBytes[i] & 0xF0) >> 4;
                if (xH != 0) {
                    bitmap.setPixels(arrColor[xH], 0, 4, x, y, 4, 1);
                }
                x += 4;
                if (xL != 0) {
                    bitmap.setPixels(arrColor[xL], 0, 4, x, y, 4, 1);
                }
            }
        }

        return bitmap;
    }

    private int parseBarcodeCmd(final byte[] cmdBytes, int currentIndex) {
        // currentIndex points at m, the barcode system byte.
        if (mPrinter == null) {
            return -2001;
        }

        // m plus at least three more bytes must remain. This applies to both barcode forms.
        if (cmdBytes.length - currentIndex <= ESC_CMD_PARAM_LEN_THREE) {
            return -4;
        }

        int m = cmdBytes[currentIndex]&0xFF;
        int barcodeType;
        // Values 0 to 6 use the NUL-terminated form. 'A' to 'I' (65 to 73) use the length-prefixed
        // form. CODE93 and CODE128 are only available in the second form. The mapped type number
        // is what printBarCode receives.
        switch (m) {
            case 0:
            case 'A':
                barcodeType = 0; // UPC-A
                break;
            case 1:
            case 'B':
                barcodeType = 1; // UPC-E
                break;
            case 2:
            case 'C':
                barcodeType = 2; // JAN13
                break;
            case 3:
            case 'D':
                barcodeType = 3; // JAN8
                break;
            case 4:
            case 'E':
                barcodeType = 4; // CODE39
                break;
            case 5:
            case 'F':
                barcodeType = 5; // ITF
                break;
            case 6:
            case 'G':
                barcodeType = 6; // CODABAR
                break;
            case 'H':
                barcodeType = 7; // CODE93
                break;
            case 'I':
                barcodeType = 8; // CODE128
                break;
            default:
                return -8;
        }

        int dataLen;
        int dataStart;
        // m < 65 is the NUL-terminated form.
        if (m < 65) {
            // GS k m d1 ... dk NUL
            dataLen = 0;
            int nn = currentIndex + 1;
            // Counts data bytes up to the NUL that ends them.
            while(nn < cmdBytes.length && cmdBytes[nn] != 0) {
                dataLen++;
                nn++;
            }
            // No NUL before the end of the stream means the command is incomplete.
            if (nn >= cmdBytes.length) {
                return -4;
            }
            dataStart = currentIndex + 1;
        } else {
            // GS k m n d1 ... dn
            dataLen = cmdBytes[currentIndex + 1]&0xFF;
            // The length byte counts data bytes only. m and n take two further bytes, which the
            // check subtracts.
            if (cmdBytes.length - currentIndex - 2 < dataLen) {
                return -4;
            }
            dataStart = currentIndex + 2;
        }

        // Uses the platform default charset.
        String barcode = new String(cmdBytes, dataStart, dataLen);

        MtLog.i("parseBarcodeCmd m:%d, dataLen:%d, Height:%d, Content:%s",
                m, dataLen, mBarcodeHeight, barcode);

        // The barcode is printed with whatever height, HRI position and alignment are current.
        // Width is always 300.
        this.mPrinter.printBarCode(barcode
                , barcodeType
                , mBarcodeWidth
                , mBarcodeHeight
                , mAlign
                , 0
                , mBarcodeCharPos);

        // 2 covers m plus either the NUL or the length byte. For example, GS k 'I' 5 "12345"
        // returns 7.
        return dataLen + 2;
    }

    /**
     * 处理二维码
     * @param dataBytes 命令字节流
     * @param currentIndex 当前处理位置
     * @return 处理完的字节数
     */
    private int parseQRCodeCmd(byte[] dataBytes, int currentIndex){
        if (mPrinter == null) {
            return -2001;
        }

        // Expects k pL pH cn fn n after GS (.
        if (dataBytes.length - currentIndex < ESC_CMD_PARAM_LEN_QR_CODE) {
            return -4;
        }

        // Only the k function group is handled; anything else is treated like short input.
        if (dataBytes[currentIndex] != ESC_POS_CMD_GS_k_PRINT_BARCODE) {
            return -4;
        }

        int pL = dataBytes[currentIndex + 1] & 0xFF;
        int pH = dataBytes[currentIndex + 2] & 0xFF;
        int cn = dataBytes[currentIndex + 3] & 0xFF;
        int fn = dataBytes[currentIndex + 4] & 0xFF;
        int n =  dataBytes[currentIndex + 5] & 0xFF;
        MtLog.i("parseQRCodeCmd pL:%d, pH:%d, cn:%d, fn:%d, n:%d",
                pL, pH, cn, fn, n);
        // cn must be 49 (0x31, the QR code symbol). Other symbol types are rejected as
        // unsupported.
        if (cn != 49) {
            return -8;
        }

        switch (fn) {
            case 67: // module size
                // Module sizes 6 and up select the BIG width; 1 to 5, and 0, select NORMAL.
                if (n > 5) {
                    mQRCodeWidth = QR_CODE_WIDTH_BIG;
                } else {
                    mQRCodeWidth = QR_CODE_WIDTH_NORMAL;
                }

                return ESC_CMD_PARAM_LEN_QR_CODE;
            case 65: // model, skipped
                // The model function carries one byte more than the six-byte frame, so one extra
                // byte is skipped.
                return ESC_CMD_PARAM_LEN_QR_CODE + ESC_CMD_PARAM_LEN_ONE;
            case 80: {
                // 存储二维码数据
                int len = pL + pH * 0x100 - 3;
                // A declared size below 3, or data running past the end of the stream, is rejected
                // with -4.
                if (len < 0 || dataBytes.length - currentIndex - 6 < len) {
                    return -4;
                }
                this.mQRCodeData = new String(dataBytes, currentIndex + 6, len);
                MtLog.i("parseQRCodeCmd context:[%s]", mQRCodeData);
                // Returns the six frame bytes plus the stored data.
                return len + 6;
            }
            case 81: // print
                if (this.mQRCodeData != null) {
                    // Data longer than 100 characters at the BIG module size prints at the LARGE
                    // width; all other cases use the current width.
                    if (this.mQRCodeData.length() <= 100
                            || mQRCodeWidth != QR_CODE_WIDTH_BIG) {
                        this.mPrinter.printQRCode(this.mQRCodeData, mQRCodeWidth, mAlign, 0);
                    } else {
                        this.mPrinter.printQRCode(this.mQRCodeData, QR_CODE_WIDTH_LARGE, mAlign, 0);
                    }

                }

                // Stored data is used at most once. A print with no stored data still clears it
                // and consumes the frame.
                this.mQRCodeData = null;
                return ESC_CMD_PARAM_LEN_QR_CODE;
            default:
                // Any other function returns a fixed six bytes, regardless of pL and pH.
                return ESC_CMD_PARAM_LEN_QR_CODE;
        }
    }

    /**
     * 解析Image Cmd
     * @param dataBytes 命令字节流
     * @param currentIndex 当前处理位置
     * @return 处理打完的字节数
     */
    private int parseImageCmd(byte[] dataBytes, int currentIndex) {
        if (mPrinter == null) {
            return -2001;
        }
        // The six header bytes must remain, with at least one more byte beyond them.
        if (dataBytes.length - currentIndex <= ESC_CMD_PARAM_LEN_IMG_HEAD) {
            return -4;
        }

        int pos = currentIndex;
        int m  = dataBytes[pos + 1] & 0xFF; // 缩放模式
        int xL = dataBytes[pos + 2] & 0xFF;
        int xH = dataBytes[pos + 3] & 0xFF;
        int yL = dataBytes[pos + 4] & 0xFF;
        int yH = dataBytes[pos + 5] & 0xFF;
        // xL/xH give the bytes per row. yL/yH give the row count, although the variable holding it
        // is named widthPixels. A value of 48 and 100 describes a 384-pixel wide, 100-row image of
        // 4800 bytes.
        int widthBytes = xH * 256 + xL;
        int widthPixels = yH * 256 + yL;
        // The product is computed as long, so large header values cannot overflow before being
        // compared with the bytes left after the header.
        if ((long) widthBytes * widthPixels > dataBytes.length - pos - ESC_CMD_PARAM_LEN_IMG_HEAD) {
            return -4;
        }
        int byteCnt = widthBytes * widthPixels;
        byte[] imgBytes = new byte[byteCnt];

        System.arraycopy(dataBytes, pos+6, imgBytes, 0, byteCnt);
        MtLog.d("parseImageCmd m:%d, xL:%d, xH:%d, yL:%d, yH:%d, byteCnt:%d"
                , m, xL, xH, yL, yH, byteCnt);
        // Each row byte holds eight pixels, so the bitmap width is widthBytes * 8.
        Bitmap bitmap = getBitmapFromBytes(imgBytes, widthBytes * 8, widthPixels);
        int xTimes = 1;
        int yTimes = 1;
        MtLog.d("parseImageCmd create Bitmap End.");

        // Both the binary values and the ASCII digit forms '1' to '3' are accepted. 1/49 doubles
        // the width, 2/50 doubles the height, and 3/51 doubles both. Any other m, including '0',
        // prints at 1:1.
        switch (m) {
            case 0:
                xTimes = 1;
                yTimes = 1;
                break;
            case 2:
                yTimes = 2;
                break;
            case 1:
                xTimes = 2;
                break;
            case 3:
                xTimes = 2;
                yTimes = 2;
                break;
            case 49:
                xTimes = 2;
                yTimes = 1;
                break;
            case 51:
                xTimes = 2;
                yTimes = 2;
                break;
            case 50:
                xTimes = 1;
                yTimes = 2;
                break;
            default:
                break;
        }

        // zoomBitmap is called only when at least one factor is 2.
        if ((xTimes != 1 || yTimes != 1)) {
            bitmap = mPrinter.zoomBitmap(bitmap, xTimes, yTimes);
        }
        // The image is positioned by the current alignment before printing.
        Bitmap btmp = mPrinter.redrawBitmap(bitmap, mAlign, 0);
        mPrinter.printBitmap(btmp);

        // The raster data plus the six header bytes counted from currentIndex.
        return byteCnt + 6;
    }

    /**
     * 处理打印并且切纸
     * @param cmdBytes 代处理的ESC命令数据缓存
     * @param currentIndex 当前命令解析偏移
     * */
    private int parseCutCmd(final byte[] cmdBytes, int currentIndex) {
        if (mPrinter == null) {
            return -2001;
        }

        // currentIndex points at m. handleGSCmd has already checked that this byte exists.
        int m = cmdBytes[currentIndex] & 0xFF;
        // GS V m cuts at once; only m = 'A' or 'B' takes a feed n: GS V m n.
        boolean hasFeed = (m == 'A' || m == 'B');
        // Only the two-byte form needs n present.
        if (hasFeed && cmdBytes.length - currentIndex < ESC_CMD_PARAM_LEN_TWO) {
            return -4;
        }

        int n = hasFeed ? cmdBytes[currentIndex + 1] & 0xFF : 0;

        // The feed runs before the cut; it is printed as n blank dots.
        if (n > 0) {
            mPrinter.printBlankLineByDots(n);
        }

        MtLog.i(" ===== Cut Paper Async =====");

        // 'B' passes 100 to cutPaperAsync. Every other m passes 70.
        if (m == 'B') {
            mPrinter.cutPaperAsync(100);
        } else {
            mPrinter.cutPaperAsync(70);
        }

        // The result counts m alone, or m and n.
        return hasFeed ? ESC_CMD_PARAM_LEN_TWO : ESC_CMD_PARAM_LEN_ONE;
    }
    //endregion

    /**
     * 处理ESC/POS数据入口
     * @param printer Printer handle
     * @param arrEscCmdBytes ESC命令
     */
    public synchronized int handleEscEntry(CMtPrinter printer, byte[] arrEscCmdBytes) {
        // mCallEscCmdTimes still holds the number of this call here; it is incremented a few lines
        // below.
        MtLog.d("==== [%d] New ESC Coming ===", mCallEscCmdTimes);
        // The printer passed in is used for this whole call and stays set for later ones.
        mPrinter = printer;
        byte[] tmp = new byte[1];
        int iRet = 0;

        int i = 0;
        int calledTimes = this.mCallEscCmdTimes++;
        while(i < arrEscCmdBytes.length){
            tmp[0] = arrEscCmdBytes[i];

            // Command bytes go to handleCmd. All other bytes are treated as text to cache.
            if (isESCCmd(arrEscCmdBytes[i])) {
                if ('\n' != arrEscCmdBytes[i]) {
                    MtLog.v("[CMD] i:%d, byte:%s",
                            i, MtBytesUtil.toHexString(Arrays.copyOfRange(arrEscCmdBytes, i, Math.min(i + 2, arrEscCmdBytes.length))));
                }

                iRet = handleCmd(arrEscCmdBytes, i);
            } else {
                // A pair is tested only when a following byte exists. An accepted pair is cached
                // as two bytes, and iRet of 1 makes the loop skip the second byte.
                if ( i != (arrEscCmdBytes.length - 1)
                        && MtBytesUtil.isGBK(arrEscCmdBytes[i], arrEscCmdBytes[i+1])) {
                    cacheText(arrEscCmdBytes, i);
                    cacheText(arrEscCmdBytes, i + 1);
                    iRet = 1;
                }
                else if (MtBytesUtil.isPrint(arrEscCmdBytes[i])) {
                    cacheText(arrEscCmdBytes, i);
                    iRet = 0;
                } else {
                    tmp[0] = arrEscCmdBytes[i];
                    MtLog.w("[Warn] Unknown ESC/POS data[%d]:%s", i, MtBytesUtil.toHexString(tmp));
                    iRet = 0;
                }
            }

            tmp[0] = arrEscCmdBytes[i];
            MtLog.v("[handleEscEntry] End i:%d, byte:%s, ret:%d, "
                    ,i, MtBytesUtil.toHexString(tmp), iRet);

            // A negative result moves i by one byte only, so the bytes after a failed command are
            // read again as commands or text.
            if (iRet >= 0) {
                i += iRet;
            }

            // Covers the current byte itself: the prefix of a command, or the first text byte.
            i++;
        }

        // Only the last step's iRet decides the return value. A negative code there is returned;
        // any other outcome returns 0. Text still in the cache stays there for the next call.
        MtLog.d("==== [%d] ESC End ===", calledTimes);

        // A positive iRet is the count of parameter bytes the last command took: success.
        return Math.min(iRet, 0);
    }

    /**
     * 判断是否属于ESC打印控制命令
     */
    private boolean isESCCmd(byte ch) {
        // LF is included so that newline flushes the cache. HT is included too, but handleCmd
        // rejects it and the byte is skipped.
        return ch == ESC_POS_CMD_PREFIX_ESC
                || ch == ESC_POS_CMD_PREFIX_FS
                || ch == ESC_POS_CMD_PREFIX_GS
                || ch == ESC_POS_CMD_LF
                || ch == ESC_POS_CMD_PREFIX_HT;
    }
}
