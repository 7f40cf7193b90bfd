/*
 * Pairs an integer return code with an optional byte payload; the one-argument constructor leaves
 * the payload null.
 */
package com.mt.retail.mtutil;

public class MtReturnResult {
    private int mRetCode;
    private byte[] mBytes;

    public MtReturnResult(int retCode) {
        mRetCode = retCode;
    }

    public MtReturnResult(int retCode, byte[] bytes) {
        mRetCode = retCode;
        mBytes = bytes;
    }

    public int getRetCode() {
        return mRetCode;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
