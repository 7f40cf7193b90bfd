/*
 * Serves maintenance clients. It extends the print binder with raw read and write access and with
 * setMaintenanceCommand, which maps a numeric command id to one handler. Each handler looks up the
 * printer by name through the MtPrinterFactory singleton and checks the name, and sometimes the
 * value. It then forwards one setting to the CMtPrinter and returns that call's result code
 * unchanged. Failures before the printer is reached use fixed codes: -3 for an unknown printer and
 * -4 for a bad argument or an unknown command. MtPrintService creates this binder in onBind when
 * the client type is maintenance.
 */
package com.mt.retail.platform.printer;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.mt.retail.mtutil.MtLog;

/**
 * 打印维护相关的Binder
 */

public class MtMaintainPrinterBinder extends MtPrintBinderV1_1 {

    //恢复出厂参数命令
    public static final int MAINTAIN_CMD_ID_RECOVER_FACTORY = 1;
    //获取日志等级
    public static final int MAINTAIN_CMD_ID_GET_LOG_LEVEL = 2;
    //设置日志等级
    public static final int MAINTAIN_CMD_ID_SET_LOG_LEVEL = 3;
    //设置打印机参数：回退量
    public static final int MAINTAIN_CMD_ID_SET_ROLL_BACK_OFFSET = 4;
    //设置打印机参数：回退使能
    public static final int MAINTAIN_CMD_ID_SET_ROLL_BACK_ENABLE = 5;
    //设置打印机参数：收纸检测
    public static final int MAINTAIN_CMD_ID_SET_TAKE_UP_DETECTION = 6;
    //设置收纸电机转动方向
    public static final int MAINTAIN_CMD_ID_SET_STRIP_MOTOR_DIRECTION = 7;
    //设置打印机参数：报警间隙检测（黑标）
    public static final int MAINTAIN_CMD_ID_SET_BLACK_DIRECTION = 8;
    //设置切纸机模式
    public static final int MAINTAIN_CMD_ID_SET_CUT_PAPER_MODE = 9;
    //设置切纸机切割百分比
    public static final int MAINTAIN_CMD_ID_SET_CUT_PAPER_PERCENT = 10;
    //升级打印机固件
    public static final int MAINTAIN_CMD_ID_UPGRADE_FIRMWARE_PRINTER = 11;
    //升级打印MCU固件
    public static final int MAINTAIN_CMD_ID_UPGRADE_FIRMWARE_MCU = 12;


    /**
     * Size of the scratch buffer handed to the printer in read; only the first ret bytes of it are
     * kept.
     */
    private static final int MAX_READ_LEN = 512;

    /**
     * 构造函数，用于初始化打印服务的 Binder 实例。
     *
     * @param context                 上下文对象，用于访问系统资源、启动服务等操作。
     * @param remoteCallbackList      远程回调列表，用于管理与客户端的回调连接。
     * @param logService              打印日志接口，用于记录打印过程中的日志信息。
     */
    MtMaintainPrinterBinder(Context context,
                            RemoteCallbackList<IMtPrintServiceListener> remoteCallbackList,
                            IMtLogPrint logService) {
        // The constructor is package-private, so classes in this package such as
        // MtPrintService.onBind create it; this class adds no instance state of its own.
        super(context, remoteCallbackList, logService);
    }


    /**
     * Checks run in a fixed order, so a null result gives -4 even when the printer name is also
     * invalid. A count of zero or a negative code from the printer is returned as is and leaves
     * result untouched.
     */
    @Override
    public int read(String printer, int timeOut, MtPrintResult result) {
        CMtPrinter mtPrinter;
        byte[] buf = new byte[MAX_READ_LEN];
        int ret;

        if (result == null) {
            return -4;
        }

        if (isInvalidPrinter(printer)) {
            return -3;
        }

        mtPrinter = MtPrinterFactory.getInstance().getPrinterByName(printer);
        ret = mtPrinter.read(buf, timeOut);
        if (ret <= 0) {
            return ret;
        }
        // Copies exactly ret bytes so the message holds no unused tail of the 512-byte buffer; for
        // ret = 5 only buf[0] to buf[4] are decoded, with the platform default charset.
        byte[] dstBuf = new byte [ret];
        System.arraycopy(buf, 0, dstBuf, 0, ret);

        result.setMsg(new String (dstBuf));
        return ret;
    }

    /**
     * Null or empty data is refused with -4 before the printer name is checked; the string is
     * encoded with the platform default charset, and the printer's write result is returned.
     */
    @Override
    public int write(String printer, String data) {
        CMtPrinter mtPrinter = null;

        if (data==null || data.isEmpty()) {
            return -4;
        }

        if (isInvalidPrinter(printer)) {
            return -3;
        }

        mtPrinter = MtPrinterFactory.getInstance().getPrinterByName(printer);

        return mtPrinter.write(data.getBytes());
    }

    /**
     * 设置打印机的回退偏移量。
     * @param printerName
     * @param value
     * @return 设置操作的结果码。
     */
    private int setRollBackOffset(String printerName, int value) {
        // Zero is accepted as an offset; only negative values are refused with -4, before the
        // printer is touched.
        MtLog.d("==> Rcv Req: %s setRollBackOffset: %d", printerName, value);
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        if (value < 0) {
            MtLog.d("%s Invalid Param: %d", printerName, value);
            return -4;
        }

        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);
        return printer.setPositionOffset(value);
    }

    /**
     * 设置打印机的回退功能是否启用。
     * @param printerName
     * @param value
     * @return 设置操作的结果码。
     */
    private int setRollBackEnable(String printerName, int value) {
        // The value works as a flag: negatives give -4, 0 disables and any positive value enables,
        // so 2 behaves like 1.
        MtLog.d("==> Rcv Req: %s setRollBackEnable: %d", printerName, value);
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        if (value < 0) {
            MtLog.d("%s Invalid Param: %d", printerName, value);
            return -4;
        }

        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);
        return printer.setRollbackEnable((value != 0));
    }

    /**
     * 设置打印机的收纸检测功能。
     * @param printerName
     * @param value
     * @return 设置操作的结果码。
     */
    private int setTakeUpDetection(String printerName, int value) {
        // There is no sign check here, unlike setRollBackEnable, so any non-zero value, -1
        // included, turns detection on.
        MtLog.d("==> Rcv Req: %s setTakeUpDetection: %d", printerName, value);
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);
        return printer.setTakeUpPaperDetection((value != 0));
    }

    /**
     * 设置打印机的收纸电机方向。
     * @param printerName
     * @param value
     * @return 设置操作的结果码。
     */
    private int setStripMotorDirection(String printerName, int value) {
        // The value is passed through raw, with no range check here; its meaning is left to
        // setTakeUpMotorDirection.
        MtLog.d("==> Rcv Req: %s setStripMotorDirection: %d", printerName, value);
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);
        return printer.setTakeUpMotorDirection(value);
    }

    /**
     * 设置打印机的黑标检测功能。
     * @param printerName
     * @param value
     * @return 设置操作的结果码。
     */
    private int setDetectBlackLabel(String printerName, int value) {
        MtLog.d("==> Rcv Req: %s setDetectBlackLabel: %d", printerName, value);
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        // Non-zero enables detection; setMaintenanceCommand also stores the same raw value as the
        // service's paper type.
        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);
        return printer.setBlackStripDetection((value != 0));
    }

    /**
     * 设置打印机的切纸模式。
     * @param printerName
     * @param value
     * @return 设置操作的结果码。
     */
    private int setCutPaperMode(String printerName, int value) {
        MtLog.d("==> Rcv Req: %s setCutPaperMode: %d", printerName, value);
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);
        // The mode number is forwarded unchanged to the printer.
        return printer.setCutPaperMode(value);
    }

    /**
     * 设置打印机的切纸百分比。
     * @param printerName
     * @param value
     * @return 设置操作的结果码。
     */
    private int setCutPaperPercent(String printerName, int value) {
        MtLog.d("==> Rcv Req: %s setCutPaperPercent: %d", printerName, value);
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);
        // The percentage is forwarded unchanged to the printer.
        return printer.setCutPaperPercent(value);
    }

    /**
     * 初始化打印机固件升级。
     * @param printerName
     * @return 设置操作的结果码。
     */
    private int upgradePrinterFirmware(String printerName) {
        MtLog.d("==> Rcv Req: %s upgradePrinterFirmware", printerName);
        // When the static direct-upgrade flag of MtPrinterLabel_FBC is set, the upgrade runs
        // without resolving or validating the printer name, so even an unknown name reaches it.
        if (MtPrinterLabel_FBC.upgradePrinterFirmwareDirectlyFlag) {
            return MtPrinterLabel_FBC.upgradePrinterFirmwareDirectly(m_context);
        }else {
            if (isInvalidPrinter(printerName)) {
                return -3;
            }

            CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);

            return printer.upgradePrinterFirmware(m_context);
        }
    }

    /**
     * 初始化打印MCU固件升级。
     * @param printerName
     * @return 设置操作的结果码。
     */
    private int upgradeMcuFirmware(String printerName) {
        MtLog.d("==> Rcv Req: %s upgradeMcuFirmware", printerName);
        // This path has no direct-upgrade branch, so it always requires a valid printer name
        // first.
        if (isInvalidPrinter(printerName)) {
            return -3;
        }

        CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerName);

        return printer.upgradeMcuFirmware(m_context);
    }

    //====================  外部接口实现 ====================//
    @Override
    public int setMaintenanceCommand(String printer, int commandId, int value, String param) {
        // Starts at -4, so any command id outside 1 to 12, for example 13, falls through the
        // default case and reports a bad argument.
        int ret = -4;

        switch (commandId) {
            case MAINTAIN_CMD_ID_RECOVER_FACTORY: {
                // Factory reset tests the looked-up printer for null instead of calling
                // isInvalidPrinter, and reports -3 when no printer has that name.
                CMtPrinter mtPrinter = MtPrinterFactory.getInstance().getPrinterByName(printer);
                ret = -3;
                if (mtPrinter != null) {
                    ret = mtPrinter.recoverFactoryParam();
                }
                break;
            }
            case MAINTAIN_CMD_ID_GET_LOG_LEVEL:
                // Both log-level commands take the object name from param rather than printer;
                // this one returns the level itself rather than a status code, and value is
                // ignored.
                ret = getLogLevel(param);
                break;

            case MAINTAIN_CMD_ID_SET_LOG_LEVEL:
                ret = setLogLevel(param, value);
                break;

            case MAINTAIN_CMD_ID_SET_ROLL_BACK_OFFSET:
                ret = setRollBackOffset(printer, value);
                break;

            case MAINTAIN_CMD_ID_SET_ROLL_BACK_ENABLE:
                ret = setRollBackEnable(printer, value);
                break;

            case MAINTAIN_CMD_ID_SET_TAKE_UP_DETECTION:
                ret = setTakeUpDetection(printer, value);
                break;

            case MAINTAIN_CMD_ID_SET_STRIP_MOTOR_DIRECTION:
                ret = setStripMotorDirection(printer, value);
                break;

            case MAINTAIN_CMD_ID_SET_BLACK_DIRECTION:
                // Any result other than -3 still updates the shared paper type; for example value
                // 1 on a known printer stores 1 whatever setBlackStripDetection returned.
                ret = setDetectBlackLabel(printer, value);
                if (-3 != ret) {// an unknown printer leaves the paper type as it is
                    MtPrintService.mPaperTypeValue = value;
                }
                break;

            case MAINTAIN_CMD_ID_SET_CUT_PAPER_MODE:
                ret = setCutPaperMode(printer, value);
                break;

            case MAINTAIN_CMD_ID_SET_CUT_PAPER_PERCENT:
                ret = setCutPaperPercent(printer, value);
                break;

            case MAINTAIN_CMD_ID_UPGRADE_FIRMWARE_PRINTER:
                ret = upgradePrinterFirmware(printer);
                break;

            case MAINTAIN_CMD_ID_UPGRADE_FIRMWARE_MCU:
                ret = upgradeMcuFirmware(printer);
                break;

            default:
                break;
        }

        return ret;
    }
}
