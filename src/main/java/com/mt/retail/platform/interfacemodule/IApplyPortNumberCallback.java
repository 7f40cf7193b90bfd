package com.mt.retail.platform.interfacemodule;

/**
 * InterfaceModule calls this API to apply a new port number.
 * <p>
 */
public interface IApplyPortNumberCallback {
    /**
     * call this API to get a new port number.
     * @return the new port number
     */
    int getNewPortNo();
}
