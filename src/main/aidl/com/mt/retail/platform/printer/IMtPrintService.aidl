package com.mt.retail.platform.printer;

import android.graphics.Bitmap;
import com.mt.retail.platform.printer.IMtPrintServiceListener;
import com.mt.retail.platform.printer.MtByteArray;
import com.mt.retail.platform.printer.MtPrintResult;

/**
 * The printer service that client apps bind (MtPrintService.onBind): print clients get
 * MtPrintBinderV1_1, maintenance clients MtMaintainPrinterBinder.
 */
interface IMtPrintService {
    boolean calibrateOutOfPaper(String printerType, out MtPrintResult result);
    void beginPrint(String printType);
    boolean calibrateOutOfPaperAsync(String printerType, out MtPrintResult result);
    boolean cutPaper(String printerType, int times, out MtPrintResult result);
    boolean feedPaper(String printerType, int distance, out MtPrintResult result);
    boolean feedPaperAsync(String printerType, int distance, out MtPrintResult result);
    int getContrast(String printerType);
    int getCutPaperTimes(String printerType);
    List<String> getPrinterList();
    boolean getPrinterStatus(String printerType, out MtPrintResult result);
    boolean getPrinterSerialNo(String printerType, out MtPrintResult result);
    boolean getPrinterVersion(String printerType, out MtPrintResult result);
    int getSpeed(String printerType);
    boolean printBarCode(String printerType, String str, int type, int widthPercent, int height, byte align,
            int textPosition, int isBitmap, out MtPrintResult result);
    boolean printBlankLine(String printerType, int num, out MtPrintResult result);
    boolean printBitmap(String printerType, in Bitmap bitmap, byte align, int offset, out MtPrintResult result);
    boolean printColumnsText(String printerType, in String[] content, in int[] width, in int[] align, out MtPrintResult result);
    boolean printQRCode(String printerType, String str, int width, byte align, int isBitmap, out MtPrintResult result);
    boolean printSeparationLine(String printerType, String str, out MtPrintResult result);
    boolean printText(String printerType, String str, out MtPrintResult result);
    boolean printTextWithFont(String printerType, String str, int size, out MtPrintResult result);
    boolean printTextWithFontAndAlignment(String printerType, String str, int size, byte align, out MtPrintResult result);
    boolean printTextWithParams(String printerType, String str, int size, byte align, int width, out MtPrintResult result);
    boolean printTestPaper(String printerType, out MtPrintResult result);
    boolean setDefaultAlignment(String printerType, byte align, out MtPrintResult result);
    boolean setDefaultTextLineWidth(String printerType, int widthRatioPercent, out MtPrintResult result);
    boolean setDefaultFontSize(String printerType, int size, out MtPrintResult result);
    boolean setLeftMargin(String printerType, int marginPixel, out MtPrintResult result);
    boolean setPaperWidth(String printerType, int width, out MtPrintResult result);
    boolean setPrintContrast(String printerType, int contrast, out MtPrintResult result);
    boolean setPrintSpeed(String printerType, int speed, out MtPrintResult result);
    boolean setPrintMode(String printerType, byte mode, out MtPrintResult result);
    boolean setRightMargin(String printerType, int marginPixel, out MtPrintResult result);
    boolean setCommand(String printerType, int cmdID, int intParam, String strParam, out MtPrintResult result);
    boolean setExtCommand(String printerType, int commandID, int subID, String textParam,
            in MtByteArray byteArrayParam, out MtPrintResult result);
    boolean getMaintenanceData(String strPrinterType, int retStatusFlag, int consumableParts,
            String strConsumableOptionalParam, out MtPrintResult result);
    void registerCallback(IMtPrintServiceListener callback);
    void unregisterCallback(IMtPrintServiceListener callback);
    int read(String printerType, int length, out MtPrintResult data);
    int write(String printerType, String bytes);
    int setMaintenanceCommand(String printerType, int cmdId, int intParam, String strParam);
    int getLogLevel(String module);
    int setLogLevel(String module, int level);
}
