/*
 * Holds one fixed record describing an interface kind: its type code, a text description, the USB
 * vendor and product IDs, and two optional integers. The shorter constructors chain to the
 * six-argument one and fill each omitted optional value with -1. Callers match a record by type
 * code or by an exact VID/PID pair.
 */
package com.mt.retail.platform.interfacemodule;

/**
 * It contains interface's description.
 * <p>
 */

public class MtInterfaceDescription {
    /**
     * Bit flags: InterfaceManagerUsb tests a port type with a bitwise AND, so type 0x1005 & 0x1000
     * is nonzero and counts as a load cell.
     */
    public static final int MT_DEVICE_TYPE_LOAD_CELL = 0x1000;
    public static final int MT_DEVICE_TYPE_PRINTER = 0x2000;

    private int mInterfaceType;
    private String mDescription;
    private int mUsbVid;
    private int mUsbPid;

    private int mPrintHeadWidth;    //only for printer
    private int mOther_1;


    public MtInterfaceDescription(int interfaceType, String description, int usbVid, int usbPid) {
        // -1 marks the print head width and the other value as not given.
        this(interfaceType, description, usbVid, usbPid,  -1, -1);
    }

    public MtInterfaceDescription(int interfaceType, String description, int usbVid, int usbPid, int printHeadWidth) {
        this(interfaceType, description, usbVid, usbPid, printHeadWidth, -1);
    }

    public MtInterfaceDescription(int interfaceType, String description, int usbVid, int usbPid, int printHeadWidth, int other_1) {
        this.mInterfaceType = interfaceType;
        mDescription = description;
        mUsbVid = usbVid;
        mUsbPid = usbPid;
        mPrintHeadWidth = printHeadWidth;
        mOther_1 = other_1;
    }

    public int getInterfaceType() {
        return mInterfaceType;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getUsbVid() {
        return mUsbVid;
    }

    public int getUsbPid() {
        return mUsbPid;
    }

    public int getPrintHeadWidth() {
        return mPrintHeadWidth;
    }

    public int getOther() {
        return mOther_1;
    }

    public boolean isInterfaceType(int interfaceType) {
        return  (mInterfaceType == interfaceType);
    }

    /**
     * Both IDs must be equal, so the same VID with a different PID gives false.
     */
    public boolean isThisUsbInterface(int usbVid, int usbPid) {
        return ((mUsbVid == usbVid) && (mUsbPid == usbPid));
    }
}
