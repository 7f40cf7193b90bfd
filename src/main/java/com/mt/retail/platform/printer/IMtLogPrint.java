package com.mt.retail.platform.printer;

/**
 * Reads and changes the log level for a named log tag.
 */
public interface IMtLogPrint {

    /**
     * 获取打印log标签的级别
     *
     * @param strTag 标签名称
     */
    int getLogLevel(String strTag);

    /**
     * 设置打印log标签的级别
     *
     * @param strTag              标签名称
     * @param iOutputLogLevelLock 要设置的级别
     */
    int setLogLevel(String strTag, int iOutputLogLevelLock);
}
