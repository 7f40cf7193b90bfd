package com.mt.retail.platform.printer;

/**
 * The events MtPrintService broadcasts to its registered clients.
 */
interface IMtPrintServiceListener {
    void onPlugEvent(String printerName, int event);
    void onPrinterListChanged(in List<String> printerList);
    void onPrintFinished(int retCode);
    void onCalibrationFinished(int retCode);
    void onFeedPaperFinished(int retCode);
}
