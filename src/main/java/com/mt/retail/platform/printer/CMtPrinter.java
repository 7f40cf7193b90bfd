/*
 * Base printer class: it turns text, tables, barcodes, QR codes, separator lines and blank space
 * into bitmaps through the shared MtBitmap layout state, and sends them from a single
 * HandlerThread. Subclasses supply the device commands (status, raw send, contrast, speed, feed,
 * calibrate). doInit must run before any print or async call, because it opens the port and
 * creates the worker Handler. printBitmap runs on the caller's thread: it queues the bitmap in
 * mPrintDataBuffer and posts a print message. The worker packs each bitmap to 1 bit per dot, sends
 * it, then polls the status every 50 ms until the printer is no longer busy. The final result goes
 * to IPrinterStatusListener, and mIsPrinting and m_CurrBitmapSize are shared between the two
 * threads.
 */
package com.mt.retail.platform.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtBitmapUtil;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtReturnResult;
import com.mt.retail.platform.interfacemodule.IMtInterface;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 打印机基类：负责位图渲染、打印数据转换以及打印工作线程，具体的打印机指令由子类实现。
 */

public abstract class CMtPrinter implements IMtReturnCodeConstants {

    public static final int MAX_CMD_RESPONSE_LEN = 512;

    // 默认值宏定义
    public static final int PIXEL_PER_BYTE_DEFAULT = 8;
    /**
     * Default contrast of 4 is the midpoint of the PRINT_CONTRAST_MIN..PRINT_CONTRAST_MAX range
     * (0..8).
     */
    public static final int PRINT_CONTRAST_DEFAULT = 4;
    /**
     * Default speed of 125 lies inside the PRINT_SPEED_MIN..PRINT_SPEED_MAX range of 60..150.
     */
    public static final int PRINT_SPEED_DEFAULT = 125;

    // 最大值和最小值等常量定义
    public static final int PRINT_CONTRAST_MAX = 8;//deep
    public static final int PRINT_CONTRAST_MIN = 0;//light
    public static final int PRINT_SPEED_MAX = 150;
    public static final int PRINT_SPEED_MIN = 60;

    // 打印机通用的控制指令（值不能重复）

    // 打印模式：0=标签，1=小票
    public static final int PRINTER_MODE_LABEL = 0;
    /**
     * redrawBitmap compares getPrintMode() only against PRINTER_MODE_LABEL, so any other mode
     * value takes the receipt layout path.
     */
    public static final int PRINTER_MODE_RECEIPT = 1;

    // 收纸电机方向
    public static final int MOTOR_DIRECTION_FORWARD = 0;
    /**
     * Values expected by setTakeUpMotorDirection, which receives them from PrinterConfiguration in
     * initLabelConfig.
     */
    public static final int MOTOR_DIRECTION_BACKWARD = 1;
    public static final int MOTOR_DIRECTION_STOP = 2;

    // 开始打印数据
    public static final int PRINT_CMD_BEGIN_PRINT_DATA = 1;
    // 校纸
    public static final int PRINT_CMD_CALIBRATE_PAPER = 2;
    // 切纸
    public static final int PRINT_CMD_CUT_PAPER = 3;
    // 启动回滚功能
    public static final int PRINT_CMD_ENABLE_ROLLBACK = 4;
    //启动或禁用收纸检测
    public static final int PRINT_CMD_ENABLE_TAKE_UP_PAPER_CHECK = 5;
    // 走纸
    public static final int PRINT_CMD_FEED_PAPER = 6;
    //获取打印机固件版本
    public static final int PRINT_CMD_GET_FIRMWARE_VERSION = 7;
    // 获取打印机状态
    public static final int PRINT_CMD_GET_PRINTER_STATUS = 8;
    // 设置打印浓度
    public static final int PRINT_CMD_SET_CONTRAST = 9;
    // 设置打印宽度
    public static final int PRINT_CMD_SET_PRINT_WIDTH = 10;
    // 设置打印位置
    public static final int PRINT_CMD_SET_POSITION_OFFSET = 11;
    // 设置打印速度
    public static final int PRINT_CMD_SET_SPEED = 12;
    // 设置打印模式： (0：标签模式；1：票据模式)
    public static final int PRINT_CMD_SET_WORK_MODE = 13;
    // 获取打印宽度
    public static final int PRINT_CMD_GET_PRINT_HEAD_WIDTH = 14;
    //恢复出厂参数
    public static final int PRINT_CMD_RECOVER_FACTORY_PARAM = 15;
    //启动或禁用防偷撕检测功能
    public static final int PRINT_CMD_SET_BLACK_CHECK = 16;
    //启动或禁用收纸电机功能
    public static final int PRINT_CMD_ENABLE_TAKE_UP_MOTOR = 17;
    //设置收纸电机方向
    public static final int PRINT_CMD_SET_TAKE_UP_MOTOR_DIRECTION = 18;
    //获取打印机序列号
    public static final int PRINT_CMD_GET_PRINTER_SERIAL = 19;
    //打印前缓存Bitmap的数据量
    public static final int PRINT_CMD_CACHE_BYTES_BEFORE_PRINT = 20;
    //重新选择主副的打印机
    public static final int PRINT_CMD_SELECT_PRINTER = 21;
    //获取校纸结果
    public static final int PRINT_CMD_GET_CALIBRATE_RESULT = 22;
    //升级打印机固件
    public static final int PRINT_CMD_UPGRADE_PRINTER_FW = 23;

    // 超时常用宏定义（单位：ms）
    public static final int TIMEOUT_1_SECOND = 1 * 1000;
    public static final int TIMEOUT_10_SECONDS = 10 * 1000;
    /**
     * Evaluates to 10000 / 2 = 5000 ms.
     */
    public static final int TIMEOUT_DEFAULT = TIMEOUT_10_SECONDS / 2;

    //The timeout value of reading data from printer during expect FBC mode.
    public static final int PRINTER_READ_DATA_TIMEOUT_FBC = 30;

    /**
     * Used as textPosition in printBarCode: TOP prints the text before the barcode and BOTTOM
     * after it. NO_TEXT, or any other value, prints the barcode alone.
     */
    public static final int BAR_CODE_TEXT_POSITION_NO_TEXT = 0;
    public static final int BAR_CODE_TEXT_POSITION_TOP = 1;
    public static final int BAR_CODE_TEXT_POSITION_BOTTOM = 2;

    /**
     * 打印机检测周期
     */
    public static final int DETECT_PRINT_STATUS_INTERVAL = 50;

    // 打印消息线程的消息参数定义
    protected static final int MSG_TYPE_PRINT_IMAGE = 0;
    /**
     * Message.what values dispatched by the worker Handler in initPrintThread. They only have
     * meaning for messages sent to mPrintThreadHandler.
     */
    protected static final int MSG_TYPE_FEED_PAPER=1;
    protected static final int MSG_TYPE_CALIBRATE_OUT_OF_PAPER = 2;
    protected static final int MSG_TYPE_CUT_PAPER=3;
    protected static final int MSG_TYPE_QUERY_PRINTER_STATUS = 4;
    protected static final int MSG_TYPE_BEGIN_PRINT = 5;

    // Print full size of data buff.
    protected static final int MAX_BITMAP_SIZE = 100 * 1024 * 1024;

    /**
     * Holds the layout state (head width, paper width, margins, alignment, default font, scale,
     * rotation) read by every render and draw method and changed by the setters below.
     */
    private MtBitmap mMtBitmap;//如小标签、小票的位图管理对象
    private String mPrinterName;
    /**
     * Reset to 0 by any non-negative write result and by every successful open().
     */
    private int mWriteFailedCnt;//写打印口失败的次数，连续多次失败则通过关闭再开启以复位io接口
    /**
     * write() reopens only when the count exceeds this value, so the sixth consecutive failed
     * write triggers the reopen.
     */
    private final int MAX_WRITE_ERROR_CNT = 5;

    String RET_STRING_UNKNOWN = "Unknown Error";
    /**
     * Set from the result of each open() and cleared only when close() succeeds. read() and
     * write() try reopen() while it is false.
     */
    protected boolean mIsPortOpened = false;
    /**
     * All port I/O (open, close, read, write) goes through this interface; its type also picks the
     * printer name in the constructor.
     */
    private IMtInterface mMtInterface;

    /**
     * Replaced on every doInit, and the previous thread is asked to quit safely first.
     */
    private HandlerThread mPrintThread;
    private Handler mPrintThreadHandler;//打印任务处理线程，专门处理耗时的打印和发送打印数据工作
    /**
     * Filled by printBitmap on the caller's thread and drained only by the worker in
     * MSG_TYPE_PRINT_IMAGE. A concurrent queue lets both threads touch it without a lock.
     */
    private ConcurrentLinkedQueue<Bitmap> mPrintDataBuffer = new ConcurrentLinkedQueue<Bitmap>();
    /**
     * Set by the worker when it handles a print message. It is cleared when a send fails or when
     * the status poll sees a non-busy state. printBitmap reads it to decide whether to check
     * status and reset the size counter.
     */
    private volatile boolean mIsPrinting = false;//打印机忙标志，多线程都使用
    /**
     * May be null; every update method checks it before calling, and the callbacks run on the
     * print worker thread.
     */
    private IPrinterStatusListener mIPrinterChangedCallback;//回调接口

	//当前尚未发送到打印机的位图总字节数
    private int m_CurrBitmapSize;

    /**
     * Delay before the first status query after the queue is drained, so bitmaps queued shortly
     * after can be sent before the printer is polled.
     */
    public static final int PRINT_CACHE_TIMEOUT_MS = 200;

    /**
     * The constructor only records the interface, derives the name from the interface type and
     * builds MtBitmap for the head width. It opens no port and starts no thread; doInit does both.
     */
    CMtPrinter(IMtInterface mtInterface, int iPrintHeadWidth, int iPaperPosition, Typeface writeFont
            , IPrinterStatusListener printerChangeListener) {
        mMtInterface = mtInterface;
        mPrinterName = MtPrinterList.getInterfaceDescription(mtInterface.getInterfaceType());
        mMtBitmap = new MtBitmap(iPrintHeadWidth, iPaperPosition, writeFont);
        mIPrinterChangedCallback = printerChangeListener;
    }

    /**
     * Opens the port only if it is not already open, and stops with false if that fails. The
     * worker thread is created before configuration. Failures inside initPrinterConfig are only
     * logged, so a true result means the port opened and the thread started, not that every
     * setting was applied. Label settings are not applied here; initLabelConfig is a separate
     * call.
     */
    public boolean doInit(PrinterConfiguration printerConfiguration) {
        boolean bRet = mIsPortOpened || open();
        if (!bRet) {
            MtLog.w("doInit.open() failed!");
            return false;
        }
        initPrintThread();

        //配置打印机
        initPrinterConfig(printerConfiguration);
        return true;
    }

    /**
     * Needs a prior doInit, since mPrintThread is null until then. quit() discards messages still
     * pending on the worker, so queued feed, cut or status messages are dropped before the port is
     * closed.
     */
    public void shutdown() {
        mPrintThread.quit();
        close();//关闭串口
    }

    /**
     * Order matters. The left and right margins are each checked against the current paper width
     * and the other margin. setPaperWidth is then checked against both margins. Example: with a
     * paper width of 384 px and a right margin of 20, a left margin of 370 gives 390 > 384 and is
     * rejected with -4. Each failing step is logged and the rest still run. Contrast and speed go
     * to the subclass.
     */
    protected void initPrinterConfig(PrinterConfiguration printerConfiguration) {
        MtLog.d("Init %s Common Configuration", getPrinterName());

        int iRet = 0;
        MtLog.d("set Left Margin: %d", printerConfiguration.getLeftMargin());
        iRet = setLeftMargin(printerConfiguration.getLeftMargin());
        if (0 != iRet) {
            MtLog.w("set Left Margin(%d) failed!", printerConfiguration.getLeftMargin());
        }

        MtLog.d("set right Margin: %d", printerConfiguration.getRightMargin());
        iRet = setRightMargin(printerConfiguration.getRightMargin());
        if (0 != iRet) {
            MtLog.w("set right Margin(%d) failed!", printerConfiguration.getRightMargin());
        }

        MtLog.d("set paper Width: %d mm", printerConfiguration.getPaperWidth());
        iRet = setPaperWidth(printerConfiguration.getPaperWidth());
        if (0 != iRet) {
            MtLog.w("set setPaperWidth(%d) failed!", printerConfiguration.getPaperWidth());
        }

        MtLog.d("set Align: %d", printerConfiguration.getAlignment());
        iRet = setAlignment((byte) printerConfiguration.getAlignment());
        if (0 != iRet) {
            MtLog.w("set setAlignment(%d) failed!", printerConfiguration.getAlignment());
        }

        MtLog.d("set FontSize: %d", printerConfiguration.getFontSize());
        iRet = setDefaultFontSize(printerConfiguration.getFontSize());
        if (0 != iRet) {
            MtLog.w("set setDefaultFontSize(%d) failed!", printerConfiguration.getFontSize());
        }

        MtLog.d("set Contrast to %d (0=light, 8=dark)", printerConfiguration.getContrast());
        iRet = setContrast(printerConfiguration.getContrast());
        if (0 != iRet) {
            MtLog.w("set Contrast failed!");
        }

        MtLog.d("Printer set Speed to %d (0=125 mm/s, 1=115, 5=75)", printerConfiguration.getSpeed());
        iRet = setSpeed(printerConfiguration.getSpeed());
        if (0 != iRet) {
            MtLog.w("set Speed failed!");
        }

        MtLog.d("Init Common Config End");
    }

    /**
     * Applies label settings one by one and only logs failures. The base setPrintMode and the
     * detection, rollback, offset and motor setters return -8, so they fail unless a subclass
     * overrides them.
     */
    public void initLabelConfig(PrinterConfiguration printerConfiguration) {
        MtLog.d("Init %s Configuration", getPrinterName());

        int iRet = setPrintMode(PRINTER_MODE_LABEL);
        if (0 != iRet) {
            MtLog.w("set setPrintMode=%b failed!", printerConfiguration.isEnableBlackDetection());
        }

        MtLog.d("setBlackStripDetection %b", printerConfiguration.isEnableBlackDetection());
        // Publishes the black-strip flag to MtPrintService.mPaperTypeValue as 1 or 0, before the
        // printer command is attempted and regardless of its result.
        if (printerConfiguration.isEnableBlackDetection())
        	MtPrintService.mPaperTypeValue = 1;
        else
        	MtPrintService.mPaperTypeValue = 0;
        iRet = setBlackStripDetection(printerConfiguration.isEnableBlackDetection());
        if (0 != iRet) {
            MtLog.w("set BlackStripDetection=%b failed!", printerConfiguration.isEnableBlackDetection());
        }

        MtLog.d("setTakeUpPaperDetection %b", printerConfiguration.isEnableTakeUpDetection());
        iRet = setTakeUpPaperDetection(printerConfiguration.isEnableTakeUpDetection());
        if (0 != iRet) {
            MtLog.w("set Enable TakeUpPaper=%b failed!", printerConfiguration.isEnableTakeUpDetection());
        }

        MtLog.d("setRollbackEnable %b", printerConfiguration.isEnableRollBack());
        iRet = setRollbackEnable(printerConfiguration.isEnableRollBack());
        if (0 != iRet) {
            MtLog.w("set Enable RollBack=%b failed!", printerConfiguration.isEnableRollBack());
        }

        MtLog.d("setPositionOffset %d", printerConfiguration.getPrintOffset());
        iRet = setPositionOffset(printerConfiguration.getPrintOffset());
        if (0 != iRet) {
            MtLog.w("set Offset:%d failed!", printerConfiguration.getPrintOffset());
        }

        MtLog.d("setTakeUpMotorDirection %d", printerConfiguration.getTakeUpMotorDirection());
        iRet = setTakeUpMotorDirection(printerConfiguration.getTakeUpMotorDirection());
        if (0 != iRet) {
            MtLog.w("set Take up motor Direction:%d failed!", printerConfiguration.getTakeUpMotorDirection());
        }

        MtLog.d("setRotateImage: %d", printerConfiguration.getRotateBitmap());
        // Any non-zero rotate value in the configuration turns rotation on.
        setRotateImage(printerConfiguration.getRotateBitmap() == 0 ? false : true);
    }

    public boolean open() {
        // The port state follows the result even on failure, so a failed open leaves mIsPortOpened
        // false and the next read or write tries again.
        boolean bRet = mMtInterface.open();
        mIsPortOpened = bRet;
        if (bRet) {
            mWriteFailedCnt = 0;//端口重新打开成功，写报失数清零
            MtLog.d("Open Printer OK");
        } else {
            MtLog.e("Open Printer failed!");
        }
        return bRet;
    }

    /**
     * 功能: 关闭（若已打开）并重新打开通信端口
     */
    public boolean reopen() {
        MtLog.i("Printer Port is reopened !");
        // Closes only if the port is recorded as open, then always tries open() and returns that
        // result.
        if (mIsPortOpened) {
            close();
        }
        return open();
    }

    public boolean close() {
        // If close fails, mIsPortOpened stays true, so later I/O still treats the port as open.
        boolean bRet = mMtInterface.close();
        if (bRet) {
            mIsPortOpened = false;
            MtLog.d("Close Printer OK");
        } else {
            MtLog.w("Close Printer failed!");
        }
        return bRet;
    }

    public int read(byte[] rcvBuf, int timeOut) {
        // Returns -7 without reading when the port is closed and cannot be reopened.
        if (!(mIsPortOpened || reopen())) {
            MtLog.w("Reopen Printer Port failed !");
            return -7;
        }
        int retCode;
        MtReturnResult retResult = mMtInterface.read(rcvBuf, timeOut);
        retCode = retResult.getRetCode();
        // A positive return code is the byte count. When the interface hands back its own array,
        // that many bytes are copied into rcvBuf. Example: a 12-byte reply in another array fills
        // rcvBuf[0..11]. Zero or negative codes copy nothing.
        if (retCode > 0 && retResult.getBytes() != rcvBuf) {
            System.arraycopy(retResult.getBytes(), 0, rcvBuf, 0, retCode);
        }
        return retCode;
    }

    public int write(byte[] dataBuf) {
        // Returns -7 without writing when the port is closed and cannot be reopened.
        if (!(mIsPortOpened || reopen())) {
            MtLog.w("Reopen Printer Port failed !");
            return -7;
        }
        int iBytesWritten = mMtInterface.write(dataBuf);
        // A negative count is a failure. It raises the consecutive-failure counter, and any
        // non-negative result clears it.
        if (iBytesWritten < 0) {
            mWriteFailedCnt++;
        } else {
            mWriteFailedCnt = 0;
        }

        //连续写失败次数过多时，重新打开端口
        if (mWriteFailedCnt > MAX_WRITE_ERROR_CNT) {
            MtLog.w("Reopen Printer Port Because Write Err %d times.", MAX_WRITE_ERROR_CNT);
            reopen();
        }

        return iBytesWritten;
    }

    public void beginPrint() {
        // Message.obtain() returns a reset message, so arg1 is 0 and the worker calls
        // sendCmdBeginPrint(0). Sending at the front of the queue makes it run before any print or
        // status messages already waiting.
        Message msg = Message.obtain();
        msg.what = MSG_TYPE_BEGIN_PRINT;
        mPrintThreadHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * 功能: 将位图转换成灰度数据
     * @param bmp：位图。
     * @return byte[]：每个像素一个字节，1=黑点，0=白点。
     */
    protected byte[] convertBitmap2Gray(Bitmap bmp) {

        // Produces one byte per pixel in row-major order, width * height bytes in all.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int iLength = width * height;
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] grayData = new byte[iLength];
        int i = 0;
        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                int pixel = pixels[width * j + k];
                int red = (pixel & 0x00FF0000) >> 16;
                int green = (pixel & 0x0000FF00) >> 8;
                int blue = pixel & 0x000000FF;

                // Only exact opaque white or black ARGB values take the shortcut. Any other value,
                // including semi-transparent ones, goes through the weighted sum, which ignores
                // alpha.
                if (pixel == Color.WHITE) {
                    pixel = 0xFF;
                } else if (pixel == Color.BLACK) {
                    pixel = 0;
                } else {
                    // Integer luminance with weights 30/59/11 per 100. Example: 0xFF808080 gives
                    // (128*30+128*59+128*11)/100 = 128, so it prints white. 0xFF7F7F7F gives 127
                    // and prints black.
                    pixel = (red * 30 + green * 59 + blue * 11) / 100;
                }
                // Threshold at 128: darker pixels become 1 (dot), lighter ones 0.
                if (pixel < 128) {
                    grayData[i] = 1;
                } else {
                    grayData[i] = 0;
                }

                i++;
            }
        }

        return grayData;
    }

    /**
     * 功能: 将灰度数据转换成打印数据（一个点转成一个bit）
     * @param grayData
     * @return
     */
    protected byte[] convertGray2PrintData(byte[] grayData) {
        // Packs 8 gray bytes into one byte, first pixel in the most significant bit. Example:
        // 1,0,0,0,0,0,0,1 becomes 0x81. Rows are not padded, so a width that is not a multiple of
        // 8 makes bytes span rows. The total pixel count must be a multiple of 8; otherwise the
        // last partial group reads past the end of grayData and throws.
        byte[] printData = new byte[grayData.length / 8];
        int row = 0;
        for (int i = 0; i < grayData.length; i += 8) {
            byte data = grayData[i];
            for (int x = 0; x < 7; x++) {
                data = (byte) (data << 1 | grayData[i + x + 1]);
            }
            printData[row] = data;
            row++;
        }

        return printData;
    }

    /**
     * 功能: 将位图转换成打印数据
     * @param bmp
     * @return byte[]: 位图对应的打印数据。
     */
    public byte[] formatBitmapToData(Bitmap bmp) {
        // Both steps run on the print worker thread when called from the handler. Memory use is
        // width*height ints, plus the same number of bytes, plus one eighth of that.
        byte[] gray = convertBitmap2Gray(bmp);
        return convertGray2PrintData(gray);
    }

    public IMtInterface getMtInterface() {
        return mMtInterface;
    }

    /**
     * 功能: 获取每个字节的像素数量
     * @return
     */
    public int getPixelPerByte() {
        // Fixed at 8, matching the packing in convertGray2PrintData.
        return PIXEL_PER_BYTE_DEFAULT;
    }

    /**
     * 功能: 获取默认字体大小（像素单位）
     * @return int: 默认字体大小值（像素单位）。
     */
    public int getDefaultFontSize() {
        return mMtBitmap.getDefaultFontSize();
    }

    /**
     * 功能: 获取当前默认对齐方式
     * @return 对齐方式。
     */
    public byte getDefaultAlignment() {
        return mMtBitmap.getDefaultAlignment();
    }

    /**
     * 功能: 获取当前打印纸宽度
     * @return 打印纸宽度（像素）。
     */
    public int getPaperWidth() {
        return mMtBitmap.getPaperWidth();
    }

    /**
     * 功能: 获取打印机名称。
     * @return 打印机名称。
     */
    public String getPrinterName() {
        return mPrinterName;
    }

    /**
     * 功能: 获取打印头实际宽度
     * @return
     */
    public int getPrintHeadWidth() {
        return mMtBitmap.getPrintHeadWidth();
    }

    /**
     * 功能: 获取当前左边缩行（像素为单位）
     */
    public int getLeftMargin() {
        return mMtBitmap.getLeftMargin();
    }

    public float getScaleX()
    {
        return mMtBitmap.getScaleX();
    }

    /**
     * Accepts only 0..2; anything else returns -4 and leaves the current alignment unchanged.
     */
    public int setAlignment(byte bytAlignment) {
        if (bytAlignment < 0 || bytAlignment > 2) {
            return -4;
        } else {
            mMtBitmap.setAlignment(bytAlignment);
            return 0;
        }
    }

    /**
     * 功能： 设置默认字体大小，这个字体大小只影响字体，并不影响图片等内容。
     * @param iValue：字体大小。
     * @return 错误码。
     */
    public int setDefaultFontSize(int iValue) {
        // No range check; always returns 0. The size affects text rendering and the blank-line
        // height.
        mMtBitmap.setDefaultFontSize(iValue);
        return 0;
    }

    /**
     * 功能：设置纸张物理宽度，单位mm，换算后的像素宽度不超过打印头宽度。
     * @param iWidth_mm：纸张物理宽度（mm），不小于1。
     * @return 错误码。
     */
    public int setPaperWidth(int iWidth_mm) {
        // Converts at 8 px per mm and clamps to the head width. Example: 58 mm gives 464 px, cut
        // to 384 on a 384-px head. The width is rejected with -4 if the current margins add up to
        // more than the clamped width, or if it is under 1 mm.
        if (iWidth_mm < 1) {
            return -4;
        }
        int iPrintHeadWidth = getPrintHeadWidth();
        int iPaperWidthPx = iWidth_mm * 8;
        if (iPaperWidthPx > iPrintHeadWidth) {
            iPaperWidthPx = iPrintHeadWidth;
        }

        if ((mMtBitmap.getLeftMargin() + mMtBitmap.getRightMargin()) > iPaperWidthPx) {
            return -4;
        } else {
            mMtBitmap.setPaperWidth(iPaperWidthPx);
            return 0;
        }
    }

    /**
     * 功能: 设置左边缩行（像素为单位），左右缩行之和不能超过纸宽。
     */
    public int setLeftMargin(int iLeftMargin) {
        // Only the sum of the margins is checked against the paper width; the left value itself is
        // not range-checked.
        if ((iLeftMargin + mMtBitmap.getRightMargin()) > getPaperWidth()) {
            return -4;
        } else {
            mMtBitmap.setLeftMargin(iLeftMargin);
            return 0;
        }
    }

    /**
     * 功能: 设置右边缩行（像素为单位），左右缩行之和不能超过纸宽。
     */
    public int setRightMargin(int iRightMargin) {
        // Same rule as setLeftMargin, with the stored left margin plus the new right one compared
        // to the paper width.
        if ((mMtBitmap.getLeftMargin() + iRightMargin) > getPaperWidth()) {
            return -4;
        } else {
            mMtBitmap.setRightMargin(iRightMargin);
            return 0;
        }
    }

    /**
     * 功能：设置水平方向的缩放比例
     * @param ratio: 水平方向缩放比例
     * @return
     */
    public int setScaleX(float ratio){
        // Stored without validation; always returns 0.
        mMtBitmap.setScaleX(ratio);
        return 0;
    }

    /**
     * 设置旋转图片打印
     * @param isRotate 是否旋转
     */
    public void setRotateImage(boolean isRotate){
        mMtBitmap.setRotateImage(isRotate);
    }

    /**
     * 功能：走纸（异步，结果通过IPrinterStatusListener.onFeedPaperFinished回调）
     * @param iDistance_mm
     * @return
     */
    public int feedPaperAsync(int iDistance_mm) {
        // Returns 0 once the message is queued, or -13 if the Handler refuses it. The distance
        // travels in arg1, and the worker waits for the printer to be idle before feeding.
        if (sendMsgToWorkThread(MSG_TYPE_FEED_PAPER, iDistance_mm))
            return 0;
        else
            return -13;
    }

    /**
     * 功能：切纸（异步）
     * @param iPercent: 切纸百分比，限制在[1,100]之间。
     * @return
     */
    public int cutPaperAsync(int iPercent) {
        // Clamps the percent to 1..100 before queuing. Example: 150 becomes 100 and 0 becomes 1.
        if (iPercent > 100) {
            iPercent = 100;
        }

        if (iPercent < 1) {
            iPercent = 1;
        }

        // The worker calls cutPaper with the clamped value, but its return code is not passed to
        // the listener.
        if (sendMsgToWorkThread(MSG_TYPE_CUT_PAPER, iPercent))
            return 0;
        else
            return -13;
    }

    /**
     * 功能： 切纸，默认不支持，由支持切纸的打印机实现
     * @return
     */
    public int cutPaper(int iPercent) {
        // Returns -8 in this class; only subclasses that override it cut paper.
        return -8;
    }

    /**
     * 功能：通知打印机校纸（在打印工作线程中等待打印完成后执行）
     * @return 0=消息发送成功（结果通过IPrinterStatusListener.onCalibrationFinished回调），否则为错误码
     */
    public int calibrateOutOfPaperAsync() {
        // Queued at the back, so calibration runs after the bitmaps already posted and after the
        // worker has waited for printing to stop.
        if (mPrintThreadHandler.sendEmptyMessage(MSG_TYPE_CALIBRATE_OUT_OF_PAPER))
            return 0;
        else
            return -13;
    }

    /**
     * 功能: 画出空行
     * @param iHints：需要打印的空行数。
     * @return
     */
    public Bitmap drawBlankLine(int iHints) {
        // 以字体高度为单位计算空行高度
        int fontHeight = textHeight("A", getDefaultFontSize(), getPrintHeadWidth());
        MtLog.i("BlankLine height:%d, n:%d, fontSize:%d", fontHeight, iHints, getDefaultFontSize());
        // One pixel wide and fontHeight * iHints high. Example: a font height of 24 and 3 lines
        // give a 1 x 72 white bitmap.
        return drawWhiteRect(1, fontHeight * iHints);
    }

    /**
     * 功能: 画出一行分隔线
     * @param separator：分隔符，即由什么字符组成的一条线
     * @return 位图对象
     */
    public Bitmap drawSeparationLine(String separator) {
        // Delegates to MtBitmap, which uses the current paper width and font.
        return mMtBitmap.drawSeparationLine(separator);
    }

    /**
     * 功能: 文字转为位图
     * @param text 待打印的文本.
     * @param textSize text大小
     * @param width 位图宽度
     * @param align 位图中文字对齐方式
     * @return bitmap
     */
    public Bitmap renderText(String text, int textSize, int width, byte align) {
        // Same as the bold variant with isBold set to false.
        return mMtBitmap.renderText(text, textSize, width, align, false);
    }

    /**
     * 功能: 文字转为位图
     * @param text 待打印的文本.
     * @param textSize text大小
     * @param width 位图宽度
     * @param align 位图中文字对齐方式
     * @param isBold 是否加粗文本.
     * @return bitmap
     */
    public Bitmap renderText(String text, int textSize, int width, byte align, boolean isBold) {
        return mMtBitmap.renderText(text, textSize, width, align, isBold);
    }

    /**
     * 功能：渲染生成表格式的多列表位图
     * @param columnsText：各列的文本数组
     * @param columWidthRate 每列的宽度相对于paper宽度的占比
     * @param columnsAlign: 各列的对齐方式
     * @return 位图对象
     */
    public Bitmap renderColumnsText(String[] columnsText, int[] columWidthRate, int[] columnsAlign, int fontSize) {
        // Column widths are given as shares of the paper width, as MtBitmap interprets them.
        return mMtBitmap.renderColumnsText(columnsText, columWidthRate, columnsAlign, fontSize);
    }

    /**
     * 功能: 按当前打印模式（标签或小票）重新绘制位图
     * @param bitmap 待绘制的位图
     * @return 位图对象
     */
    public Bitmap redrawBitmap(Bitmap bitmap, byte align, int offset) {
        // Calls the subclass's getPrintMode on every call, so a mode change affects the next
        // bitmap redrawn.
        if(getPrintMode() == PRINTER_MODE_LABEL){
            //标签模式
            return mMtBitmap.redrawLabel(bitmap, align, offset);
        }
        else {
            //小票模式
            return mMtBitmap.redrawBitmapInTicket(bitmap, align, offset);

        }
    }

    /**
     * 功能：画出一块白色的区域
     * @param width_px: 空白区域的宽度（像素）。
     * @param height_px: 空白区域的高度（像素）。
     * @return 位图对象
     */
    public Bitmap drawWhiteRect(int width_px, int height_px) {
        // Always passes alignment 0 and offset 0 to MtBitmap.
        return mMtBitmap.drawWhiteRect(width_px, height_px, (byte) 0, 0);
    }

    /**
     * 对位图进行缩放处理
     * @param bitmap, 绘制位图
     * @param scaleX 水平方向缩放比率, scaleY 垂直方向缩放比率
     * @return 位图对象
     */
    public Bitmap zoomBitmap(Bitmap bitmap, float scaleX, float scaleY){
        // Delegates scaling to MtBitmap.
        return mMtBitmap.zoomBitmap(bitmap, scaleX, scaleY);
    }

    /**
     * 功能: 计算文本按指定字号和宽度绘制后的高度
     * @param columnsText：文本
     * @param fontSize: 字号
     * @param colmunsWith: 宽度
     * @return：文本高度
     */
    public int textHeight(String columnsText, int fontSize, int colmunsWith){
        // Used by drawBlankLine with "A" to get one line height at the default font size.
        return mMtBitmap.getTextHeight(columnsText, fontSize, colmunsWith);
    }

    /************************************************************************************
     * 功能: 触发打印机校纸操作回调，由打印工作线程等异步线程调用
     * @param ret
     ***********************************************************************************/
    protected void updateCalibrationResult(final int ret) {
        // Called on the worker thread, so the listener runs there and not on the caller's thread.
        // A null listener is skipped silently.
        if (mIPrinterChangedCallback != null)
            mIPrinterChangedCallback.onCalibrationFinished(ret);
    }

    /************************************************************************************
     * 功能: 触发打印机走纸操作回调，由打印工作线程等异步线程调用
     * @param ret
     ***********************************************************************************/
    protected void updateFeedPaperResult(final int ret) {
        // Runs on the worker after feedPaper returns, passing feedPaper's code unchanged.
        if (mIPrinterChangedCallback != null) {
            MtLog.d("updateFeedPaperResult ret: %d", ret);
            mIPrinterChangedCallback.onFeedPaperFinished(ret);
        }
    }

    /************************************************************************************
     * 功能: 触发打印机打印操作回调，由打印工作线程等异步线程调用
     * @param ret
     ***********************************************************************************/
    protected void updatePrintResult(final int ret) {
        // Called with a send error, or with the final status once polling sees the printer leave
        // the busy state.
        if (mIPrinterChangedCallback != null) {
            mIPrinterChangedCallback.onPrintFinished(ret);
        }
    }

    /************************************************************************************
     * 功能: 查询打印机是否正在打印
     ***********************************************************************************/
    protected boolean isPrinterBusy() {
        // Read without locking from the caller's thread in printBitmap; the volatile field makes
        // the worker's updates visible.
        return mIsPrinting;
    }

    protected void setBusyFlag(boolean bFlag) {
        // Written only by the worker thread in the shown code.
        mIsPrinting = bFlag;
    }

    /************************************************************************************
     * 打印空行
     *
     * @param iHints ：需要打印的空行数。
     ***********************************************************************************/
    public int printBlankLine(int iHints) {
        // Goes through printBitmap, so it is queued and checked like any other bitmap.
        Bitmap bmp = drawBlankLine(iHints);
        return printBitmap(bmp);
    }

    /************************************************************************************
     * 打印指定像素高度的空行
     *
     * @param iHeight_px ：需要打印的空行像素数。
     ***********************************************************************************/
    public int printBlankLineByDots(int iHeight_px) {
        // Prints a 1-px-wide white bitmap of the given height in dots.
        Bitmap bmp = drawWhiteRect(1, iHeight_px);
        return printBitmap(bmp);
    }

    /************************************************************************************
     * 打印一行文本。
     *
     * @param strText   ：需要打印的文本。注：由于采用位图打印，可以打印任意字符。
     * @param iFontSize :字体大小。
     * @param bytAlign  :对齐方式。
     ***********************************************************************************/
    public int printText(String strText, int iFontSize, byte bytAlign, int iPrintColWidth) {
        // Prints without bold.
        return printText(strText, iFontSize, bytAlign, iPrintColWidth, false);
    }

    /************************************************************************************
     * 打印一行文本。
     *
     * @param strText   ：需要打印的文本。注：由于采用位图打印，可以打印任意字符。
     * @param iFontSize :字体大小。
     * @param bytAlign  :对齐方式。
     * @param isBold    :是否加粗
     ***********************************************************************************/
    public int printText(String strText, int iFontSize, byte bytAlign, int iPrintColWidth, boolean isBold) {
        // Renders at the given column width and queues the bitmap; the return value is
        // printBitmap's.
        Bitmap bmp = renderText(strText, iFontSize, iPrintColWidth, bytAlign, isBold);
        return printBitmap(bmp);
    }

    /************************************************************************************
     * 打印多列表格式的文本，使用默认字号
     *
     * @param columnsText：各列的文本数组
     * @param columWidthRate : 每列的宽度相对于paper宽度的占比
     * @param columnsAlign:  各列的对齐方式
     ***********************************************************************************/
    public int printTextByColumns(String[] columnsText, int[] columWidthRate, int[] columnsAlign) {
        // Always uses the default font size from MtBitmap.
        Bitmap bmp = renderColumnsText(columnsText, columWidthRate, columnsAlign, getDefaultFontSize());
        return printBitmap(bmp);
    }

    /************************************************************************************
     * 该接口功能为打印位图
     *
     * @param bmp 位图
     * @return 错误码
     ***********************************************************************************/
    public int printBitmap(Bitmap bmp) {

        // The status is checked synchronously only when the printer is not busy. Any status other
        // than 0 (idle) or -2002 (busy) is returned and the bitmap is dropped. In that case the
        // running size total also restarts at 0; while busy, the check is skipped.
        if(!isPrinterBusy()){
            int iPtrtStatus = requestPrinterStatus();
            if (iPtrtStatus != 0 && -2002 != iPtrtStatus) {
                MtLog.w("Printer Status Abnormal: %s.", getPrinterStatusName(iPtrtStatus));
                return iPtrtStatus;
            }
            m_CurrBitmapSize = 0;
        }

        // Adds the bitmap's memory size. Example: a 384 x 1000 ARGB_8888 bitmap adds 1,536,000
        // bytes. Past MAX_BITMAP_SIZE (104,857,600 bytes), the caller's thread sleeps once for 1.5
        // s and then queues the bitmap anyway.
        m_CurrBitmapSize += bmp.getByteCount();
        if( m_CurrBitmapSize > MAX_BITMAP_SIZE ) {
            try {
                Thread.sleep( 1500 );
                MtLog.w( "sleep 1.5s" );
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        }
        // The bitmap is queued before the message is posted, so the worker finds it. A return of 0
        // means only "queued"; the real print result arrives through onPrintFinished.
        mPrintDataBuffer.offer(bmp);
        mPrintThreadHandler.sendEmptyMessage(MSG_TYPE_PRINT_IMAGE);

        return 0;
    }

    /************************************************************************************
     * 功能：打印条形码，可在条码上方或下方附加条码文本
     *
     * @param strContent   ：条形码内容
     * @param iBarcodeType ：条码类型
     * @param iBarcwidth   ：条形码宽度
     * @param iBarcHeight  ：条码高度
     * @param blignPosition：对齐方式
     * @param iMarginPx    ：偏移量
     * @param textPosition ：文本位置，参见BAR_CODE_TEXT_POSITION_...
     * @return 错误码
     ***********************************************************************************/
    public int printBarCode(String strContent, int iBarcodeType, int iBarcwidth, int iBarcHeight,
                            byte blignPosition, int iMarginPx, int textPosition) {
        // Builds the barcode image first; its width is also the width of the text bitmap.
        Bitmap barCodeBmp = MtBitmapUtil.generateBitmap(strContent, iBarcodeType, iBarcwidth, iBarcHeight);
        // Half the default font size, but never below 12. Example: a default of 32 gives 16, and a
        // default of 20 gives 10, raised to 12.
        int fontSize = getDefaultFontSize() / 2;
        if(fontSize < 12)
            fontSize = 12;

        int iRet = 0;
        // Each part is queued as its own bitmap. A non-zero code stops the later parts from being
        // queued.
        if(BAR_CODE_TEXT_POSITION_TOP == textPosition)
            iRet = printBitmap(renderText(strContent, fontSize, barCodeBmp.getWidth(), blignPosition));

        if (0 == iRet)
            iRet = printBitmap(redrawBitmap(barCodeBmp, blignPosition, iMarginPx));

        if(0 == iRet && BAR_CODE_TEXT_POSITION_BOTTOM == textPosition)
            iRet = printBitmap(renderText(strContent, fontSize, barCodeBmp.getWidth(), blignPosition));

        // The first error of a part ends the barcode and is returned.
        return iRet;
    }

    /************************************************************************************
     * 功能：打印二维码
     *
     * @param strContent   ：二维码内容
     * @param iBarcwidth   ：二维码宽、高（正方形）。
     * @param blignPosition：对齐方式
     * @param iMarginPx    ：偏移量
     * @return 错误码
     ***********************************************************************************/
    public int printQRCode(String strContent, int iBarcwidth,
                           byte blignPosition, int iMarginPx) {
        // Same generator as printBarCode, with equal width and height for a square image.
        Bitmap bmp = MtBitmapUtil.generateBitmap(strContent, 9, iBarcwidth, iBarcwidth);
        // 按对齐方式和偏移量重绘二维码位图
        bmp = redrawBitmap(bmp, blignPosition, iMarginPx);
        return printBitmap(bmp);
    }

    /************************************************************************************
     * 功能：打印分割线
     *
     * @param separator ：分割字符
     * @return 错误码
     ***********************************************************************************/
    public int printSeparationLine(String separator) {
        // Queued through printBitmap like any other bitmap.
        Bitmap bmp = drawSeparationLine(separator);
        return printBitmap(bmp);
    }

    // 向打印工作线程发送消息
    private boolean sendMsgToWorkThread(int what, int arg1) throws IllegalStateException {
        // arg1 carries the mm distance for feeds or the clamped percent for cuts. sendMessage
        // returns false when the looper is quitting.
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        return mPrintThreadHandler.sendMessage(msg);
    }

    /******************************************************************************************
     * 功能：等待直到打印机不再处于打印中状态
     *
     * @return 返回最后一次查询到的打印机状态
     *****************************************************************************************/
    protected int waitUnitPrintFinish() {
        // Blocks the worker thread, polling every 50 ms while the status is -2002 (busy). It has
        // no timeout, so it returns only once another status is seen. Feed, cut and calibrate run
        // afterwards whatever status it returns.
        int iReady = requestPrinterStatus();
        while (-2002 == iReady) {
            iReady = requestPrinterStatus();
            try {
                Thread.sleep(DETECT_PRINT_STATUS_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return iReady;
    }

    // 初始化打印线程
    private void initPrintThread() {
        if (mPrintThread != null) {
            // quitSafely lets the old thread finish messages already due before it stops.
            mPrintThread.quitSafely();
        }
        mPrintThread = new HandlerThread("PrintThread");
        mPrintThread.start();
        MtLog.d("1.2 Start Printer work thread ok");

        // Every message below runs in order on this one thread, so a feed, cut or calibrate waits
        // behind any print work queued before it.
        mPrintThreadHandler = new Handler(mPrintThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Handles both fresh print requests and the re-sends posted by the status
                    // handler.
                    case MSG_TYPE_PRINT_IMAGE://bitmap
                        MtLog.d("<< Work thread Begin to Print >>");
                        // The busy flag is set before the queue is checked, so printBitmap calls
                        // during this run skip the status check and keep adding to the size total.
                        setBusyFlag(true);

						/*
						Remove first, prepare for sending the end print status message
						in MSG_TYPE_QUERY_PRINTER_STATUS
					    */
                        if (mPrintDataBuffer.isEmpty()) {
                            // Removing any pending query first keeps at most one status query
                            // scheduled. It fires 200 ms later, after extra print messages that
                            // found the queue empty.
                            removeMessages(MSG_TYPE_QUERY_PRINTER_STATUS);
                            sendEmptyMessageDelayed(MSG_TYPE_QUERY_PRINTER_STATUS, PRINT_CACHE_TIMEOUT_MS);
                        } else {

                            // Keeps polling until the queue is empty, so bitmaps queued while
                            // earlier ones are sent go out in the same run.
                            Bitmap data = mPrintDataBuffer.poll();
                            while (null != data) {

                                // Conversion runs here on the worker, not on the caller's thread.
                                byte[] printData = formatBitmapToData(data);

                                int ret = sendDataToPrinter(printData);

                                // On a send error, the error is reported and the busy flag
                                // cleared, and no status query is scheduled. Bitmaps still queued
                                // stay there and go out with the next print message.
                                if (0 != ret) {
                                    updatePrintResult(ret);
                                    setBusyFlag(false);
                                    return;
                                }

                                // Only bitmaps that were sent successfully are subtracted from the
                                // running total.
                                m_CurrBitmapSize -= data.getByteCount();
                                MtLog.v("Left BitmapSize:%d", m_CurrBitmapSize );

                                data = mPrintDataBuffer.poll();
                            }

                            MtLog.d("Work thread End");
                            // As in the empty-queue case, one status query is scheduled 200 ms
                            // later to detect the end of printing.
                            removeMessages(MSG_TYPE_QUERY_PRINTER_STATUS);
                            sendEmptyMessageDelayed(MSG_TYPE_QUERY_PRINTER_STATUS, PRINT_CACHE_TIMEOUT_MS);
                        }

                        break;
                    case MSG_TYPE_FEED_PAPER:

                        // The feed waits until the printer is no longer busy, then its result goes
                        // to onFeedPaperFinished.
                        waitUnitPrintFinish();
                        int iRet = feedPaper(msg.arg1);
                        updateFeedPaperResult(iRet);
                        break;
                    case MSG_TYPE_CUT_PAPER:
                        // The cut waits in the same way; the cut result goes to no listener.
                        waitUnitPrintFinish();
                        cutPaper(msg.arg1);
                        break;
                    case MSG_TYPE_CALIBRATE_OUT_OF_PAPER:
                        // The calibration waits in the same way; the result goes to
                        // onCalibrationFinished.
                        waitUnitPrintFinish();
                        int iState = calibrateOutOfPaper();
                        updateCalibrationResult(iState);
                        break;
                    case MSG_TYPE_QUERY_PRINTER_STATUS:
                        //查询打印机状态，打印结束时回调打印结果

                        // Bitmaps still queued are printed first; their print message polls the
                        // status again once they are sent, so this poll ends here.
                        if (!mPrintDataBuffer.isEmpty()) {
                            // Pending queries are dropped, and the print message is sent at the
                            // front so queued bitmaps go ahead of other waiting messages.
                            removeMessages(MSG_TYPE_QUERY_PRINTER_STATUS);

                            Message cacheMsg = Message.obtain();
                            cacheMsg.what = MSG_TYPE_PRINT_IMAGE;
                            sendMessageAtFrontOfQueue(cacheMsg);
                            break;
                        }

                        int iPrtStatus = requestPrinterStatus();

                        // Still busy: poll again in 50 ms. These polls repeat until another status
                        // appears.
                        if (-2002 == iPrtStatus) {
                            sendEmptyMessageDelayed(MSG_TYPE_QUERY_PRINTER_STATUS, DETECT_PRINT_STATUS_INTERVAL);
                            MtLog.v("Printing...");
                        } else if (iPrtStatus == 0) {
                            MtLog.d("End. Print finished");

                            setBusyFlag(false);
                            updatePrintResult(iPrtStatus);

                        } else {
                            MtLog.w("End, Print Err, PrtStatus: %d", iPrtStatus);

                            setBusyFlag(false);
                            updatePrintResult(iPrtStatus);
                        }
                        break;
                    case MSG_TYPE_BEGIN_PRINT:
                        // arg1 is 0 for messages from beginPrint.
                        sendCmdBeginPrint(msg.arg1);
                        break;
                    default:
                        // Unknown message types are only logged.
                        MtLog.w("End printThread rcv an Invalid msg: %d", msg.what);
                }
            }
        };
    }


    /******************************************************************************************
     功能: 获取打印机状态。
     *****************************************************************************************/
    public abstract int getPrinterStatus();

    /************************************************************************************
     * 功能: 获取当前打印模式
     * @return 标签或票据模式
     ***********************************************************************************/
    public abstract int getPrintMode();

    /**
     * 功能: 设置打印模式，默认不支持
     *
     * @param mode : 0 - LABEL_MODE   1 - TICKET_MODE
     */
    public int setPrintMode(int mode) {
        // Returns -8 in this class, so initLabelConfig's mode step fails unless a subclass
        // overrides it.
        return -8;
    }

    /**
     * 功能: 获取打印浓度
     * @return 打印浓度
     */
    public abstract int getContrast();

    /**
     * 功能: 设置打印浓度
     * @param iContrast : 打印浓度，范围是[0,8], 数值越大, 打印浓度越黑
     * @return
     */
    public abstract int setContrast(int iContrast);

    /**
     * 功能: 获取打印速度
     * @return 打印速度
     */
    public abstract int getSpeed();

    /**
     * 功能: 设置打印速度
     * @param iSpeed : 打印速度
     * @return
     */
    public abstract int setSpeed(int iSpeed);

    /**
     * 功能: 校纸
     *
     * @return : 0 - success, other < 0 is failure
     */
    public abstract int calibrateOutOfPaper();

    /**
     * 功能: 走纸
     *
     * @param iDistance_mm - 走纸长度，单位：mm
     * @return : 0 - success, other < 0 is failure
     */
    public abstract int feedPaper(int iDistance_mm);

    /**
     * 功能: 请求打印机返回当前的打印状态
     *
     * @return
     * 0 - ok
     * -2001 - no link
     * -2002 - busy
     * -2003 - out of paper
     * -2004 - too hot
     * -2005 - take up paper
     * -2006 - legal head
     * -2007 - head up
     * -2008 - cutter error
     * -2009 - cutter dirty
     * -2010 - not calibrate
     * -2011 - power abnormal
     * -2012 - seqNo err
     * -2013 - unauthorized
     */
    public abstract int requestPrinterStatus();

    /*********************************************************************************************
     * 功能：将打印机状态码转换成状态名称。
     * @param iRetCode：打印机状态码。
     * @return 状态名称，未知状态返回"Unknown"。
     ********************************************************************************************/
    public String getPrinterStatusName(int iRetCode) {
        // Maps the status codes from requestPrinterStatus to short names; printBitmap uses it for
        // logging. Any code not listed returns "Unknown".
        String strName;
        switch (iRetCode) {
            case 0:
                strName = "Idle";
                break;
            case -2002:
                strName = "Busy";
                break;
            case -2001:
                strName = "NoLink";
                break;
            case -2003:
                strName = "OutOfPaper";
                break;
            case -2004:
                strName = "TooHot";
                break;
            case -2005:
                strName = "TakeUpPaper";
                break;
            case -2006:
                strName = "LegalHead";
                break;
            case -2007:
                strName = "HeadUp";
                break;
            case -2008:
                strName = "CutterErr";
                break;
            case -2009:
                strName = "CutterDirty";
                break;
            case -2010:
                strName = "NotCalibrate";
                break;
            case -2011:
                strName = "PowerAbnormal";
                break;
            case -2012:
                strName = "SeqNoErr";
                break;
            case -2013:
                strName = "Unauthorized";
                break;
            default:
                strName = "Unknown";
                break;
        }
        return strName;
    }

    /**
     * 功能: 发送打印数据
     *
     * @param printData 打印数据
     * @return 0 - 成功，其它为错误码
     */
    public abstract int sendDataToPrinter(byte[] printData);

    /**
     * 功能: 发送开始打印指令数据
     *
     * @param iBatch 打印批次参数
     * @return 失败或成功返回码
     */
    public abstract int sendCmdBeginPrint(int iBatch);

    /**
     * 功能: 升级打印机固件，默认不支持
     *
     * @param context 上下文
     * @return 错误码
     */
    public int upgradePrinterFirmware(Context context) {
        // Returns -8 here; a subclass must override it to upgrade.
        return -8;
    }

    /**
     * 功能: 升级单片机固件，默认不支持
     *
     * @param context 上下文
     * @return 错误码
     */
    public int upgradeMcuFirmware(Context context) {
        // Returns -8 here; a subclass must override it.
        return -8;
    }

    /**
     * 功能: 打印机固件版本号
     *
     * @return 版本号
     */
    public abstract String getFirmwareVersion();

    /**
     * 功能: 恢复出厂参数，默认直接返回成功
     *
     * @return 错误码
     */
    public int recoverFactoryParam() {
        // Reports success without sending anything to the printer.
        return 0;
    }

    /**
     * 功能: 切纸模式(0：整切；1：半切)
     *
     * @param mode:0：整切；1：半切
     * @return
     */
    public int setCutPaperMode(int mode) {
        // Returns -8 here; a subclass must override it.
        return -8;
    }

    /**
     * 功能: 设置切纸百分比
     *
     * @param percent : 切纸百分比
     * @return
     */
    public int setCutPaperPercent(int percent) {
        // Returns -8 here; a subclass must override it.
        return -8;
    }

    /**
     * 功能: 获取切纸次数
     * @return
     */
    public int getCutPaperTimes() {
        // Returns -8 instead of a count here.
        return -8;
    }

    /**
     * 功能: 设置打印位置偏移量
     * @param iValue 打印位置偏移量
     * @return
     */
    public int setPositionOffset(int iValue){
            // Returns -8 here, so the offset step of initLabelConfig fails unless overridden.
            return -8;
        }

    /**
     * 设置是否开启收纸检测功能
     *
     */
    public int setTakeUpPaperDetection(boolean bEnable) {
        // Returns -8 here; a subclass must override it.
        return -8;
    }

    /**
     * 设置是否开启防撕纸检测功能
     *
     */
    public int setBlackStripDetection(boolean bEnable) {
        // Returns -8 here, even though initLabelConfig has already set
        // MtPrintService.mPaperTypeValue.
        return -8;
    }

    /**
     * 设置是否开启回滚功能
     * @param bEnable
     * @return
     */
    public int setRollbackEnable(boolean bEnable) {
        // Returns -8 here; a subclass must override it.
        return -8;
    }

    /**
     * @param index：收纸电机方向，参见MOTOR_DIRECTION_...
     * @return
     */
    public int setTakeUpMotorDirection(int index) {
        // Returns -8 here; a subclass must override it.
        return -8;
    }

    /**
     * 功能: 获取打印机序列号
     */
    public String getSerial(){
        // Returns an empty string by default.
        return "";
    }
}
