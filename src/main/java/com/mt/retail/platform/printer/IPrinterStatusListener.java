package com.mt.retail.platform.printer;

import java.util.List;

/**
 * Receives the printers' plug, list and job events (MtPrintService passes them on to its clients).
 */
public interface IPrinterStatusListener {
    /**
     * ActivityPrintMain reads iEvent 0 as unplugged and any other value as plugged.
     */
    void onPlugEvent(String printerName, int iEvent);

    void onPrinterListChanged(List<String> strPrinterList);

    void onPrintFinished(int iRetCode);

    void onCalibrationFinished(int iRetCode);

    void onFeedPaperFinished(int iRetCode);
}
