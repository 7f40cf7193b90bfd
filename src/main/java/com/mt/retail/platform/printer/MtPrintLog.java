/*
 * Logging tree built with the fixed name PrintLog, which MtPrintService.initGlobalLog installs
 * through MtLog.init.
 */
package com.mt.retail.platform.printer;

import com.mt.retail.mtutil.MtLogFileTree;

public class MtPrintLog extends MtLogFileTree {

    private static final String LOG_FILE_NAME = "PrintLog";

    public MtPrintLog() {
        super(LOG_FILE_NAME);
    }

}
