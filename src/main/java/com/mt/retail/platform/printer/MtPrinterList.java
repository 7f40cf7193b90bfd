/*
 * Static lookup table of known USB printers, keyed by vendor and product id or by interface type,
 * with helpers that classify a port type. Each lookup scans mPrinterInfoTable in order and returns
 * the first match. Unknown entries fall back to "Unknown_usb_dev", width 0 or type 0.
 */
package com.mt.retail.platform.printer;

import com.mt.retail.platform.interfacemodule.MtInterfaceDescription;

public class MtPrinterList {
    public static final int PRINT_HEAD_WIDTH_448 = 448;
    public static final int PRINT_HEAD_WIDTH_640 = 640;

    public static final String MT_UNKNOWN_USB_DEVICE = "Unknown_usb_dev";
    public static final String MT_PRINTER_DESCRIPTION_TICKET_2INCH = "ticket_2inch";
    public static final String MT_PRINTER_DESCRIPTION_LABEL_2INCH = "label_2inch";
    public static final String MT_PRINTER_DESCRIPTION_AUTO_2INCH = "auto_2inch";
    public static final String MT_PRINTER_DESCRIPTION_LINERLESS_56MM = "linerless_2inch";
    public static final String MT_PRINTER_DESCRIPTION_LINERLESS_80MM = "linerless_3inch";

    private static final int APS_USB_VID = 0x1AD4;
    private static final int APS_PRINTER_PID_2002 = 0x2002;
    private static final int APS_PRINTER_PID_2010 = 0x2010;
    private static final int APS_PRINTER_PID_2020 = 0x2020;

    private static final int MT_PRINTER_PID_LABEL_FBC = 0x3500;
    private static final int MT_PRINTER_PID_LABEL_FWP = 0x300C;

    private static final int MT_INTERFACE_TYPE_USB_PRINTER_APS_LINER_LESS_56MM = 0x2141;
    private static final int MT_INTERFACE_TYPE_USB_PRINTER_APS_LINER_LESS_80MM = 0x2142;
    private static final int MT_INTERFACE_TYPE_USB_PRINTER_APS_TICKET = 0x2121;
    private static final int MT_INTERFACE_TYPE_USB_PRINTER_MT_LABEL = 0x2111;
    private static final int MT_INTERFACE_TYPE_USB_PRINTER_MT_LABEL_FBC = 0x2112;
    private static final int MT_USB_VID = 0xEC8;

    private static final int MT_INTERFACE_PHY_TYPE_USB = 1 << 8;
    private static final int MT_INTERFACE_PHY_TYPE_SERIAL = 1 << 9;
    private static final int MT_INTERFACE_PHY_TYPE_SPI = 1 << 10;
    private static final int MT_USB_PRINTER = 0x2100;

    private static final int MT_PRINTER_TYPE_TICKET = 0x20;
    private static final int MT_PRINTER_TYPE_LABEL = 0x10;
    private static final int MT_PRINTER_TYPE_LINER_LESS = 0x40;

    /**
     * Both label rows share the description "label_2inch", so getInterfaceDescription cannot tell
     * them apart; isFWPLabelPrinterPort and isFBCLabelPrinterPort can.
     */
    private static final MtInterfaceDescription[] mPrinterInfoTable = {
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_PRINTER_APS_TICKET, MT_PRINTER_DESCRIPTION_TICKET_2INCH,
                    APS_USB_VID, APS_PRINTER_PID_2002, PRINT_HEAD_WIDTH_448),
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_PRINTER_APS_LINER_LESS_56MM, MT_PRINTER_DESCRIPTION_LINERLESS_56MM,
                    APS_USB_VID, APS_PRINTER_PID_2010, PRINT_HEAD_WIDTH_448),
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_PRINTER_APS_LINER_LESS_80MM, MT_PRINTER_DESCRIPTION_LINERLESS_80MM,
                    APS_USB_VID, APS_PRINTER_PID_2020, PRINT_HEAD_WIDTH_640),
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_PRINTER_MT_LABEL, MT_PRINTER_DESCRIPTION_LABEL_2INCH,
                    MT_USB_VID, MT_PRINTER_PID_LABEL_FWP, PRINT_HEAD_WIDTH_448),
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_PRINTER_MT_LABEL_FBC, MT_PRINTER_DESCRIPTION_LABEL_2INCH,
                    MT_USB_VID, MT_PRINTER_PID_LABEL_FBC, PRINT_HEAD_WIDTH_448),
    };

    /**
     * True when any row matches the vid/pid pair, for example vendor 0xEC8 with product 0x300C.
     */
    public static boolean isMtUsbInterface(int vid, int pid) {
        for (MtInterfaceDescription interfaceDescription : mPrinterInfoTable) {
            if (interfaceDescription.isThisUsbInterface(vid, pid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the description of the first row with this interface type, or "Unknown_usb_dev" when
     * none matches.
     */
    static String getInterfaceDescription(int interfaceType) {
        for (MtInterfaceDescription interfaceDescription : mPrinterInfoTable) {
            if (interfaceDescription.isInterfaceType(interfaceType)) {
                return interfaceDescription.getDescription();
            }
        }

        return MT_UNKNOWN_USB_DEVICE;
    }

    /**
     * A return of 0 means the type is not in the table, so callers must not divide by it.
     */
    public static int getPrintHeadWidth(int interfaceType) {
        for (MtInterfaceDescription interfaceDescription : mPrinterInfoTable) {
            if (interfaceDescription.isInterfaceType(interfaceType)) {
                return interfaceDescription.getPrintHeadWidth();
            }
        }

        return 0;
    }

    /**
     * Translates a USB vid/pid into the interface type that the other lookups take; 0 means no
     * match.
     */
    static int getUsbPortType(int vid, int pid) {
        for (MtInterfaceDescription interfaceDescription : mPrinterInfoTable) {
            if (interfaceDescription.isThisUsbInterface(vid, pid)) {
                return interfaceDescription.getInterfaceType();
            }
        }

        return 0;
    }

    /**
     * Only the three rows with the APS vendor id count here; both label types return false.
     */
    public static boolean isApsPrinterPort(int portType) {
        return (portType == MT_INTERFACE_TYPE_USB_PRINTER_APS_TICKET
                || portType == MT_INTERFACE_TYPE_USB_PRINTER_APS_LINER_LESS_56MM
                || portType == MT_INTERFACE_TYPE_USB_PRINTER_APS_LINER_LESS_80MM);
    }

    public static boolean isFBCLabelPrinterPort(int interfaceType) {
        return (interfaceType == MT_INTERFACE_TYPE_USB_PRINTER_MT_LABEL_FBC);
    }

    public static boolean isFWPLabelPrinterPort(int interfaceType) {
        return (interfaceType == MT_INTERFACE_TYPE_USB_PRINTER_MT_LABEL);
    }

}
