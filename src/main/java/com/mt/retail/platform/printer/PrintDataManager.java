/*
 * Holds print bytes gathered across calls in one growing array that is merged on each append and
 * reset to empty when emptied.
 */
package com.mt.retail.platform.printer;

import com.mt.retail.mtutil.MtBytesUtil;

public class PrintDataManager {
    private byte[] mDataCache = new byte[0];

    PrintDataManager() {}

    public int getCurDataLen() {
        return mDataCache.length;
    }

    /**
     * Returns the live array reference, not a copy.
     */
    byte[] getDataCache() {
        return mDataCache;
    }

    /**
     * Replaces the cache with the merged result and returns that array.
     */
    byte[] appendData2Cache(byte[] app) {
        mDataCache = MtBytesUtil.mergeByteArray(mDataCache, app);
        return mDataCache;
    }

    void emptyDataCache() {
        mDataCache = new byte[0];
    }
}
