/*
 * Tracks the printers that appear and disappear through InterfaceManager and exposes them by name.
 * The single instance registers itself in init as both the interface-info callback and the device
 * listener. Each added interface becomes a CMtPrinter of the matching kind, configured from
 * per-printer preferences, stored in a static name-keyed map and announced to the
 * IPrinterStatusListener. Each removed interface is looked up and dropped. Name lookups can map
 * the auto name onto the current mode and switch a label printer between label and receipt mode,
 * recording that choice in static state.
 */
package com.mt.retail.platform.printer;

import android.content.Context;
import android.graphics.Typeface;

import com.mt.retail.mtutil.FileUtils;
import com.mt.retail.mtutil.MtAssetsUtil;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.platform.interfacemodule.IInterfaceChangedListener;
import com.mt.retail.platform.interfacemodule.IInterfaceInfoCallback;
import com.mt.retail.platform.interfacemodule.IMtInterface;
import com.mt.retail.platform.interfacemodule.InterfaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MtPrinterFactory implements IInterfaceInfoCallback, IInterfaceChangedListener {
    // A map table maintains all printer instances.
    private static final Map<String, CMtPrinter> mPrinterList
        = new ConcurrentHashMap<String, CMtPrinter>();
    /**
     * Cached list of names shown to clients; rebuilt by getPrinterNameList after every add or
     * remove and returned as-is by getPrinterList.
     */
    private ArrayList<String> mPrinterNameList = null;
    private IPrinterStatusListener mIPrinterStatusListener;
    /**
     * Set when an FBC label printer is unplugged, so that its next add closes and reopens the
     * interface with automatic authuid setting.
     */
    private boolean mRemoveFbcLabelPrinterFlag = false;
    private Context mContext;

    /**
     * Name the auto name resolves to; empty until getRealNameOfAutoPrinter defaults it to the
     * ticket name, then updated by getPrinterByName whenever it switches a printer's mode.
     */
    private static String mCurrentPrinterName = "";

    /**
     * Event codes passed to onPlugEvent for removal and addition.
     */
    public static final int HOT_PLUG_EVENT_UNPLUG = 0;
    public static final int HOT_PLUG_EVENT_PLUG = 1;
    private static final String MONO_FONT_PATH = "/system/fonts/wqy-ZenHeiMono.ttf";
    private static final String MONO_FONT_FILE_NAME = "wqy-ZenHeiMono.ttf";

    /**
     * Defaults used when a printer has no stored preference; label and ticket configurations use
     * different margin defaults.
     */
    private static final int PRINT_SPEED_DEFAULT = 125;
    private static final int PRINT_CONTRAST_DEFAULT = 4;
    private static final int PRINT_LEFT_MARGIN_DEFAULT = 8;
    private static final int PRINT_RIGHT_MARGIN_DEFAULT = 8;
    private static final int PRINT_LABEL_LEFT_MARGIN_DEFAULT = 0;
    private static final int PRINT_LABEL_RIGHT_MARGIN_DEFAULT = 0;
    private static final int PRINT_CUT_PAPER_PERCENT_MODE_DEFAULT = 0;
    private static final int PRINT_CUT_PAPER_PERCENT_DEFAULT = 70;
    private static final int PRINT_ROTATE_LABEL_IMAGE_DEFAULT = 1;
    private static final int PRINT_DETECT_BLACK_DEFAULT = 0;
    private static final int PRINT_ROLL_BACK_DEFAULT = 0;
    private static final int PRINT_TAKE_UP_PAPER_DETECTION_DEFAULT = 0;
    private static final int PRINT_TAKE_UP_MOTOR_DEFAULT = 0;
    private static final int PRINT_OFFSET_DEFAULT = 16;

    private static MtPrinterFactory mFactoryInstance;

    private MtPrinterFactory() {

    }

    /**
     * Double-checked locking so that only the first caller creates the instance.
     */
    public static MtPrinterFactory getInstance() {
        if (mFactoryInstance == null) {
            synchronized (MtPrinterFactory.class) {
                if (mFactoryInstance == null) {
                    mFactoryInstance = new MtPrinterFactory();
                }
            }
        }

        return mFactoryInstance;
    }

    public void init(Context context, IPrinterStatusListener handler){
        // The context and listener are stored before InterfaceManager.init because addPrinter
        // reads both when the device callbacks run.
        mContext = context;
        // Make sure that no one has touched the list of printers.
        mPrinterList.clear();
        mIPrinterStatusListener = handler;
        MtLog.i(" MtPrinterFactory Init Begin.");
        // This object is passed twice, once as the info callback that classifies USB devices and
        // once as the listener for add and delete events.
        InterfaceManager.getInstance().init(context, this, this);

        MtLog.i(" MtPrinterFactory Init End.");
    }

    public void shutdown(Context context) {
        // Printers are shut down before the interface manager, while their interfaces are still
        // available.
        for (CMtPrinter printer : mPrinterList.values()) {
            printer.shutdown();
        }
        InterfaceManager.shutdown(context);
        // The name list is emptied rather than set to null, so getPrinterList returns an empty
        // list until the next add or remove rebuilds it.
        mIPrinterStatusListener = null;
        mPrinterList.clear();
        if(mPrinterNameList != null){
            mPrinterNameList.clear();
        }

        mContext = null;
    }

    /// IInterfaceInfoCallback Implementation.
    @Override
    public boolean isMtUsbInterface(final int vendorId, final int productId) {
        // Classification of interfaces is delegated to MtPrinterList so the interface layer needs
        // no printer knowledge.
        return MtPrinterList.isMtUsbInterface(vendorId, productId);
    }

    @Override
    public String getInterfaceDescription(final int portType) {
        return MtPrinterList.getInterfaceDescription(portType);
    }

    @Override
    public int getUsbPortType(final int vendorId, final int productId) {
        return MtPrinterList.getUsbPortType(vendorId, productId);
    }

    /// IInterfaceChangedListener Implementation.
    @Override
    public void onAddNewDevice(IMtInterface newInterface) {
        addPrinter(newInterface);
    }

    @Override
    public void onDeleteDevice(IMtInterface mtInterface) {
        removePrinter(mtInterface);
    }

    /**
     * Finds the printer by reference identity of its interface, not by name, so the key the
     * printer chose when added does not need to be known here.
     */
    private void removePrinter(IMtInterface interfacePort) {
        if (MtPrinterList.isFBCLabelPrinterPort(interfacePort.getInterfaceType())) {
            // Recorded before the search so that the flag is set even if no registered printer
            // owns this interface.
            mRemoveFbcLabelPrinterFlag = true;
        }
        // Reverse search in Printer List.
        for (Map.Entry<String, CMtPrinter> entry : mPrinterList.entrySet()) {
            if (entry.getValue().getMtInterface() == interfacePort){
                MtLog.i("Remove Printer!: %s", entry.getKey());
                // The unplug event is sent while the entry still exists, and the list-changed
                // event only after removal, so the rebuilt list no longer holds this printer.
                mIPrinterStatusListener.onPlugEvent(entry.getKey(),HOT_PLUG_EVENT_UNPLUG );
                mPrinterList.remove(entry.getKey());
                mIPrinterStatusListener.onPrinterListChanged(getPrinterNameList());
            }
        }

        MtLog.i("Printer List: %s", getPrinterList().toString());
    }

    /**
     * All three branches follow the same order: build the printer, register it, load its
     * configuration, call doInit, then send the plug event and the new name list. Interface types
     * that match none of the branches are ignored.
     */
    private void addPrinter(IMtInterface interfacePort) {
        String printerName;
        try {
            MtLog.d("addPrinter interfaceType: %d", interfacePort.getInterfaceType());
            // Font choice falls back in order: the system font file, then the same file name in
            // app assets, then Typeface.MONOSPACE.
            Typeface typeface = Typeface.MONOSPACE;
            if (FileUtils.isFileExists(MONO_FONT_PATH)) {
                typeface = Typeface.createFromFile(MONO_FONT_PATH);
            } else if (MtAssetsUtil.isFileExists(mContext, MONO_FONT_FILE_NAME)) {
                typeface = MtAssetsUtil.getTypeface(mContext, MONO_FONT_FILE_NAME);
                MtLog.w("Found Mono font in assets");
            } else {
                MtLog.w("Not found Mono font");
            }

            int interfaceType = interfacePort.getInterfaceType();
            // The print head width comes from the interface type, so each printer is sized by the
            // port it arrived on.
            if (MtPrinterList.isApsPrinterPort(interfaceType)) {
                CMtPrinter printer = new ApsPrinter(
                        interfacePort,
                        MtPrinterList.getPrintHeadWidth(interfaceType),
                        typeface,
                        mIPrinterStatusListener
                );

                printerName = printer.getPrinterName();

                mPrinterList.put(printerName, printer);

                // getPrinterList returns the cached list from the last rebuild, so this log shows
                // the names before this printer is added; the rebuild happens in the
                // onPrinterListChanged call below.
                MtLog.w("Add APS Printer, Printer List: " + getPrinterList().toString());
               /// Init printer configurations from system preferences.
                PrinterConfiguration newConfig = readTicketConfigFromFile(mContext, printerName);

                printer.doInit(newConfig);

	            mIPrinterStatusListener.onPlugEvent(printerName, HOT_PLUG_EVENT_PLUG);

                mIPrinterStatusListener.onPrinterListChanged(getPrinterNameList());

            } else if (MtPrinterList.isFWPLabelPrinterPort(interfaceType)) {
                CMtPrinter printer = new MtPrinterLabel_FWP(
                        interfacePort,
                        MtPrinterList.getPrintHeadWidth(interfaceType),
                        1,
                        typeface,
                        mIPrinterStatusListener
                );

                printerName = printer.getPrinterName();

                mPrinterList.put(printerName, printer);

                MtLog.w("Add FWP Label Printer, Printer List: %s", getPrinterList().toString());
                /// Init printer configurations from system preferences.
                PrinterConfiguration newConfig = readLabelConfigFromFile(mContext, printerName);
                printer.doInit(newConfig);

	            mIPrinterStatusListener.onPlugEvent(printerName, HOT_PLUG_EVENT_PLUG);

                mIPrinterStatusListener.onPrinterListChanged(getPrinterNameList());
            } else if (MtPrinterList.isFBCLabelPrinterPort(interfaceType)) {
                // After an FBC label printer was removed, close and reopen its interface
                // with automatic authuid setting before adding it again.
                if (mRemoveFbcLabelPrinterFlag) {
                    mRemoveFbcLabelPrinterFlag = false;
                    interfacePort.close();
                    BootReceiver.authuidAutoSetting(true);
                    interfacePort.open();
                }
                CMtPrinter printer = new MtPrinterLabel_FBC(
                        interfacePort,
                        MtPrinterList.getPrintHeadWidth(interfaceType),
                        0,
                        typeface,
                        mIPrinterStatusListener);

                printerName = printer.getPrinterName();

                mPrinterList.put(printerName, printer);

                // Logs the map keys directly, unlike the other branches, so the new printer is
                // already shown.
                MtLog.w("Add FBC Printer, Real Printer List: %s", mPrinterList.keySet().toString());

                /// Init printer configurations from system preferences.
                PrinterConfiguration newConfig = readLabelConfigFromFile(mContext, printerName);
                printer.doInit(newConfig);
                mIPrinterStatusListener.onPlugEvent(printerName, HOT_PLUG_EVENT_PLUG);
                mIPrinterStatusListener.onPrinterListChanged(getPrinterNameList());
            }
        } catch (Exception ex) {
            // Any exception is printed and swallowed so the interface layer's callback never sees
            // it; steps after the failure point, such as the plug event, are then skipped.
            ex.printStackTrace();
        }
    }

    /**
     * Each setting is read from preferences stored under the printer's name, with a default when
     * absent. Flags are stored as ints and any nonzero value means enabled. If a read throws, the
     * settings set before it keep their stored values and the rest keep PrinterConfiguration's own
     * values; for example, a stored scale of "abc" fails in Float.parseFloat, so black detection
     * and every later setting are left unset.
     */
    public static PrinterConfiguration readLabelConfigFromFile(Context context, String strPrinterName) {
        PrinterConfiguration newConfig = new PrinterConfiguration();
        try {
            newConfig.setSpeed(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_SPEED,
                            PRINT_SPEED_DEFAULT
                    )
            );

            newConfig.setContrast(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_CONTRAST,
                            PRINT_CONTRAST_DEFAULT
                    )
            );

            newConfig.setLeftMargin(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN,
                            PRINT_LABEL_LEFT_MARGIN_DEFAULT
                    )
            );

            newConfig.setRightMargin(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN,
                            PRINT_LABEL_RIGHT_MARGIN_DEFAULT
                    )
            );

            // Label configurations default to a paper width of 56, against 448 for tickets.
            newConfig.setPaperWidth(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_PAPER_WIDTH,
                            56
                    )
            );

            newConfig.setAlignment(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_TEXT_ALIGNMENT,
                            0
                    )
            );

            newConfig.setFontSize(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_TEXT_FONT_SIZE,
                            40
                    )
            );

            // Scale is stored as a string and parsed to float, so "1" gives a scale of 1.0.
            newConfig.setScaleX(Float.parseFloat(
                            MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_TEXT_SCALE_X,
                            "1"))
            );

            newConfig.setEnableBlackDetection(
                            MtPreferencesUtil.getConfiguration(
                                    context,
                                    strPrinterName,
                                    MtPreferencesUtil.KEY_PRINT_BLACK_DETECTION,
                                    PRINT_DETECT_BLACK_DEFAULT
                            ) != 0
            );

            newConfig.setEnableRollBack(
                            MtPreferencesUtil.getConfiguration(
                                    context,
                                    strPrinterName,
                                    MtPreferencesUtil.KEY_PRINT_ROLL_BACK,
                                    PRINT_ROLL_BACK_DEFAULT
                            ) != 0
            );

            newConfig.setPrintOffset(
                    MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET,
                            PRINT_OFFSET_DEFAULT
                    )
            );

            newConfig.setEnableTakeUpDetection(
                            MtPreferencesUtil.getConfiguration(
                                    context,
                                    strPrinterName,
                                    MtPreferencesUtil.KEY_PRINT_TAKE_UP_DETECTION,
                                    PRINT_TAKE_UP_PAPER_DETECTION_DEFAULT
                            ) != 0
            );

            newConfig.setTakeUpMotorDirection(
                    MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_TAKE_UP_MOTOR_DIRECTION,
                            PRINT_TAKE_UP_MOTOR_DEFAULT
                    )
            );

            // Unlike the other label flags, rotation is passed on as the stored int rather than
            // turned into a boolean.
            newConfig.setRotateBitmap(
                    MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_ROTATE_LABEL_IMAGE,
                            PRINT_ROTATE_LABEL_IMAGE_DEFAULT
                    )
            );

            MtLog.d("Read %s conf from file, Black:%b, RollBack:%b, Offset:%d, TakeUp:%b, MotorDir:%d",
                    strPrinterName,
                    newConfig.isEnableBlackDetection(),
                    newConfig.isEnableRollBack(),
                    newConfig.getPrintOffset(),
                    newConfig.isEnableTakeUpDetection(),
                    newConfig.getTakeUpMotorDirection()
            );

            MtLog.d(" Speed:%d, contrast:%d, left:%d, right:%d, rotate:%d",
                    newConfig.getSpeed(),
                    newConfig.getContrast(),
                    newConfig.getLeftMargin(),
                    newConfig.getRightMargin(),
                    newConfig.getRotateBitmap()
            );

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newConfig;
    }


    /**
     * Same pattern as readLabelConfigFromFile but with ticket defaults, adding cut-paper settings
     * and skipping the label-only detection, offset, take-up and rotation keys.
     */
    public static PrinterConfiguration readTicketConfigFromFile(Context context, String strPrinterName) {
        PrinterConfiguration newConfig = new PrinterConfiguration();
        try {
            newConfig.setSpeed(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_SPEED,
                            PRINT_SPEED_DEFAULT
                    )
            );

            newConfig.setContrast(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_CONTRAST,
                            PRINT_CONTRAST_DEFAULT
                    )
            );

            newConfig.setLeftMargin(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN,
                            PRINT_LEFT_MARGIN_DEFAULT
                    )
            );

            newConfig.setRightMargin(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN,
                            PRINT_RIGHT_MARGIN_DEFAULT
                    )
            );

            newConfig.setPaperWidth(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_PAPER_WIDTH,
                            448
                    )
            );

            newConfig.setAlignment(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_TEXT_ALIGNMENT,
                            0
                    )
            );

            newConfig.setFontSize(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_TEXT_FONT_SIZE,
                            40
                    )
            );

            newConfig.setScaleX(Float.parseFloat(
                            MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_TEXT_SCALE_X,
                            "1"))
            );

            newConfig.setCutPaperMode(MtPreferencesUtil.getConfiguration(
                            context,
                            strPrinterName,
                            MtPreferencesUtil.KEY_PRINT_CUT_PAPER_MODE,
                            PRINT_CUT_PAPER_PERCENT_MODE_DEFAULT
                    )
            );

            // Cut percent defaults to 70, read next to the cut mode, which defaults to 0.
            newConfig.setCutPaperPercent(MtPreferencesUtil.getConfiguration(
                    context,
                    strPrinterName,
                    MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT,
                    PRINT_CUT_PAPER_PERCENT_DEFAULT
                )
            );

            MtLog.d("addPrinter ok, init Config speed: %d, contrast: %d, left Margin: %d, rightMargin:%d, paperWidth:%d, align:%d, fontSize:%d， scale:%f",
                    newConfig.getSpeed(),
                    newConfig.getContrast(),
                    newConfig.getLeftMargin(),
                    newConfig.getRightMargin(),
                    newConfig.getPaperWidth(),
                    newConfig.getAlignment(),
                    newConfig.getFontSize(),
                    newConfig.getScaleX()
            );

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newConfig;
    }

	/**
	 * Builds the client-facing list in a fixed order: ticket, then linerless, then the label
	 * entry. The label printer is listed as the auto name when no ticket printer is present and
	 * under its own name otherwise. For example, with only a label printer the list is [auto];
	 * with ticket and label printers it is [ticket, label]; with linerless and label printers it
	 * is [linerless, auto].
	 */
	private List<String> getPrinterNameList(){
        // A new list is assigned on each call, so a list handed to a listener earlier is not
        // changed by later rebuilds.
        mPrinterNameList = new ArrayList<>();


        boolean isAdd = false;

        if (getPhyPrinterByName(MtPrinterList.MT_PRINTER_DESCRIPTION_TICKET_2INCH) != null) {
            mPrinterNameList.add(MtPrinterList.MT_PRINTER_DESCRIPTION_TICKET_2INCH);
            isAdd = true;
        }

        if (getPhyPrinterByName(MtPrinterList.MT_PRINTER_DESCRIPTION_LINERLESS_56MM) != null) {
            mPrinterNameList.add(MtPrinterList.MT_PRINTER_DESCRIPTION_LINERLESS_56MM);
        }

        if (getPhyPrinterByName(MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH) != null) {
            if (!isAdd) {
                mPrinterNameList.add(MtPrinterList.MT_PRINTER_DESCRIPTION_AUTO_2INCH);
            } else {
	            mPrinterNameList.add(MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH);
            }
        }

        return  mPrinterNameList;
    }

    public List<String> getPrinterList() {
	    // Builds the list only on the first call; after that the copy rebuilt by add and remove
	    // events is returned.
	    if (mPrinterNameList != null) {
            return mPrinterNameList;
        }
        getPrinterNameList();
        return  mPrinterNameList;
    }

    /**
     * Get a printer instance via its name.
     *
     * @param printerName Proposed printer name
     * @return An object of CMtPrinter class, or a null pointer.
     * @see CMtPrinter
     */
    public CMtPrinter getPrinterByName(String printerName) {
        // Rename original printer name if it is auto_2inch.
        if (printerName.equals(MtPrinterList.MT_PRINTER_DESCRIPTION_AUTO_2INCH)) {
            // The auto name resolves to whichever mode was last selected, or to the ticket name if
            // none has been selected yet.
            printerName = getRealNameOfAutoPrinter(printerName);
        }

        for (Map.Entry<String, CMtPrinter> entry : mPrinterList.entrySet()) {
            if (entry.getKey().equals(printerName)) {
                CMtPrinter printer = entry.getValue();
                // An exact match whose name contains "label" is forced into label mode and
                // recorded as current, so later auto lookups resolve to the label name.
                if (printerName.contains("label")) {
                    printer.setPrintMode(CMtPrinter.PRINTER_MODE_LABEL);
                    mCurrentPrinterName = MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH;
                }
                return printer;
            }
        }

        CMtPrinter printer = null;
        for (Map.Entry<String, CMtPrinter> entry : mPrinterList.entrySet()) {
            // Fallback for a ticket name with no exact match: every label printer found is set to
            // receipt mode, the last one in iteration order is returned, and the ticket name
            // becomes current.
            if (printerName.contains("ticket") && entry.getKey().contains("label")) {
                printer = entry.getValue();
                printer.setPrintMode(CMtPrinter.PRINTER_MODE_RECEIPT);
                mCurrentPrinterName = MtPrinterList.MT_PRINTER_DESCRIPTION_TICKET_2INCH;
            }
        }
        if (printer != null) {
            return printer;
        } else {
            // There is no matched printer with this name.
            return null;
        }
    }

    /**
     * Plain lookup by registered name, with no auto mapping and no mode change; returns null when
     * no printer has that name.
     */
    public CMtPrinter getPhyPrinterByName(String phyPrinterName) {
        for (Map.Entry<String, CMtPrinter> entry : mPrinterList.entrySet()) {
            if (entry.getKey().equals(phyPrinterName)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Same font choice as addPrinter but without the asset fallback, so it returns either the
     * system font file or Typeface.MONOSPACE.
     */
    public static Typeface getFontType() {
        Typeface typeface = Typeface.MONOSPACE;
        if (FileUtils.isFileExists(MONO_FONT_PATH)) {
            typeface = Typeface.createFromFile(MONO_FONT_PATH);
        } else {
            MtLog.w("Not found Mono font");
        }

        return typeface;
    }

    /**
     * Any call fills an empty current name with the ticket name, even for non-auto names; only the
     * auto name is mapped, and every other name is returned unchanged.
     */
    public static String getRealNameOfAutoPrinter(String printerName){
        if (mCurrentPrinterName == null || "".equals(mCurrentPrinterName)) {
            mCurrentPrinterName = MtPrinterList.MT_PRINTER_DESCRIPTION_TICKET_2INCH;
        }

        if (MtPrinterList.MT_PRINTER_DESCRIPTION_AUTO_2INCH.equals(printerName)) {
            return mCurrentPrinterName;
        }

        return printerName;
    }

    /**
     * Goes through getPrinterByName, so checking a name can also switch a printer's mode and
     * change the current name that the auto name resolves to.
     */
    public boolean isValidPrinter(String printerName){
        /// Check if the printer is valid.
        CMtPrinter printer = getPrinterByName(printerName);

        return (printer != null);
    }
}
