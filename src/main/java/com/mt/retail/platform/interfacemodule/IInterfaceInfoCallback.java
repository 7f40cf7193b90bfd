package com.mt.retail.platform.interfacemodule;

/**
 * The Client should implement this IInterfaceInfoCallback interface to get some interface information like description.
 * <p>
 *     These method is needed to be implemented carefully!!!
 * */
public interface IInterfaceInfoCallback {

    /**
     * Get the interface type for the record of the given usb description.
     * Since InterfaceModule doesn't contain any business information,
     * ideally the client will set their own return value.
     * @param vid, the VID of the usb device.
     * @param pid, the PID of the usb device.
     * @return the port type for the USB devices with the given vid and pid,
     * or return a value that is defined by the client.
     */
    int getUsbPortType(int vid, int pid);

    /**
     * Check the interface description for the record of defined include vid and pid
     * @param interfaceType the interface type.
     * @return the description.
     */
    String getInterfaceDescription(int interfaceType);

    /**
     * Check the defined vid & VID is Mt device
     * @param vid
     * @param pid
     * @return true: Mt devices, otherwise return false.
     */
    boolean isMtUsbInterface(int vid, int pid);
}
