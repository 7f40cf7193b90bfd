package com.mt.retail.platform.interfacemodule;

/**
 * The callback function sets allows InterfaceManager's clients to receive the callback
 * message when has some ports changed: had new port or delete port.
 * Note: these APIs are called in different threads.
 */

public interface IInterfaceChangedListener {
    /**
     * The API is called by InterfaceManager when any one new port is coming or has been assign a role like printer, received.
     * @param newInterface, which include all new interface's description.
     */
    void onAddNewDevice(IMtInterface newInterface);

    /**
     * The API is called by InterfaceManager when the port has been deleted like uplug usb.
     * @param oldInterface, which include all old interface's description.
     */
    void onDeleteDevice(IMtInterface oldInterface);
}
