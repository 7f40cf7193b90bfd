package com.mt.retail.platform.printer;

/**
 * One reply read from a printer: the byte count and the bytes.
 */
public class MtRspResult {
    private int mResult;
    private byte[] mData;

    public void setResult(int result) {
        mResult = result;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    /**
     * Null until setData is called.
     */
    public byte[] getData() {
        return mData;
    }
}
