/*
 * Serves remote print requests through an AIDL binder. Each request is logged, then the printer
 * name is checked against MtPrinterFactory, and the matching CMtPrinter is fetched from the
 * factory singleton. The call is forwarded to that printer, and its error code is copied into the
 * caller's MtPrintResult through setResult. Setting methods save the accepted value with
 * MtPreferencesUtil under the printer's own name, and only after the printer accepts it. Text
 * printing is a chain (printText, printTextWithFont, printTextWithFontAndAlignment,
 * printTextWithParams) in which each step fills in one printer default. setCommand dispatches
 * numbered commands, including label printer UID checks, which keep their state in two static
 * fields shared by every instance.
 */
package com.mt.retail.platform.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.android.jni.LabelPrinterAuth;
import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtPreferencesUtil;

import java.util.Arrays;
import java.util.List;

class MtPrintBinderV1_1 extends IMtPrintService.Stub implements IMtReturnCodeConstants {
	/**
	 * Android下的打印机类对应的IMtPrintService实现。
	 */
	
	protected Context m_context;
	/**
	 * Created once per binder and used only by setExtCommand, which hands it raw ESC/POS bytes
	 * together with the resolved printer.
	 */
	protected MtEscPos mEscPosAdapter;
	/**
	 * May be null; getLogLevel and setLogLevel check it before delegating and return fixed codes
	 * when it is absent.
	 */
	private IMtLogPrint mMtLogHandler;
    /**
     * Owned by the constructor's caller; registerCallback adds listeners and unregisterCallback
     * removes them.
     */
    private RemoteCallbackList<IMtPrintServiceListener> mRemoteCallbackList;

	/**
	 * Inclusive bounds used by isInvalidFontSize: sizes 12 and 160 pass, while 11 or 161 are
	 * rejected with -4 by the text and font-size methods.
	 */
	private final static int FONT_SIZE_MIN = 12;
	private final static int FONT_SIZE_MAX = 160;
	/**
	 * Static, so shared by all binders in the process. It holds the last UID that passed
	 * LabelPrinterAuth.checkAuthUid, and authLabelUid skips the native check when the same string
	 * arrives again. Until a UID succeeds, it holds a fixed text that incoming UIDs are compared
	 * against.
	 */
	private static String mPrintCmdIdAuthUidStrParam = "No UID Auth";
	/**
	 * Static flag, true while closeUsbForAuthLabel has closed the 2-inch label printer. It
	 * prevents a second close or open, and it stops authLabelUid from reopening a printer that
	 * command 4 closed.
	 */
	private static boolean mPrintCmdIdAuthLabelCloseusbFlag = false;

	/**
	 * No printer is looked up here; every method resolves its printer by name on each call, so the
	 * factory's current state decides what is reachable.
	 */
	MtPrintBinderV1_1(Context context,
			RemoteCallbackList<IMtPrintServiceListener> remoteCallbackList, IMtLogPrint logService) {
		m_context = context;
		mMtLogHandler = logService;
	    mRemoteCallbackList = remoteCallbackList;

		mEscPosAdapter = new MtEscPos();
	}

	/**
	 * Synchronous calibration. On success the result object is left as it was; only a non-zero
	 * printer code is written into it.
	 */
	public boolean calibrateOutOfPaper(String printerType, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s calibrateOutOfPaper", printerType);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		// getPrinterByName is reached only after isValidPrinter has accepted the name, the same
		// guard order every public printer method below follows.
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.calibrateOutOfPaper();
		if (0 != errorCode) {
			setResult(errorCode, null, result);
			return false;
		}
		return true;
	}

	/**
	 * There is no result object, so an unknown name is only logged by isInvalidPrinter and the
	 * request is dropped.
	 */
	public void beginPrint(String printType) {
		MtLog.d("==> Rcv Req: %s beginPrint", printType);
		if (isInvalidPrinter(printType)) {
			return;
		}
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printType);
		printer.beginPrint();
	}

	/**
	 * Asynchronous variant; unlike calibrateOutOfPaper it also writes return code 0 into the
	 * result on success.
	 */
	public boolean calibrateOutOfPaperAsync(String printerType, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s calibrateOutOfPaperAsync", printerType);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.calibrateOutOfPaperAsync();
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			setResult(0, null, result);
			return true;
		}
	}

	/**
	 * times is passed to cutPaperAsync as given, with no range check here. Success returns true
	 * without writing into the result.
	 */
	public boolean cutPaper(String printerType, int times, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s cutPaper %d %%", printerType, times);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int ret = printer.cutPaperAsync(times);
		if (0 != ret) {
			setResult(ret, null, result);
			return false;
		} else {
			return true;
		}
	}

	public boolean feedPaper(String printerType, int distance, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s feedPaper %d mm", printerType, distance);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		// A distance below 1 mm (zero or negative) is rejected with -4 before the printer is
		// touched, for example feedPaper(name, 0, r) sets -4.
		if (1 > distance) {
			setResult(-4, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.feedPaper(distance);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		}

		return true;
	}

	public boolean feedPaperAsync(String printerType, int distance, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s feedPaperAsync %d mm", printerType, distance);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		if (1 > distance) {
			setResult(-4, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.feedPaperAsync(distance);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			setResult(0, null, result);
			return true;
		}
	}

	/**
	 * The same int carries either the printer's contrast or -3 for an unknown printer name.
	 */
	public int getContrast(String printerType) {
		MtLog.d("==> Rcv Req: %s getContrast", printerType);
		if (isInvalidPrinter(printerType)) {
			return -3;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		return printer.getContrast();
	}

	public int getCutPaperTimes(String printerType) {
		MtLog.d("==> Rcv Req: %s getCutPaperTimes", printerType);
		if (isInvalidPrinter(printerType)) {
			MtLog.w("Invalid param: printerId:" + printerType);
			return -3;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		return printer.getCutPaperTimes();
	}

	/**
	 * No name validation is needed here; the factory's list is returned as is, possibly null, and
	 * is logged only when non-null.
	 */
	public List<String> getPrinterList() {
		MtLog.d("==> Rcv Req: getPrinterList");
		List<String> list = MtPrinterFactory.getInstance().getPrinterList();
		if (list != null)
			MtLog.w("<== Rsp: getPrinterList:%s", list.toString());
		return list;
	}

	public boolean getPrinterStatus(String printerType, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s getPrinterStatus", printerType);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		boolean ret = true;
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int status = printer.getPrinterStatus();
		// The raw status code and its name are returned to the caller even when it is non-zero.
		// The boolean only reports whether the status is 0.
		setResult(status, printer.getPrinterStatusName(status), result);
		if (status != 0) {
			ret = false;
		}
		MtLog.d("<== Rsp: %s getPrinterStatus: %s", printerType, printer.getPrinterStatusName(status));

		return ret;
	}

	/**
	 * Returns true whenever the name is valid. The serial goes into the result message, but
	 * setResult ignores a null or empty message, so any earlier message would remain.
	 */
	public boolean getPrinterSerialNo(String printerType, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s getPrinterSerialNo", printerType);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		setResult(0, printer.getSerial(), result);
		MtLog.d("<== Rsp: getPrinterSerialNo: %s", printer.getSerial());

		return true;
	}

	/**
	 * Puts the firmware version into the result message; printTestPaper relies on this to get the
	 * text it prints.
	 */
	public boolean getPrinterVersion(String printerType, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s getPrinterVersion", printerType);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		setResult(0, printer.getFirmwareVersion(), result);
		MtLog.d("<== Rsp: getPrinterVersion: %s", printer.getFirmwareVersion());

		return true;
	}

	public int getSpeed(String printerType) {
		MtLog.i("==> Rcv Req: %s getSpeed", printerType);
		if (isInvalidPrinter(printerType)) {
			return -3;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int speed = printer.getSpeed();
		MtLog.d("<== Rsp: getSpeed: %d", speed);
		return speed;
	}

	/**
	 * The barcode text, type, width percentage, height, alignment and text position are forwarded
	 * to the printer; its error code decides success.
	 */
	public boolean printBarCode(String printerType, String str, int type, int widthPercent, int height, byte align,
			int textPosition, int isBitmap, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s printBarCode: %s %d %d %d %d %d %d", printerType, str, type, widthPercent, height,
				align, textPosition, isBitmap);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.printBarCode(str, type, widthPercent, height, align, 0, textPosition);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			setResult(0, null, result);
			return true;
		}
	}

	/**
	 * num is not checked here; the printer's return code is the only validation.
	 */
	public boolean printBlankLine(String printerType, int num, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s printBlankLine: %d lines", printerType, num);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.printBlankLine(num);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			setResult(0, null, result);
			return true;
		}
	}

	/**
	 * Parameters are validated first. redrawBitmap then applies alignment and offset, producing
	 * the bitmap that printBitmap sends.
	 */
	public boolean printBitmap(String printerType, Bitmap bitmap, byte align, int offset, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s printBitmap align:%d, offset:%d", printerType, align, offset);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		// Rejects a null or zero-sized bitmap, an alignment outside 0..3 and a negative offset,
		// all with -4.
		if (isInvalidPrintImageParams(bitmap, align, offset)) {
			setResult(-4, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.printBitmap(printer.redrawBitmap(bitmap, align, offset));
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		}

		setResult(0, null, result);
		return true;
	}

	public boolean printColumnsText(String printerType, String[] content, int[] width, int[] align, MtPrintResult result) {
		MtLog.d(
				"==> Rcv Req: %s printColumnsText: %s, column:%s",
				printerType, Arrays.toString(content), Arrays.toString(align));
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		// The three arrays must be given, with equal lengths, one entry per column.
		if (content == null || width == null || align == null || 0 == content.length
				|| (content.length != width.length)
				|| (content.length != align.length)){
			setResult(-4, null, result);
			return false;
		}
			
		// Widths and alignments are matched to content by index; how they are interpreted is left
		// to printTextByColumns.
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.printTextByColumns(content, width, align);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			setResult(0,  null, result);
			return true;
		}
	}

	
	
	/**
	 * isBitmap is passed through to the printer together with the width and alignment.
	 */
	public boolean printQRCode(String printerType, String str, int width, byte align, int isBitmap,
			MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s printQRCode: %s w:%d align:%d", printerType, str, width, align);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.printQRCode(str, width, align, isBitmap);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			setResult(0, null, result);
			return true;
		}
	}

	/**
	 * The string is passed to the printer unchanged; an empty or null value is not checked here.
	 */
	public boolean printSeparationLine(String printerType, String str, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s printSeparationLine: %s", printerType, str);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.printSeparationLine(str);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			setResult(0, null, result);
			return true;
		}
	}

	/**
	 * First step of the text chain: it fills in the printer's default font size and delegates.
	 */
	public boolean printText(String printerType, String str, MtPrintResult result) {
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		return printTextWithFont(printerType, str, printer.getDefaultFontSize(), result);
	}

	/**
	 * Second step: it fills in the printer's default alignment. The size is validated only further
	 * down the chain.
	 */
	public boolean printTextWithFont(String printerType, String str, int size, MtPrintResult result) {
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		return printTextWithFontAndAlignment(printerType, str, size, printer.getDefaultAlignment(), result);
	}

	/**
	 * Validates string and size, then fills in the printer's paper width. printTextWithParams
	 * repeats both checks because callers can also reach it directly.
	 */
	public boolean printTextWithFontAndAlignment(String printerType, String str, int size, byte align, MtPrintResult result) {
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		if (isInvalidPrintTextParams(str, size)) {
			setResult(-4, null, result);
			return false;
		}

		// 设置未设置的参数
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		return printTextWithParams(printerType, str, size, align, printer.getPaperWidth(), result);
	}

	/**
	 * Final step of the text chain and the only one that prints. The width comes either from the
	 * caller or from getPaperWidth.
	 */
	public boolean printTextWithParams(String printerType, String str, int size, byte align, int width, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s printTextWithParams: %s Size:%d, align:%d, width:%d", printerType,
				str, size, align, width);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		if (isInvalidPrintTextParams(str, size)) {
			setResult(-4, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		// For example, a requested width of 600 with a 576-wide print head prints at 576; widths
		// at or below the head width pass unchanged.
		if(width > printer.getPrintHeadWidth()) width = printer.getPrintHeadWidth(); // clamp width to the print head width.
		int errorCode = printer.printText(str, size, align, width);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		}

		setResult(0, null, result);
		return true;
	}

	/**
	 * Prints the firmware version as text. getPrinterVersion stores the version in result's
	 * message, and printText reads it back from result.getMsg(). This order is required, and if
	 * the message is null or empty, printText fails with -4.
	 */
	public boolean printTestPaper(String printerType, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s printTestPaper", printerType);

		if (!getPrinterVersion(printerType, result)) {
			return false;
		}

		if (!printText(printerType, result.getMsg(), result)) {
			return false;
		}

		return true;
	}

	/**
	 * The alignment is saved to preferences only after the printer accepts it; success leaves the
	 * result untouched.
	 */
	public boolean setDefaultAlignment(String printerType, byte align, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s setDefaultAlignment: %d", printerType, align);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.setAlignment(align);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			MtPreferencesUtil.saveConfiguration(m_context, printer.getPrinterName(),
					MtPreferencesUtil.KEY_PRINT_TEXT_ALIGNMENT, align);
			return true;
		}
	}

	/**
	 * Only logs the request and reports success; neither printer state nor preferences change.
	 */
	public boolean setDefaultTextLineWidth(String printerType, int widthRatioPercent, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s setDefaultTextLineWidth: %d mm, But this function Abandoned", printerType, widthRatioPercent);

		return true;
	}

	/**
	 * Checks the size against the same 12..160 bounds used by text printing before the printer
	 * sees it.
	 */
	public boolean setDefaultFontSize(String printerType, int size, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s setDefaultFontSize: %d", printerType, size);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		if ( isInvalidFontSize( size ) ) {
			setResult(-4, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.setDefaultFontSize(size);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			MtPreferencesUtil.saveConfiguration(m_context,
					printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_TEXT_FONT_SIZE, size);
			return true;
		}
	}

	/**
	 * Zero is allowed and negative values give -4; the value is saved in pixels, as received.
	 */
	public boolean setLeftMargin(String printerType, int marginPixel, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s setLeftMargin: %d", printerType, marginPixel);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		if (marginPixel < 0) {
			setResult(-4, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.setLeftMargin(marginPixel);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			MtPreferencesUtil.saveConfiguration(m_context,
					printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN, marginPixel);
			return true;
		}
	}

	/**
	 * The width is not range-checked here; the printer's error code decides whether it is accepted
	 * and saved.
	 */
	public boolean setPaperWidth(String printerType, int width, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s setPaperWidth:%d mm", printerType, width);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.setPaperWidth(width);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			MtPreferencesUtil.saveConfiguration(m_context,
					printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_PAPER_WIDTH, width);
			return true;
		}
	}

	/**
	 * Unlike the alignment and margin setters, contrast and speed write return code 0 into the
	 * result on success.
	 */
	public boolean setPrintContrast(String printerType, int contrast, MtPrintResult result) {
		MtLog.d("== Rcv Req: %s setPrintContrast: %d", printerType, contrast);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.setContrast(contrast);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			MtPreferencesUtil.saveConfiguration(m_context,
					printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_CONTRAST, contrast);
		}

		setResult(0, null, result);
		return true;
	}

	public boolean setPrintSpeed(String printerType, int speed, MtPrintResult result) {
		MtLog.d("== Rcv Req: %s setPrintSpeed: %d mm/s", printerType, speed);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.setSpeed(speed);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			MtPreferencesUtil.saveConfiguration(m_context,
					printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_SPEED, speed);
		}

		setResult(0, null, result);
		return true;
	}

	/**
	 * After a valid name check this always reports -8 and false; no printer call is made.
	 */
	public boolean setPrintMode(String printerType, byte mode, MtPrintResult result) {
		MtLog.i("== Rcv Req: %s setPrintMode: %d", printerType, mode);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		// Print mode is not supported.
		setResult(-8, null, result);
		return false;
	}

	public boolean setRightMargin(String printerType, int marginPixel, MtPrintResult result) {
		MtLog.d("==> Rcv Req: %s setRightMargin: %d", printerType, marginPixel);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}
		if (marginPixel < 0) {
			setResult(-4, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int errorCode = printer.setRightMargin(marginPixel);
		if (errorCode != 0) {
			setResult(errorCode, null, result);
			return false;
		} else {
			MtPreferencesUtil.saveConfiguration(m_context,
					printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN, marginPixel);
			return true;
		}		
	}

	/**
	 * Reached through setCommand id 6. The printer name must be non-empty, contain "label" and be
	 * valid. Any non-zero status enables rotation, and the raw status number is what gets saved.
	 */
	private boolean setRotateImage(String printerType, int status, MtPrintResult result) {
		if( printerType.isEmpty() || ! printerType.contains("label") ||
				isInvalidPrinter(printerType)) {
			setResult(-3, null, result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		printer.setRotateImage( ( 0 == status ) ? false : true );
		MtPreferencesUtil.saveConfiguration(m_context,
				printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_ROTATE_LABEL_IMAGE, status);

		return true;
	}


	/**
	 * Dispatches by cmdID without validating the printer itself; each handler does its own checks.
	 * Ids 4 and 5 return their boolean without writing into the result, and any id not listed
	 * gives -4.
	 */
	public boolean setCommand(String printerType, int cmdID, int intParam, String strParam, MtPrintResult result) {
		switch (cmdID) {
		case 1: // scale X
			return setScaleX( printerType, strParam, result);
		case 6: // rotate label image
			return setRotateImage( printerType, intParam, result );
		case 5: // reopen USB of the auth label printer
			return openUsbForAuthLabel( printerType );
		case 4: // close USB of the auth label printer
			return closeUsbForAuthLabel( printerType );
		case 3: // check label printer UID
			// For printers other than the 2-inch label model, authLabelUid returns true at once,
			// so they also receive "UID Auth OK".
			if( authLabelUid( printerType, strParam ) ){
				setResult( 0, "UID Auth OK", result);
				return true;
			}
			setResult( -4, "UID Auth Not OK", result);
			return false;
		default:
			setResult(-4, null, result);
			return false;
		}
	}

	/**
	 * Only commandID 2 is handled. Its bytes go to the ESC/POS adapter with the resolved printer,
	 * and the adapter's non-zero return becomes the result code.
	 */
	public boolean setExtCommand(
			String printerType,
			int commandID,
			int subID,
			String textParam,
			MtByteArray byteArrayParam,
			MtPrintResult result) {
		MtLog.d("== Rcv Req: %s setExtCommand: %d", printerType, commandID);
		if (isInvalidPrinter(printerType)) {
			setResult(-3, "Invalid printer type", result);
			return false;
		}

		// only the ESC/POS pass-through command (2) is supported
		if (2 != commandID) {
			setResult(-4, "Unsupported Cmd ID", result);
			return false;
		}

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		int ret = mEscPosAdapter.handleEscEntry(printer, byteArrayParam.get_byte());
		if (ret != 0) {
			setResult(ret, null, result);
			return false;
		}

		setResult(0, null, result);
		return true;
	}

	/**
	 * Always returns false without writing into the result.
	 */
	@Override
	public boolean getMaintenanceData(String strPrinterType, int retStatusFlag, int consumableParts, String strConsumableOptionalParam, MtPrintResult result) throws RemoteException {
		return false;
	}

	@Override
	public void registerCallback(IMtPrintServiceListener callback) throws RemoteException {
		MtLog.w("Register Callback.");
	    mRemoteCallbackList.register(callback);
	    callback.onPrinterListChanged(getPrinterList());
	}

	@Override
	public void unregisterCallback(IMtPrintServiceListener callback) {
		mRemoteCallbackList.unregister(callback);
	}

	/**
	 * Always -8, and the same code is also stored in data; write and setMaintenanceCommand
	 * likewise always return -8.
	 */
	public int read(String printerType, int length, MtPrintResult data) {
		data.setReturnCode(-8);
		return -8;
	}

	public int write(String printerType, String bytes) {
		return -8;
	}

	@Override
	public int setMaintenanceCommand(String printerType, int cmdId, int intParam, String strParam) {
		return -8;
	}

	/**
	 * Returns 5 when no log handler was given; otherwise the handler's level for the module.
	 */
	public int getLogLevel(String module) {
		if (mMtLogHandler == null)
			return 5;
		return mMtLogHandler.getLogLevel(module);
	}

	/**
	 * Returns -13 when no log handler was given; otherwise the handler's result.
	 */
	public int setLogLevel(String module, int level) {
		if (mMtLogHandler == null)
			return -13;
		return mMtLogHandler.setLogLevel(module, level);
	}

	/**
	 * Checks the factory's lookup for null instead of calling isValidPrinter, so an unknown name
	 * gives -3 without the warning log.
	 */
	private boolean setScaleX(String printerType, String param, MtPrintResult result) {
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		if( null == printer ) {
			setResult(-3, null, result);
			return false;
		}

		// Non-numeric or null input is rejected with -4. The accepted range is 0.3 to 2.0, so
		// "1.5" passes and "2.5" is rejected with -4 too.
		float scaleX;
		try {
			scaleX = Float.parseFloat(param);
		} catch (NullPointerException | NumberFormatException e) {
			setResult(-4, null, result);
			return false;
		}
		if ((scaleX < 0.3) || (scaleX > 2.0)) {
			setResult(-4, null, result);
			return false;
		}

		// The original string is saved, not the parsed float, so "1.50" is stored as "1.50". It is
		// written before the printer applies the value.
		MtPreferencesUtil.saveConfiguration(m_context,
				printer.getPrinterName(), MtPreferencesUtil.KEY_PRINT_TEXT_SCALE_X, param);

		// true only when setScaleX returns 0; the result object is not written on this path.
		return 0 == printer.setScaleX( scaleX );
	}

	/**
	 * Package-private guard used by every printer method; each rejection is logged with the
	 * offending name.
	 */
	boolean isInvalidPrinter(String printerType) {
		if (!MtPrinterFactory.getInstance().isValidPrinter(printerType)) {
			MtLog.w("Invalid printer: " + printerType);
			return true;
		}
		return false;
	}

	/**
	 * A null or zero-length string is invalid; otherwise validity depends only on the font size
	 * bounds.
	 */
	private boolean isInvalidPrintTextParams(String str, int size) {
		if ((null == str) || (0 == str.length())) {
			MtLog.i("==> Rcv Req, but string is NULL.");
			return true;
		}

		return isInvalidFontSize( size );
	}
	private boolean isInvalidFontSize(int size) {
		if (size < FONT_SIZE_MIN || size > FONT_SIZE_MAX) {
			return true;
		}

		return false;
	}


	/**
	 * Alignment must lie in 0..3 inclusive and offset must be 0 or more; a bitmap with either
	 * dimension 0 is rejected along with null.
	 */
	private boolean isInvalidPrintImageParams(Bitmap bitmap, byte alignMode, int offset) {
		if (null == bitmap || 0 == bitmap.getWidth() || 0 == bitmap.getHeight()
				|| alignMode > 3 || alignMode < 0 || offset < 0) {
			MtLog.i("<== Snd Res, but bitmap is NULL.");
			return true;
		}
		return false;
	}
	

	/**
	 * Shared by all methods to report outcomes. A null result is only logged. The code is always
	 * overwritten, but the message only when it is non-empty, so a message from an earlier call
	 * can stay in a reused result.
	 */
	protected void setResult(int errCode, String errMessage, MtPrintResult result) {
		if (result == null) {
			MtLog.d("<== Snd Res, result callback is NULL.");
			return;
		}

		result.setReturnCode(errCode);
		MtLog.d("<== Snd Res, ret code:" + errCode);

		if ((null != errMessage)
				&& (!errMessage.isEmpty())) {
			result.setMsg(errMessage);
			MtLog.d("<==  errMessage:" + errMessage);
		}
	}

	/**
	 * Other printer names succeed with no action. The 2-inch label printer is closed only once,
	 * and the shared flag records this so repeated calls do nothing.
	 */
	private boolean closeUsbForAuthLabel(String printerType) {
		if (!MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH.equals(printerType)) {
			return true;
		}
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		if( null == printer )
			return false;

		if( false == mPrintCmdIdAuthLabelCloseusbFlag ) {
			printer.close();
			mPrintCmdIdAuthLabelCloseusbFlag = true;
		}
		return true;
	}

	/**
	 * Reopens the 2-inch label printer only if closeUsbForAuthLabel closed it, then clears the
	 * flag; otherwise this does nothing and returns true.
	 */
	private boolean openUsbForAuthLabel(String printerType) {
		if (!MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH.equals(printerType)) {
			return true;
		}
		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		if( null == printer )
			return false;

		if( true == mPrintCmdIdAuthLabelCloseusbFlag ) {
			printer.open();
			mPrintCmdIdAuthLabelCloseusbFlag = false;
		}
		return true;
	}

	/**
	 * Other printer names pass at once. A UID equal to the cached one passes without a native
	 * call. Otherwise the printer is closed around LabelPrinterAuth.checkAuthUid and reopened
	 * afterwards, and a UID that passes is cached for later calls.
	 */
	private boolean authLabelUid(String printerType, String uidStrParam) {
		if (!MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH.equals(printerType)) {
			return true;
		}
		if( null == uidStrParam ) {
			// A null UID becomes an empty string so the cached comparison and the native check get
			// a non-null argument.
			uidStrParam = "";
		}
		if( mPrintCmdIdAuthUidStrParam.equals( uidStrParam ) )
			return true;

		CMtPrinter printer = MtPrinterFactory.getInstance().getPrinterByName(printerType);
		if( null == printer )
			return false;

		// When command 4 already closed the port, it is neither closed here nor reopened below, so
		// the closed state set by closeUsbForAuthLabel is kept.
		if( false == mPrintCmdIdAuthLabelCloseusbFlag ) {
			printer.close();
		}

		boolean bOk = LabelPrinterAuth.checkAuthUid(uidStrParam);
		if( bOk ) {
			mPrintCmdIdAuthUidStrParam = uidStrParam;
		}

		if( false == mPrintCmdIdAuthLabelCloseusbFlag ) {
			printer.open();
		}

		return bOk;
	}
}
