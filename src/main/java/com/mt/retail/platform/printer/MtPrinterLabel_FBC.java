/*
 * Drives a printer that runs in label or receipt mode over a framed byte link: write() wraps every
 * outgoing message in a 5-byte SPI header and 1-byte tail, and read() strips them again. Commands
 * are built by fillPrintCommand as sequence byte, ESC, the command byte from mCmdIdTable and ASCII
 * parameters. doWriteRead exchanges them, and setCommand (ACK at reply byte 2) or getCommand
 * (command byte echoed at byte 3) judges the reply. printBitmap queues bitmaps and a HandlerThread
 * worker drains them through sendDataToPrinter, which sends 224-byte numbered packets with flow
 * control and then polls status until printing ends. The worker handler exists only after doInit
 * has run initPrintThread, and in label mode with take-up detection printBitmap blocks until the
 * worker reports.
 */
package com.mt.retail.platform.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.android.jni.JniInterface;
import com.mt.retail.mtutil.FileUtils;
import com.mt.retail.mtutil.MtBytesUtil;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.PathUtils;
import com.mt.retail.mtutil.ShellUtils;
import com.mt.retail.mtutil.UsbDiskUtil;
import com.mt.retail.platform.interfacemodule.IMtInterface;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Printer driver built on CMtPrinter that overrides read and write to add and strip this
 * protocol's SPI framing around the base-class transfers.
 */
public class MtPrinterLabel_FBC extends CMtPrinter {
	/**
	 * Worker thread whose looper serves m_PrintThreadHandler; each initPrintThread call replaces
	 * it and shutdown quits it.
	 */
	private HandlerThread m_PrintThread;
	/**
	 * Running byte total of queued bitmaps: printBitmap adds each bitmap's byte count, restarting
	 * from zero when the printer is idle, and the worker subtracts it once the bitmap is sent.
	 */
	private int m_CurrBitmapSize;
	private Handler m_PrintThreadHandler;
	/**
	 * When the queued total exceeds 104857600 bytes, printBitmap sleeps 1.5 s before queueing,
	 * which gives the worker time to drain.
	 */
	private static final int MAX_BITMAP_SIZE_FOR_PRINT = 100 * 1024 * 1024;
	
	/**
	 * Name the printer firmware gets on the printer's USB disk volume.
	 */
	private static final String PRINTER_DEST_FW_NAME = "firmware.bin";
	/**
	 * File name UsbDiskUtil searches for when a new printer firmware image is installed.
	 */
	private static final String PRINTER_NEW_FW_NAME = "printer.bin";
	/**
	 * File name UsbDiskUtil searches for when the MCU firmware is upgraded.
	 */
	private static final String MCU_NEW_FW_NAME = "mtfbcmcu.bin";
	/**
	 * Volume label getPrinterUDiskPath matches to find the printer's USB disk.
	 */
	private static final String PRINTER_USB_DISK_LABEL = "CRP DISABLD";
	/**
	 * The field is static but every constructor call rebuilds it, so all instances read the table
	 * of the latest instance; ids that are not in it map to 0x00 in getRealCmdByteById.
	 */
	protected static SparseArray<Byte> mCmdIdTable;//SparseArray<CMD_ID, REAL_CMD>
	// cmd
	private static final byte PRINT_CMD_DATA_PACKET = 0x58;
	/**
	 * Length of the sequence byte, ESC and command byte that start every command, and also the
	 * exact length of a flow-control reply to a data packet.
	 */
	private static final int CMD_HEAD_LEN = 3;
	// cmd ctl
	protected static final byte CMD_CTL_ACK = 0x06;
	/**
	 * setCommand treats this reply like NAK and returns -6.
	 */
	private static final byte CMD_CTL_UNAVAILABLE = 0x0C;
	protected static final byte CMD_CTL_NAK = 0x15;
	protected static final byte CMD_CTL_ESC = 0x1B;
	// sequence number
	private static final int CMD_SEQ_NUMBER_MIN = 1;
	/**
	 * Command sequence numbers cycle through 1..254; incCmdSeqNum wraps 254 back to 1.
	 */
	private static final int CMD_SEQ_NUMBER_MAX = 254;
	/**
	 * Next data-packet number, written as four ASCII digits by encapsulateDataPacket and reset to
	 * 1 whenever a begin-print command is accepted.
	 */
	private int mDataPackSeqNo = CMD_SEQ_NUMBER_MIN; // packet seq
	/**
	 * Sequence byte stamped into byte 0 of every command and data packet; write advances it after
	 * every attempt, whether or not the attempt succeeded.
	 */
	private int mCmdSeqNum = CMD_SEQ_NUMBER_MIN;
	// spi header
	private static final int SPI_HEAD_LEN = 5;
	/**
	 * One tail byte follows the payload; read() needs more than header plus tail (6 bytes) to
	 * return any data.
	 */
	private static final int SPI_TAIL_LEN = 1;
	/**
	 * Data packet header: sequence byte, ESC, 0x58 and four ASCII packet-number digits.
	 */
	private static final int DATA_CMD_HDR_LEN = 7;
	// data packet number
	private static final int MIN_DATA_PACKET_NO = 1;
	/**
	 * After packet 9999, getDataSeqNo wraps back to 1, so the number always fits four digits.
	 */
	private static final int MAX_DATA_PACKET_NO = 9999;
	// for print
	private static final int MAX_DATA_PACKET_SIZE = 224;
	/**
	 * Shared budget for failed writes, failed reads and wrong-length replies within one
	 * writeDataWithFlowControl call; NAK waits count against a separate limit of 150.
	 */
	private static final int MAX_RETRY_READ_TIMES = 15;
	/**
	 * Values of reply byte 2 for a data packet: a sequence error aborts the bitmap with -6, and a
	 * repeat counts as success because the printer already holds that packet.
	 */
	private static final byte DATA_SEQ_ERR = 0x0A;
	private static final byte DATA_SEQ_REPEAT = 0x0D;
	/**
	 * Stays -1 until setPrintMode succeeds, so the first setPrintMode call always sends the mode
	 * command.
	 */
	private int mWorkMode = -1;
	public static boolean upgradePrinterFirmwareDirectlyFlag = false;
	/**
	 * Function codes for the rollback command; setMotorFunctions sends the digit followed by five
	 * zeros, so 2 becomes "200000".
	 */
	private static final int ENABLE_ROLLBACK_IN_LABEL = 2;
	private static final int DISABLE_ROLLBACK_IN_LABEL = 3;
	private static final int ENABLE_ROLLBACK_IN_CONTINUOUS = 7;
	private static final int DISABLE_ROLLBACK_IN_CONTINUOUS = 8;
	/**
	 * Time the last sendDataToPrinter finished; isNewPrintRequest compares the current time
	 * against it.
	 */
	private long mLastPrintBeginTime;
	/**
	 * Outside label mode a begin-print command is sent only when more than 1000 ms have passed
	 * since the last bitmap finished, so bitmaps sent back to back continue one job and one packet
	 * numbering.
	 */
	private static final int BEGIN_TO_PRINT_INTERVAL_MS = 1000;
	/**
	 * Gap in ms between two packets above which sendDataToPrinter logs a warning; it never changes
	 * control flow.
	 */
	private static final int MAX_INTERVAL_SEND_DATA_PKG = 30;
	/**
	 * Parameter of the cache command sent during init, written in decimal ASCII as "160".
	 */
	private static final int PRINT_CACHE_LINE_BEFORE_PRINT = 0x00a0;
	/**
	 * Values of byte 3 in calibration replies: the ongoing value makes getCalibrateResult poll
	 * again, and the error value ends it with -6.
	 */
	private static final char MT_CALIBRATE_ON_GOING = 0x21;
	private static final char MT_CALIBRATE_ERR = 0x70;
	/**
	 * Bitmaps waiting for the worker; printBitmap offers them from caller threads and the worker
	 * polls them, so the queue must be concurrent.
	 */
	private final ConcurrentLinkedQueue<Bitmap> mPrintDataBuffer = new ConcurrentLinkedQueue<Bitmap>();
	/**
	 * Follows the last setTakeUpPaperDetection the printer accepted; in label mode it makes
	 * printBitmap block until the worker reports that bitmap's result.
	 */
	private volatile boolean mTakeupPaperEnabled = false;
	/**
	 * Starts with no permits; the worker releases one per finished label and waitForTakeupPaper
	 * takes it.
	 */
	private volatile Semaphore mSemaphore = new Semaphore(0);
	/**
	 * Result passed from the worker to the caller blocked in printBitmap.
	 */
	private volatile int mPrintLabelResult = 0;

	//====== Settings ======
	private int mContrast;
	/**
	 * Holds the speed after setSpeed clamps it to 60..150, not the level code actually sent to the
	 * printer.
	 */
	protected int mSpeed;// mm/s
	/**
	 * Receive buffer shared by doWriteRead and writeDataWithFlowControl; each caller copies the
	 * reply out right after reading.
	 */
	protected final byte[] mReadBuf = new byte[MAX_CMD_RESPONSE_LEN];
	
	//====== Functions ======
	MtPrinterLabel_FBC(IMtInterface mtInterface, int iPrintHeadWidth, int iPaperPosition,
					   Typeface typeface, IPrinterStatusListener listener) {
		super(mtInterface, iPrintHeadWidth, iPaperPosition, typeface, listener);

		// Init m_CmdIdTable: command id -> command byte sent to the printer
		mCmdIdTable = new SparseArray<Byte>();
		mCmdIdTable.put(PRINT_CMD_BEGIN_PRINT_DATA, (byte) 'W');
		mCmdIdTable.put(PRINT_CMD_ENABLE_ROLLBACK, (byte) 'x');
		mCmdIdTable.put(PRINT_CMD_ENABLE_TAKE_UP_PAPER_CHECK, (byte) 'A');
		// Rollback and take-up motor both map to 'x', so the parameter alone decides which
		// function the printer performs.
		mCmdIdTable.put(PRINT_CMD_ENABLE_TAKE_UP_MOTOR, (byte) 'x');
		mCmdIdTable.put(PRINT_CMD_FEED_PAPER, (byte) 'S');
		mCmdIdTable.put(PRINT_CMD_GET_PRINTER_STATUS, (byte) 'Z');
		mCmdIdTable.put(PRINT_CMD_GET_PRINTER_SERIAL, (byte) 0xc9);
		mCmdIdTable.put(PRINT_CMD_SELECT_PRINTER, (byte) 'V');
		mCmdIdTable.put(PRINT_CMD_SET_BLACK_CHECK, (byte) 0xc8);
		mCmdIdTable.put(PRINT_CMD_SET_CONTRAST, (byte) 'H');
		mCmdIdTable.put(PRINT_CMD_SET_POSITION_OFFSET, (byte) 'O');
		mCmdIdTable.put(PRINT_CMD_SET_PRINT_WIDTH, (byte) '|');
		mCmdIdTable.put(PRINT_CMD_SET_SPEED, (byte) 'G');
		mCmdIdTable.put(PRINT_CMD_SET_WORK_MODE, (byte) 'M');
		mCmdIdTable.put(PRINT_CMD_CACHE_BYTES_BEFORE_PRINT, (byte) 0xdf);
		mCmdIdTable.put(PRINT_CMD_SET_TAKE_UP_MOTOR_DIRECTION, (byte) 0x8f);
		mCmdIdTable.put(PRINT_CMD_CALIBRATE_PAPER, (byte) 'm');
		mCmdIdTable.put(PRINT_CMD_GET_CALIBRATE_RESULT, (byte) '}');
		mCmdIdTable.put(PRINT_CMD_GET_FIRMWARE_VERSION, (byte) 0xcb);
		mCmdIdTable.put(PRINT_CMD_UPGRADE_PRINTER_FW, (byte) 0x44);
	}

	/**
	 * Opens the port unless it is already open, starts the worker, applies printer and label
	 * settings and sets the pre-print cache. It returns false only when opening fails; the results
	 * of the later steps are not examined.
	 */
	@Override
	public boolean doInit(PrinterConfiguration printerConfiguration) {
		boolean ret = false;

		if (mIsPortOpened) {
			ret = true;
		} else {
			ret = open();
		}

		if (false == ret) {
			MtLog.w("doInit.open() failed!");
			return false;
		}
		// 1.2 Create Printer Work Thread
		initPrintThread();

		// 2 check out init config
		initPrinterConfig(printerConfiguration);
		initLabelConfig(printerConfiguration);

		// 2 set print buffer
		setCacheLineBeforePrint();

		MtLog.w("FPB Printer FW Ver:%s", getFirmwareVersion());

		return true;
	}
	
	/**
	 * Quits any earlier worker and starts a new one at priority -18; on Android, lower values mean
	 * higher priority.
	 */
	private void initPrintThread() {
		if (m_PrintThread != null) {
			m_PrintThread.quitSafely();
		}
		m_PrintThread = new HandlerThread("PrintThread", -18);
		m_PrintThread.start();
		MtLog.w("1.2 Start Printer work thread ok");
		// getThreadId returns -1 until the thread has started running, so the priority is logged
		// only when an id is known; getLooper below blocks until the looper exists.
		int objThreadId = m_PrintThread.getThreadId();
		if (-1 != objThreadId) {
			MtLog.w("Get priority: %d", android.os.Process.getThreadPriority(objThreadId));
		}
		
		// All printer I/O for queued jobs runs on this single thread, so bitmaps, feeds, cuts and
		// calibrations run in posting order, except for messages sent to the front of the queue.
		m_PrintThreadHandler = new Handler(m_PrintThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {// runs on the print work thread
				int ret = 0;
				
				switch (msg.what) {
				// One message drains the whole queue, so the same loop also picks up bitmaps
				// queued while it runs.
				case MSG_TYPE_PRINT_IMAGE:// start print
					MtLog.v("[WorkThread] Begin to Print");
					setBusyFlag(true);
					// An empty queue means an earlier message already drained it, so only a status
					// poll is scheduled.
					if(mPrintDataBuffer.isEmpty()) {
						removeMessages(MSG_TYPE_QUERY_PRINTER_STATUS);
						sendEmptyMessageDelayed(MSG_TYPE_QUERY_PRINTER_STATUS, PRINT_CACHE_TIMEOUT_MS);
						break;
					}
				    Bitmap bitmap = mPrintDataBuffer.poll();
					while (bitmap != null) {
						// write data
						ret = sendDataToPrinter(formatBitmapToData(bitmap));
						// On a send failure the remaining bitmaps stay queued, and the error goes
						// either to the blocked label caller or to the print-result listener.
						if (ret != 0) {
							setBusyFlag(false);
							if(getPrintMode() == PRINTER_MODE_LABEL && mTakeupPaperEnabled) {
								notifyTakeupPaper(ret);
							} else {
								updatePrintResult(ret);
							}
							return;
						}
						m_CurrBitmapSize -= bitmap.getByteCount();
						MtLog.v("Left BitmapSize:%d", m_CurrBitmapSize);
						// With take-up detection in label mode, each bitmap is reported on its
						// own: status is polled until printing stops, the caller is released, and
						// any further bitmap needs another message.
						if(getPrintMode() == PRINTER_MODE_LABEL && mTakeupPaperEnabled) {
							ret = checkLabelTakeupPaper();
							setBusyFlag(false);
							notifyTakeupPaper(ret);
							MtLog.v("[WorkThread] Print End.");
							return;
						}
						bitmap = mPrintDataBuffer.poll();
					}
					MtLog.d("Work thread End");
					// Check Print Status
					removeMessages(MSG_TYPE_QUERY_PRINTER_STATUS);
					sendEmptyMessageDelayed(MSG_TYPE_QUERY_PRINTER_STATUS, PRINT_CACHE_TIMEOUT_MS);
					break;

				case MSG_TYPE_QUERY_PRINTER_STATUS:// check printer status
					if(!mPrintDataBuffer.isEmpty()) {// print the queued bitmaps first; they poll again
						removeMessages(MSG_TYPE_QUERY_PRINTER_STATUS);
						Message temp = Message.obtain();
						temp.what = MSG_TYPE_PRINT_IMAGE;
						sendMessageAtFrontOfQueue(temp);
						break;
					}
					// -2002 (bit 0 of status byte 5) keeps polling every
					// DETECT_PRINT_STATUS_INTERVAL; 0, or -2005 in receipt mode, ends the job as
					// success; any other status ends it with that status.
					int prtStatus = requestPrinterStatus();
					if (-2002 == prtStatus) {
						sendEmptyMessageDelayed(MSG_TYPE_QUERY_PRINTER_STATUS, DETECT_PRINT_STATUS_INTERVAL);
						MtLog.v("Printing...");
					} else if (prtStatus == 0
							|| (PRINTER_MODE_RECEIPT == getPrintMode() 
							&& -2005 == prtStatus)) {
						MtLog.d("[WorkThread] Print End.");
						setBusyFlag(false);
						updatePrintResult(0);
					} else {
						MtLog.w("[WorkThread] Print Err, PrtStatus: %s", getPrinterStatusName(prtStatus));
						setBusyFlag(false);
						updatePrintResult(prtStatus);
					}
					break;
				case MSG_TYPE_FEED_PAPER:// feed paper
					// Feed, calibrate and cut jobs first call the base class's waitUnitPrintFinish
					// before touching the printer.
					waitUnitPrintFinish();
					int retFeed = feedPaper(msg.arg1);
					updateFeedPaperResult(retFeed);
					break;
					
		        case MSG_TYPE_CALIBRATE_OUT_OF_PAPER:// calibrate
					waitUnitPrintFinish();
			        int retCali = calibrateOutOfPaper();
			        updateCalibrationResult(retCali);
			        break;
			        
		        case MSG_TYPE_CUT_PAPER:// cut paper
		        	waitUnitPrintFinish();
			        cutPaper(msg.arg1);
			        break;

		        case MSG_TYPE_BEGIN_PRINT:// begin print
			        // Runs here rather than on the caller's thread because beginPrint posts it to
			        // the front of the worker's queue.
			        sendCmdBeginPrint(msg.arg1);
			        break;
			    	
			    default:
			    	MtLog.w("End printThread rcv an Invalid msg: %d", msg.what);
					break;
				}
			}
		};
	}

	/**
	 * Polls status up to 100 times, DETECT_PRINT_STATUS_INTERVAL apart, while it reads -2002, then
	 * returns the last status; after 100 busy reads it returns -2002 itself.
	 */
	private int checkLabelTakeupPaper() {
		int prtStatus = -2002;
		int iRetryTimes = 0;
		while (iRetryTimes < 100) {
			try {
				prtStatus = requestPrinterStatus();
				if (-2002 == prtStatus) {
					Thread.sleep(DETECT_PRINT_STATUS_INTERVAL);
					iRetryTimes++;
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		// out of paper is reported as success
		return -2005 != prtStatus ? prtStatus : 0;
	}

	/**
	 * Looper.quit discards messages still queued, so pending bitmaps and jobs are dropped before
	 * the port is closed.
	 */
	@Override
	public void shutdown() {
		MtLog.w("FBC Printer Shutdown!!");
		m_PrintThread.quit();
		close();
	}

	/**
	 * Calibrate Printer
	 */
	@Override
	public synchronized int calibrateOutOfPaper() {
		waitForIdle(PRINT_CMD_CALIBRATE_PAPER);

		byte[] cmd = fillPrintCommand(PRINT_CMD_CALIBRATE_PAPER, null);
		MtRspResult rspResult = new MtRspResult();
		int ret = doWriteRead(cmd, TIMEOUT_1_SECOND, rspResult);
		if (0 != ret) {
			MtLog.w("doWriteRead fail");
			return ret;
		}

		// if Calibrate err?
		byte[] rspBytes = rspResult.getData();
		// The ternary avoids reading byte 3 of a reply shorter than 4 bytes while logging.
		if ((rspBytes.length != 4) || (MT_CALIBRATE_ON_GOING != rspBytes[3])) {
			MtLog.w("calibrate failed, ret len: %d, a[3]=%d", rspBytes.length,
					(rspBytes.length > 3) ? rspBytes[3] : 0);
		}

		try {
			Thread.sleep(2 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}// Wait
		return getCalibrateResult();
	}
	
	/**
	 * Returns -13 when the handler's queue refuses the message, for example after the worker has
	 * quit.
	 */
	@Override
	public int calibrateOutOfPaperAsync() {
		boolean ret = m_PrintThreadHandler.sendEmptyMessage(MSG_TYPE_CALIBRATE_OUT_OF_PAPER);
		if (ret) {
			return 0;
		}
		return -13;
	}
	
	@Override
	public int cutPaperAsync(int iPercent) {
		// Clamps the percentage to 1..100, so 150 becomes 100 and 0 becomes 1.
		if(iPercent > 100) iPercent = 100;
		if(iPercent < 1) iPercent = 1;
		
		boolean ret = sendMsgToWorkThread(MSG_TYPE_CUT_PAPER, iPercent);
		if (ret) {
			return 0;
		}
		
		return -13;
	}
	
	@Override
	public int feedPaperAsync(int iDistance_mm) {
		boolean ret = sendMsgToWorkThread(MSG_TYPE_FEED_PAPER, iDistance_mm);
		if (ret) {
			return 0;
		}
		
		return -13;
	}
	
	/**
	 * Polls the calibrate-result command: ACK at byte 3 gives 0, the error code gives -6, the
	 * ongoing code sleeps 500 ms and asks again, and any other byte gives -13. Only transport
	 * failures count toward the limit of 10; ongoing replies do not.
	 */
	public int getCalibrateResult() {
		int nFault = 0;

		while (nFault < 10) {
			{
				int ret = 0;
				MtLog.w("getCalibrateResult Begin");
				byte[] cmd = fillPrintCommand(PRINT_CMD_GET_CALIBRATE_RESULT, null);

				MtRspResult rspResult = new MtRspResult();
				ret = doWriteRead(cmd, TIMEOUT_1_SECOND, rspResult);
				if (0 != ret) {
					MtLog.w("doWriteRead fail, continue to try.");
					nFault++;
					continue;
				}
				MtLog.w("getCalibrateResult End");

				byte[] rspBytes = rspResult.getData();
				// A reply without byte 3 cannot carry a result and is reported as a calibration
				// failure.
				if (rspBytes.length < 4) {
					return -6;
				}

				if (CMD_CTL_ACK == rspBytes[3]) {
					MtLog.w("Calibrate Success");
					return 0;
				}
				if (MT_CALIBRATE_ERR == rspBytes[3]) {
					MtLog.w("Calibrate Fail");
					return -6;
				}
				if (MT_CALIBRATE_ON_GOING == rspBytes[3]) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MtLog.w("rsp fail, len: %d", rspBytes.length);
					return -13;
				}
			}
		}

		return -6;
	}

	@Override
	public int getContrast() {
		return mContrast;
	}

	@Override
	public int getPrintMode() {
		return mWorkMode;
	}

	/**
	 * Returns characters 4 to 18 (15 characters) of the reply, decoded with the platform charset;
	 * a failed command or a reply under 20 bytes gives an empty string.
	 */
	@Override
	public String getSerial() {
		MtRspResult rspResult = new MtRspResult();
		int ret = getCommand(PRINT_CMD_GET_PRINTER_SERIAL, TIMEOUT_DEFAULT, rspResult);
		if (0 != ret) {
			return "";
		}

		byte[] rspBytes = rspResult.getData();
		if (rspBytes.length < 20) {
			MtLog.w("Get Serial return wrong len:%d", rspBytes.length);
			return "";
		}
		String strSerial = new String(rspBytes);
		// For a 20-byte reply, substring(4, 19) leaves out the final byte.
		MtLog.w("Get Serial return: %s", strSerial.substring(4, 19));
		return strSerial.substring(4, 19);
	}

	@Override
	public int getSpeed() {
		return mSpeed;
	}

	/**
	 * Needs at least 6 reply bytes because parsePrinterStatus reads bytes 4 and 5; shorter replies
	 * give -9. The method shares the instance lock with sendDataToPrinter, so a status query never
	 * interleaves with a packet transfer.
	 */
	@Override
	public synchronized int requestPrinterStatus() {
		MtRspResult rspResult = new MtRspResult();
		int ret = getCommand(PRINT_CMD_GET_PRINTER_STATUS, TIMEOUT_DEFAULT, rspResult);
		if (ret != 0) {
			return ret;
		}

		if (rspResult.getData().length < 6) {
			return -9;
		}
		return parsePrinterStatus(rspResult.getData());
	}

	@Override
	public int feedPaper(int iDistance_mm) {
		return setCommand(PRINT_CMD_FEED_PAPER, null, TIMEOUT_DEFAULT);
	}

	/**
	 * Returns the reply text from byte 4 up to byte 25, or up to its end if shorter, so a 20-byte
	 * reply yields its last 16 characters; a failure or a reply under 16 bytes gives
	 * RET_STRING_UNKNOWN.
	 */
	@Override
	public String getFirmwareVersion() {
		MtRspResult rspResult = new MtRspResult();
		int ret = getCommand(PRINT_CMD_GET_FIRMWARE_VERSION, TIMEOUT_DEFAULT, rspResult);
		if (ret != 0) {
			return RET_STRING_UNKNOWN;
		}

		byte[] rspBytes = rspResult.getData();
		if (rspBytes.length < 16) {
			return RET_STRING_UNKNOWN;
		}
		String strVer = new String(rspBytes);
		return strVer.substring(4, Math.min(26, strVer.length()));
	}

	/**
	 * Blocks the printBitmap caller until notifyTakeupPaper releases a permit; an interrupt is
	 * printed and ignored, and the caller then returns whatever result is stored.
	 */
	private void waitForTakeupPaper() {
		try {
			mSemaphore.acquire();// 获取一个信号量
			mSemaphore.drainPermits();// drop permits left from earlier releases
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the result before releasing, so the woken caller reads this label's value.
	 */
	private void notifyTakeupPaper(int prtStatus) {
		mPrintLabelResult = prtStatus;
		mSemaphore.release();// 释放一个信号量
	}

	/**
	 * Queues one bitmap for the worker. In label mode with take-up detection it refuses with -2002
	 * while busy and otherwise blocks for that bitmap's result. In any other case it returns 0
	 * once the bitmap is queued, and errors arrive later through the result updates.
	 */
	@Override
	public int printBitmap(Bitmap bitmap) {
		if(getPrintMode() == PRINTER_MODE_LABEL && mTakeupPaperEnabled && isPrinterBusy()) {
			return -2002;
		}
		
		// When idle, any status other than 0 or -2002 (or -2005 in receipt mode) is returned
		// before queueing, and the size counter restarts from zero.
		if(!isPrinterBusy()) {
			int prtStatus = requestPrinterStatus();
		    if (prtStatus != 0 && -2002 != prtStatus
	    		&& (PRINTER_MODE_RECEIPT != getPrintMode() || -2005 != prtStatus)){
					MtLog.w("Printer Status Abnormal: %s.", getPrinterStatusName(prtStatus));
					return prtStatus;
			}
			m_CurrBitmapSize = 0;
		}
		
		// For example, a 576x1000 ARGB_8888 bitmap adds 2304000 bytes.
		m_CurrBitmapSize += bitmap.getByteCount();
		if(m_CurrBitmapSize > MAX_BITMAP_SIZE_FOR_PRINT) {
	 		try {
				Thread.sleep(1500);
				MtLog.v("sleep 1.5s");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Set Black Strip
    	if(PRINTER_MODE_RECEIPT == getPrintMode()) {
    		// Receipt mode resets the saved paper type to -1, so the first label bitmap afterwards
    		// always resends black-strip detection. Label mode sends it only when mPaperTypeValue
    		// differs from the value last sent, and enables it for any nonzero value.
    		MtPrintService.mPaperTypeValueSaved = -1;
    	}
    	
    	if(PRINTER_MODE_LABEL == getPrintMode() 
    		&& MtPrintService.mPaperTypeValueSaved != MtPrintService.mPaperTypeValue) {
			MtPrintService.mPaperTypeValueSaved = MtPrintService.mPaperTypeValue;
			setBlackStripDetection(0 == MtPrintService.mPaperTypeValue ? false:true);
		}
		
		mPrintLabelResult = 0;// before the worker can store this bitmap's result
		mPrintDataBuffer.offer(bitmap);
		// Posting happens after the offer, so the worker that handles the message always finds
		// this bitmap in the queue unless an earlier message already took it.
		m_PrintThreadHandler.sendEmptyMessage(0);
		
		if(getPrintMode() == PRINTER_MODE_LABEL && mTakeupPaperEnabled) {
			waitForTakeupPaper();
			return mPrintLabelResult;
		}
	    
		return 0;
	}

	/**
	 * Clamps to 60..150 mm/s, stores that value and sends a level 0..5, fastest first: above 115
	 * gives 0, 106..115 gives 1, 96..105 gives 2, 86..95 gives 3, 76..85 gives 4 and 60..75 gives
	 * 5; for example 100 sends "2".
	 */
	@Override
	public int setSpeed(int iSpeed_mm) {
		if (iSpeed_mm < 60)
			iSpeed_mm = 60;
		if (iSpeed_mm > 150)
			iSpeed_mm = 150;
		mSpeed = iSpeed_mm;
		return setCommand(PRINT_CMD_SET_SPEED,
				iSpeed_mm > 115 ? 0 : (iSpeed_mm > 105 ? 1
						: (iSpeed_mm > 95 ? 2 : (iSpeed_mm > 85 ? 3
								: (iSpeed_mm > 75 ? 4 : 5)))), TIMEOUT_DEFAULT);
	}

	@Override
	public int setBlackStripDetection(boolean bEnable) {
		return setCommand(PRINT_CMD_SET_BLACK_CHECK, bEnable ? 1 : 0, TIMEOUT_DEFAULT);
	}

	/*
	 * Set lines to cache before printing.
	 */
	private int setCacheLineBeforePrint() {
		return setCommand(PRINT_CMD_CACHE_BYTES_BEFORE_PRINT,
				PRINT_CACHE_LINE_BEFORE_PRINT, 100);
	}

	/**
	 * Clamps to 0..8 and stores the value before sending, so getContrast returns it even if the
	 * printer rejects the command.
	 */
	@Override
	public int setContrast(int iContrast) {
		if (iContrast < 0)
			iContrast = 0;
		if (iContrast > 8)
			iContrast = 8;
		mContrast = iContrast;
		return setCommand(PRINT_CMD_SET_CONTRAST, iContrast, TIMEOUT_DEFAULT);
	}

	@Override
	public int setPositionOffset(int iValue) {
		// 0x4F + param(offset as 3 ascii digits)
		byte content[] = String.format("%03d", iValue).getBytes();

		// An offset of 7 goes out as the three bytes "007".
		MtLog.w("[FBC_setPositionOffset] set offset:%d", iValue);

		return setCommand(PRINT_CMD_SET_POSITION_OFFSET, content, TIMEOUT_DEFAULT);
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise it sends the mode, then runs the take-up
	 * motor forward for label mode or stops it for any other mode; a motor failure is only logged,
	 * and the mode command's result is returned.
	 */
	@Override
	public int setPrintMode(int iMode) {
		// 0x4D + param(Mode: 0-Label; 1-Continuous)
		if (mWorkMode == iMode) {
			return 0;
		}

		MtLog.w("set PrintMode: %s", iMode == PRINTER_MODE_LABEL ? "Label" : "Ticket");

		int ret = setCommand(PRINT_CMD_SET_WORK_MODE, iMode, TIMEOUT_DEFAULT);
		if (ret == 0) {// a mode the printer refused is sent again next time
			mWorkMode = iMode;
		}

		if ((setTakeUpMotorDirection(iMode == PRINTER_MODE_LABEL ? MOTOR_DIRECTION_FORWARD : MOTOR_DIRECTION_STOP)) != 0) {
			MtLog.w("set TakeUp Motor %s failed",
					iMode == PRINTER_MODE_LABEL ? "ON" : "OFF");
		}

		return ret;
	}

	/**
	 * Chooses the function code by the stored mode: label mode uses 2 or 3 and any other mode uses
	 * 7 or 8.
	 */
	@Override
	public int setRollbackEnable(boolean bEnable) {
		// enable or disable rollback when beginning new print.
		if (mWorkMode == PRINTER_MODE_LABEL) {// Label
			return setRollbackInLabel(bEnable);
		} else {// Continuous
			return setRollbackInContinuous(bEnable);
		}
	}

	private int setRollbackInLabel(boolean bEnable) {
		return setMotorFunctions(PRINT_CMD_ENABLE_ROLLBACK,
				(!bEnable) ? DISABLE_ROLLBACK_IN_LABEL
						: ENABLE_ROLLBACK_IN_LABEL);
	}

	private int setRollbackInContinuous(boolean bEnable) {
		return setMotorFunctions(PRINT_CMD_ENABLE_ROLLBACK,
				(!bEnable) ? DISABLE_ROLLBACK_IN_CONTINUOUS
						: ENABLE_ROLLBACK_IN_CONTINUOUS);
	}

	/**
	 * For example, enabling rollback in continuous mode sends "700000"; Locale.US keeps the digits
	 * ASCII.
	 */
	private int setMotorFunctions(int iCmdId, int iFuncArg) {
		return setCommand(iCmdId, String.format(Locale.US, "%d00000", iFuncArg).getBytes(), TIMEOUT_DEFAULT);
	}

	/**
	 * Uses a 5000 ms timeout; the flag changes only when the printer ACKs, so printBitmap's
	 * blocking follows what the printer accepted.
	 */
	@Override
	public int setTakeUpPaperDetection(boolean bEnable) {
		int ret = setCommand(PRINT_CMD_ENABLE_TAKE_UP_PAPER_CHECK, bEnable ? 1: 0,
				5000);
		if (ret == 0) {
			mTakeupPaperEnabled = bEnable;
		}
		return ret;
	}

	@Override
	public int setTakeUpMotorDirection(int index) {
		return setCommand(PRINT_CMD_SET_TAKE_UP_MOTOR_DIRECTION, index, TIMEOUT_DEFAULT);
	}

	@Override
	public void beginPrint() {// posted to this driver's own worker, ahead of what is queued
		Message message = Message.obtain();
		message.what = MSG_TYPE_BEGIN_PRINT;
		m_PrintThreadHandler.sendMessageAtFrontOfQueue(message);
	}

	/**
	 * The parameter is the head width as three digits and the line count as four, with lines =
	 * bytes * pixels per byte / head width; for example 576 dots and 72000 bytes at 8 pixels per
	 * byte give "5761000".
	 */
	@Override
	public int sendCmdBeginPrint(int iLineLen) {
		int printHeadWidth = getPrintHeadWidth();
		int lineNum = (iLineLen * getPixelPerByte()) / printHeadWidth;
		MtLog.d("sendCmdBeginPrint width: %d, line: %d", printHeadWidth, lineNum);
		return setCommand(PRINT_CMD_BEGIN_PRINT_DATA, String.format(
				"%03d%04d", printHeadWidth, lineNum).getBytes(), TIMEOUT_DEFAULT);
	}

	/**
	 * Returns false when the handler's queue refuses the message; the caller maps that to -13.
	 */
	private boolean sendMsgToWorkThread(int iMsg, int iArg) throws IllegalStateException {
		Message message = Message.obtain();// obtain a Message
        message.what = iMsg;
        message.arg1 = iArg;
        
        return m_PrintThreadHandler.sendMessage(message);//添加到消息队列中
	}
	
	/**
	 * Label mode sends begin-print for every bitmap once status stops reading -2002. Other modes
	 * send it only for a new request, so a bitmap arriving within 1000 ms of the last one
	 * continues the current packet numbering.
	 */
	private int detectAndSendPrintBeginCmd(int length) {
		int ret = 0;
		if(getPrintMode() == PRINTER_MODE_LABEL) {// Label: wait until the previous label is printed
			// requestPrinterStatus skips the busy-flag wait, so this loop can poll while the
			// worker has the flag set.
			while(-2002 == requestPrinterStatus()) {
				try{
					Thread.sleep(DETECT_PRINT_STATUS_INTERVAL);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				MtLog.d("Waiting...");
			}
			
			MtLog.d(" ====== FBC Send New Image Begin 0x57 ======");
			ret = sendCmdBeginPrint(length);
			if (ret != 0) {
				MtLog.w("sendPrintImageCmd failed, ret:%d", ret);
				return ret;
			}
			mDataPackSeqNo = MIN_DATA_PACKET_NO;
		} else if (isNewPrintRequest()) {
			MtLog.d(" ====== FBC Send New Image Begin 0x57 ======");
			ret = sendCmdBeginPrint(length);
			if (ret != 0) {
				MtLog.w("sendPrintImageCmd failed, ret:%d", ret);
				return ret;
			}
			mDataPackSeqNo = MIN_DATA_PACKET_NO;
		}
		return ret;
	}
	
	/**
	 * Splits data into packets of up to 224 bytes, each sent and acknowledged in turn. It returns
	 * the first failing packet's error, leaving the later packets unsent, or returns 0 and records
	 * the finish time; for example, 1000 bytes go out as 224, 224, 224, 224 and 104.
	 */
	@Override
	public synchronized int sendDataToPrinter(byte[] data) {
		int ret = 0;
		int iDataLen = 0;
		int iLen = 0;
		int iLineNum = 0;
		int iDataPackageNum = 0;

		iDataLen = data.length;
		// The line count is used only in the log below.
		iLineNum = (iDataLen * 8) / getPrintHeadWidth();//calc line number
		ret = detectAndSendPrintBeginCmd(iDataLen);
		if(ret != 0) {
			return ret;
		}
		
		// calculate package numbers
		iDataPackageNum = getPackageCnt(iDataLen);
		byte[] rawData;
		int iReadLen = iDataLen;

		MtLog.d(" Begin to write data( packets: %d, line: %d, bytes: %d)...",
				iDataPackageNum, iLineNum, iDataLen);
		long beginTime = System.currentTimeMillis();
		long interval = 0;
		for (int i = 0; i < iDataPackageNum; ++i) {
			// handle interval
			interval = System.currentTimeMillis() - beginTime;
			if (interval > MAX_INTERVAL_SEND_DATA_PKG) {
				MtLog.w(" ===>[Warn] Write data[%d] interval: %d ms",
						(mDataPackSeqNo - 1), interval);
			}
			beginTime = System.currentTimeMillis();
			// send data
			iLen = Math.min(iReadLen, MAX_DATA_PACKET_SIZE);
			rawData = new byte[iLen];
			System.arraycopy(data, (iDataLen - iReadLen), rawData, 0, rawData.length);
			byte[] packets = encapsulateDataPacket(rawData);
			ret = writeDataWithFlowControl(packets);
			if (ret < 0) {
				MtLog.w(" <--- End WriteDataAndReadRsp fail!!");
				return ret;
			}
			iReadLen -= iLen;
		}
		updateLastPrintTime();
		MtLog.d(" <--- End, write bytes:%d", iDataLen);
		return 0;
	}

	@Override
	public int getPrinterStatus() {
		if (isPrinterBusy()) {
			return -2002;
		}
		MtLog.d("----------- getPrinterStatus ------");
		return requestPrinterStatus();
	}

	/**
	 * @return USB Disk path
	 */
	private static String getPrinterUDiskPath(Context context) {
		// Tries five times, 2 s apart (about 10 s in all), and returns the first path whose volume
		// label matches, or null if none appears.
		for (int i = 0; i < 5; i++) {
			List<String> paths = PathUtils.getUsbDiskPathByLabel(context,
					PRINTER_USB_DISK_LABEL);
			if (paths.size() != 0) {
				return paths.get(0);
			} else {
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}// Wait
			}
		}
		return null;
	}

	private boolean isNewPrintRequest() {
		return (System.currentTimeMillis() - mLastPrintBeginTime) > BEGIN_TO_PRINT_INTERVAL_MS;
	}

	private void updateLastPrintTime() {
		mLastPrintBeginTime = System.currentTimeMillis();
	}

	/**
	 * Ceiling division: 448 bytes give 2 packets, 449 give 3 and 0 give 0.
	 */
	private int getPackageCnt(int iDataLen) {
		int iCntA = iDataLen / MAX_DATA_PACKET_SIZE;
		int iCntB = iDataLen % MAX_DATA_PACKET_SIZE;
		return ((0 == iCntB) ? iCntA : (iCntA + 1));
	}

	/**
	 * Reads into a buffer six bytes larger than rcvBuf and copies only the bytes between header
	 * and tail, so reading 9 bytes yields 3. Zero or negative results pass through, and 1 to 6
	 * bytes give -9.
	 */
	@Override
	public int read(byte[] rcvBuf, int timeOut) {
		int realReadLen = 0;
		byte[] buf = new byte[rcvBuf.length + SPI_HEAD_LEN + SPI_TAIL_LEN];
		int readLen = super.read(buf, timeOut);
		if (readLen <= 0) {
			MtLog.w("Read data failed, ret: %d", readLen);
			return readLen;
		} else if (readLen <= (SPI_HEAD_LEN + SPI_TAIL_LEN)) {
			MtLog.w("Read data Len: %d <= SPI len 6.", readLen);
			return -9;
		}

		realReadLen = readLen - SPI_HEAD_LEN - SPI_TAIL_LEN;
		System.arraycopy(buf, SPI_HEAD_LEN, rcvBuf, 0, realReadLen);
		return realReadLen;
	}

	/**
	 * Frames the data as header, payload, tail, so a 3-byte command goes out as 9 bytes with
	 * length bytes 0x03 0x00. The sequence number advances after every attempt, which is why
	 * writeDataWithFlowControl restamps a packet before resending it.
	 */
	@Override
	public int write(byte[] data) {
		byte buf[] = new byte[data.length + SPI_HEAD_LEN + SPI_TAIL_LEN];
		System.arraycopy(data, 0, buf, SPI_HEAD_LEN, data.length);
		// Encapsulate buf
		encapsulateSpiHeader(buf, data.length);
		int ret = super.write(buf);
		if (ret <= 0) {
			MtLog.w(" Write data fail %d !!", ret);
		}
		// Inc CmdSeq
		incCmdSeqNum();
		return ret;
	}

	/**
	 * Writes one data packet and reads its 3-byte reply. It repeats on failed writes, failed reads
	 * and wrong-length replies (15 in total) and on NAK replies (up to 150, 20 ms apart). It
	 * returns -6 on a sequence error, -7 when a limit is hit or an exception occurs, and 0 on a
	 * repeat or any other reply byte.
	 */
	private int writeDataWithFlowControl(byte[] data) {
		int iRet = -7;
		boolean bFirstDataPack = true;
		int iRetryTimes = 0;
		int iPrintBuffFullCtl = 0;
		try {
			while (true) {
				// Each retry restamps byte 0 with the current sequence number, because write
				// advanced it after the previous attempt.
				if (!bFirstDataPack) {
					data[0] = (byte) getCmdSeqNum();
				}
				bFirstDataPack = false;
				// send data
				iRet = write(data);
				if (iRet <= 0) {
					Thread.sleep(50);
					MtLog.w(" ++++++ retryTimes:%d, Write data fail %d !!",
							iRetryTimes, iRet);
					iRetryTimes++;
					if (iRetryTimes >= MAX_RETRY_READ_TIMES) {
						return -7;
					} else {
						continue;
					}
				}
				// Read data or cmd control
				MtLog.v(" ..");
				int iReadLen = read(mReadBuf, PRINTER_READ_DATA_TIMEOUT_FBC);
				if (iReadLen <= 0) {
					Thread.sleep(50);
					MtLog.w(" ------- retryTimes:%d, Read data fail %d !!",
							iRetryTimes, iReadLen);
					iRetryTimes++;
					if (iRetryTimes >= MAX_RETRY_READ_TIMES) {
						return -7;
					} else {
						continue;
					}
				} else if (iReadLen != CMD_HEAD_LEN) {
					Thread.sleep(50);
					MtLog.w(" ------- retryTimes:%d, Length of data fail:%d !!",
							iRetryTimes, iReadLen);
					iRetryTimes++;
					if (iRetryTimes >= MAX_RETRY_READ_TIMES) {
						return -7;
					} else {
						continue;
					}
				}

				// on CMD_CTL_NAK wait and write again
				byte[] rspCtl = new byte[CMD_HEAD_LEN];
				System.arraycopy(mReadBuf, 0, rspCtl, 0, CMD_HEAD_LEN);
				// Only byte 2 of the reply decides the outcome.
				if (DATA_SEQ_ERR == rspCtl[2]) {
					MtLog.w(" Data rsp fail: SEQ_ERR");
					iRet = -6;
					break;
				} else if (DATA_SEQ_REPEAT == rspCtl[2]) {
					MtLog.w(" SEQ_REPEAT, this is a retransmission package");
					iRet = 0;
					break;
				} else if (CMD_CTL_NAK == rspCtl[2]) {
					MtLog.v(" FlowCtl, 20 ms");
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}// Wait
					iPrintBuffFullCtl++;
					if (iPrintBuffFullCtl > 150) {
						MtLog.w(" PrintBuffFull continue to try %d times", iPrintBuffFullCtl);
						return -7;
					}
					continue;
				} else {
					MtLog.v(" write Ok.");
					iRet = 0;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			iRet = -7;
		}
		return iRet;
	}

	/**
	 * Looks up printer.bin (retrying once after 2 s), requires it to be exactly 262144 bytes,
	 * switches the printer to USB disk mode, waits for its volume and copies the file there as
	 * firmware.bin through the native writer. It returns -4 when the file is missing, -12 for a
	 * wrong size, -14 when the volume never appears and -11 when the copy fails.
	 */
	@Override
	public int upgradePrinterFirmware(Context context) {
		String firmware_path = UsbDiskUtil.getFirmwareName(context,
				PRINTER_NEW_FW_NAME);
		if (firmware_path == null || "".equals(firmware_path)) {
			try {
				Thread.sleep(2 * 1000);
				firmware_path = UsbDiskUtil.getFirmwareName(context,
						PRINTER_NEW_FW_NAME);
				if (firmware_path == null || "".equals(firmware_path)) {
						MtLog.w(" Not found " + PRINTER_NEW_FW_NAME + " firmware file.");
						return -4;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}// Wait
		}
		
		int printerBinSize = Integer.parseInt(FileUtils.getSize(firmware_path));
		if (262144 != printerBinSize) {
			MtLog.w("Printer FW size is wrong");
			return -12;
		}

		// Switch to UDisk Mode
		switchToUDiskMode();
		MtLog.d("switchToUDiskMode.");

		String path = getPrinterUDiskPath(context);
		if (path == null) {
			MtLog.w("Not Found Printer Usb Disk.");
			return -14;
		} else {
			// Do Upgrade Directly
			MtLog.w("Do Upgrade...." + String.format("%s/%s", path, PRINTER_DEST_FW_NAME));
			boolean bRet = JNI_WriteBinaryFile(firmware_path.getBytes(), String.format("%s/%s", path, PRINTER_DEST_FW_NAME).getBytes());

			if (bRet) {
				// Only a source path containing "music" or "Music" is deleted after a successful
				// copy; a file anywhere else is kept.
				if ((firmware_path.contains("music")) || (firmware_path.contains("Music"))) {
					File file = new File(firmware_path);
					file.delete();
				}
				// sync flushes buffered writes, so the copied file reaches the printer's disk
				// before success is returned.
				ShellUtils.execCommand("sync", true, true);
				return 0;
			} else
				return -11;
		}
	}

	/**
	 * Same steps and return codes as upgradePrinterFirmware, but static and without the switch to
	 * USB disk mode, so the printer's volume must already be present or appear within about 10 s.
	 */
	public static int upgradePrinterFirmwareDirectly(Context context) {
		String firmware_path = UsbDiskUtil.getFirmwareName(context,
				PRINTER_NEW_FW_NAME);
		
		if(null == firmware_path || "".equals(firmware_path)) {
			try {
				Thread.sleep(2*1000);
				firmware_path = UsbDiskUtil.getFirmwareName(context, PRINTER_NEW_FW_NAME);
				if (firmware_path == null || "".equals(firmware_path)) {
					MtLog.w(" Not found " + PRINTER_NEW_FW_NAME + " firmware file.");
					return -4;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}//Wait
	    }
		
		int printerBinSize = Integer.parseInt(FileUtils
				.getSize(firmware_path));
		if (262144 != printerBinSize) {
			MtLog.w("Printer FW size is wrong");

			return -12;
		}

		String path = getPrinterUDiskPath(context);
		if (path == null) {
			MtLog.w("Not Found Printer Usb Disk.");

			return -14;
		} else {
			// Do Upgrade Directly
			MtLog.w("Do Upgrade...." + String.format("%s/%s", path, PRINTER_DEST_FW_NAME));
			boolean bRet = JNI_WriteBinaryFile(firmware_path.getBytes(), String.format("%s/%s", path, PRINTER_DEST_FW_NAME).getBytes());

			if (bRet) {
				if ((firmware_path.contains("music")) || (firmware_path.contains("Music"))) {
					File file = new File(firmware_path);
					file.delete();
				}
				ShellUtils.execCommand("sync", true, true);
				return 0;
			} else
				return -11;
		}
	}

	/**
	 * Looks up mtfbcmcu.bin the same way and hands its path to JniInterface.FwUpgrade without a
	 * size check. It returns 0 on success (deleting the file if its path contains "music" or
	 * "Music"), -11 on failure and -4 if the file is not found.
	 */
	@Override
	public int upgradeMcuFirmware(Context context) {
		String firmware_path = UsbDiskUtil.getFirmwareName(context,
				MCU_NEW_FW_NAME);
		if (firmware_path == null || "".equals(firmware_path)) {
			try {
				Thread.sleep(2 * 1000);
				firmware_path = UsbDiskUtil.getFirmwareName(context,
						MCU_NEW_FW_NAME);
				if (firmware_path == null || "".equals(firmware_path)) {
					MtLog.w(" Not found " + MCU_NEW_FW_NAME + " firmware file.");
					return -4;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}// Wait
		}
		
		if (JniInterface.FwUpgrade(firmware_path)) {
			if ((firmware_path.contains("music"))
					|| (firmware_path.contains("Music"))) {
				File file = new File(firmware_path);
				file.delete();
			}
			return 0;
		} else {
			return -11;
		}
	}

	static {
		// Loads MtCppUtilLib when the class is initialised; if the library cannot be found, an
		// UnsatisfiedLinkError stops the class from initialising.
		System.loadLibrary("MtCppUtilLib");
	}

	/**
	 * The upgrade methods pass the source and destination paths and treat true as a completed
	 * copy.
	 */
	public static native boolean JNI_WriteBinaryFile(
			byte[] byteArrayOfSourceFile, // source file UTF-8 byte array format
			byte[] byteArrayOfDestFile);// dest file info UTF-8 byte array

	//=================================================================================
	//= Protocol Relative
	private int switchToUDiskMode() {
		// Sends the upgrade command with a fixed 12-character parameter; an ACK gives 0.
		return setCommand(PRINT_CMD_UPGRADE_PRINTER_FW, "001234560000".getBytes(), TIMEOUT_DEFAULT);
	}
	
	// cmd seq
	private int getCmdSeqNum() {
		return mCmdSeqNum;
	}

	private void incCmdSeqNum() {
		// Pre-increments and falls back to 1 when the result leaves 1..254, so 254 becomes 1 and 7
		// becomes 8.
		mCmdSeqNum = (++mCmdSeqNum < CMD_SEQ_NUMBER_MIN || mCmdSeqNum > CMD_SEQ_NUMBER_MAX) ? CMD_SEQ_NUMBER_MIN
				: mCmdSeqNum;
	}

	// data seq
	private int getDataSeqNo() {
		// Returns the current number, then advances it for the next packet.
		int iDataSeq = mDataPackSeqNo;
		mDataPackSeqNo++;
		if (mDataPackSeqNo > MAX_DATA_PACKET_NO) {
			mDataPackSeqNo = MIN_DATA_PACKET_NO;
		}
		return iDataSeq;
	}

	/**
	 * Waits for the worker unless the command is status or begin-print, then exchanges one command
	 * and reads reply byte 2: ACK gives 0, NAK or unavailable gives -6, any other byte gives -13
	 * and a reply under 3 bytes gives -7. Transport errors pass through unchanged.
	 */
	private int setCommand(int iCmdId, byte content[], int iTimeOut) {
		waitForIdle(iCmdId);
		
		byte[] cmd = fillPrintCommand(iCmdId, content);
		MtRspResult rspResult = new MtRspResult();
		int ret = doWriteRead(cmd, iTimeOut, rspResult);
		if (0 != ret) {
			return ret;
		}

		byte[] rspBytes = rspResult.getData();
		if (CMD_HEAD_LEN > rspBytes.length) {
			MtLog.w("doWriteRead fail, cmdCode:%d", iCmdId);
			return -7;
		} else {
			if (CMD_CTL_ACK == rspBytes[2]){
				MtLog.d("--> Rx %#x OK", getRealCmdByteById(iCmdId));
				return 0;
			} else if (CMD_CTL_NAK == rspBytes[2] || CMD_CTL_UNAVAILABLE == rspBytes[2]) {
				MtLog.w("--> Rx %#x NAK", getRealCmdByteById(iCmdId));
				return -6;
			} else {
				MtLog.w("--> Rx %#x fail, len: %d, [%s]", getRealCmdByteById(iCmdId), 
										  rspBytes.length, MtBytesUtil.toHexString(rspBytes));
				return -13;
			}
		}
	}

	/**
	 * The integer goes out as decimal ASCII, so 5 becomes the single byte '5' and 160 becomes
	 * "160".
	 */
	private int setCommand(int iCmdId, int content, int iTimeOut) {
		return setCommand(iCmdId, String.valueOf(content).getBytes(), iTimeOut);
	}
	
	/** 
	 * @param inData
	 * @return
	 * 
	 * SEQ_NUM( 1 byte )
	 * CMD_DATA_PACKET( 2 bytes ): CMD_CTL_ESC 0x1B, 0x58
	 * DATA_SEQ( 4 bytes, ascii code ): "0001"~"9999"
	 * DATA( following bytes )
	 */
	private byte[] encapsulateDataPacket(byte[] inData) {
		byte[] packets = new byte[DATA_CMD_HDR_LEN + inData.length];
		
		// Byte 0 is stamped here, and writeDataWithFlowControl restamps it on every retry.
		packets[0] = (byte) getCmdSeqNum();
		packets[1] = CMD_CTL_ESC;
		packets[2] = PRINT_CMD_DATA_PACKET;
		
		// 2.2 add data pkg seq
		String seqPack = String.format(Locale.getDefault(), "%04d", getDataSeqNo());
		byte[] dataSeq = seqPack.getBytes();
		System.arraycopy(dataSeq, 0, packets, 3, 4);
		
		System.arraycopy(inData, 0, packets, DATA_CMD_HDR_LEN, inData.length);
		
		return packets;
	}

	/**
	 * For example, contrast 5 gives the sequence byte, 0x1B, 'H', '5'; a null or empty content
	 * gives a 3-byte command.
	 */
	protected byte[] fillPrintCommand(int iCmdId, byte[] content) {
		//|seq_Num(1B)|CMD_ESC(0x1b)|CMD_ID(1B)|param...|
		byte[] cmd = new byte[(content != null ? content.length + 3 : 3)];  
        cmd[0] = (byte) getCmdSeqNum();
        cmd[1] = CMD_CTL_ESC;
        
        byte cmdrealByte = getRealCmdByteById(iCmdId);
        cmd[2] = cmdrealByte;
        if (content != null && content.length > 0) {
			System.arraycopy(content, 0, cmd, CMD_HEAD_LEN, content.length);
			MtLog.d("<-- Tx %#x param:%s", cmdrealByte, MtBytesUtil.toHexString(content));
        } else {
        	MtLog.d("<-- Tx %#x", cmdrealByte);
        }
        return cmd;
	}
	
	/**
	 * The length takes 16 bits, low byte first, so a 231-byte packet is written as 0xE7 0x00.
	 */
	private void encapsulateSpiHeader(byte[] pInOutData, int iDataLen) {
		pInOutData[0] = 0x02;
		pInOutData[1] = 0x00;
		pInOutData[2] = 0x00;
		pInOutData[3] = (byte)(iDataLen & 0xff);
		pInOutData[4] = (byte)((iDataLen >> 8)  & 0xff);
		pInOutData[iDataLen + SPI_HEAD_LEN] = 0x00;
	}
	
	/**
	 * Polls the busy flag at DETECT_PRINT_STATUS_INTERVAL for every command except status and
	 * begin-print. The worker sends those two itself while the flag is set, so waiting there would
	 * block the thread that clears it.
	 */
	private void waitForIdle(int iCmdId) {
		if(PRINT_CMD_GET_PRINTER_STATUS != iCmdId && PRINT_CMD_BEGIN_PRINT_DATA != iCmdId) {
			MtLog.d("getCommand ======> %d", iCmdId);
			while (isPrinterBusy()) {	// Wait Printing Complete!
				try {
					Thread.sleep(DETECT_PRINT_STATUS_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Query variant of setCommand: success needs at least 4 reply bytes with byte 3 echoing the
	 * command byte, otherwise it returns -7 for a short reply and -9 for a mismatch. The full
	 * reply stays in rspResult for the caller to parse.
	 */
	protected int getCommand(int iCmdId, int iTimeOut, MtRspResult rspResult) {
		waitForIdle(iCmdId);
		
		byte[] cmd = fillPrintCommand(iCmdId, null);
		int ret = doWriteRead(cmd, iTimeOut, rspResult);
		if (0 != ret) {
			return ret;
		}

		byte[] rspBytes = rspResult.getData();
		if (CMD_HEAD_LEN + 1 > rspBytes.length) {
			MtLog.w("doWriteRead fail, cmdCode:%d", iCmdId);
			return -7;
		} else {
			if (getRealCmdByteById(iCmdId) == rspBytes[3]) {
				MtLog.d("--> Rx %#x", getRealCmdByteById(iCmdId));
				return 0;
			} else {
				MtLog.w("--> Rx %#x don't match", getRealCmdByteById(iCmdId));
				return -9;
			}
		}
	}
	
	private byte getRealCmdByteById(int iCmdId) {
		Byte ret = mCmdIdTable.get(iCmdId);
		return ret == null ? 0x00 : ret;
	}

	/**
	 * Performs one request-response exchange under the instance lock, so exchanges from caller
	 * threads and from the worker do not interleave. The reply is copied out of the shared buffer
	 * so that a later read cannot overwrite it.
	 */
	private synchronized int doWriteRead(byte[] cmd, int iTimeOut,
			MtRspResult result) {
		int ret = write(cmd);
		if (ret < 0) {
			MtLog.w("write fail, ret:%d", ret);
			return ret;
		}

		int readLen = read(mReadBuf, iTimeOut);
		if (readLen <= 0) {
			MtLog.w("read fail, ret:%d", readLen);
			return readLen;
		}

		byte[] realBuf = new byte[readLen];
		System.arraycopy(mReadBuf, 0, realBuf, 0, readLen);
		result.setResult(readLen);
		result.setData(realBuf);

		return 0;
	}

	/**
	 * Checks byte 4 and then byte 5 in a fixed order and returns the first match, so a black mark
	 * (bit 1) hides an open cover. The cover counts as closed only with bit 5 set, and out of
	 * paper needs bit 3 set with bit 0 clear. For example, byte 4 = 0x20 with byte 5 = 0x01 gives
	 * -2002.
	 */
	private int parsePrinterStatus(byte[] ans) {
		MtLog.d("Printer Status:%#x_%#x", ans[4], ans[5]);
		if (((ans[4] & 2) == 2)) {
			return -2003;// black mark
		} 		
		if (((ans[4] & 0x20) != 0x20)) {
			return -2013;// cover opened
		} 
		if (((ans[4] & 1) != 1) && ((ans[4] & 8) == 8)) {
			return -2005;// out of paper
		}
		if (((ans[4] & 4) == 4)) {
			return -2004;// paper jams
		}
		if ((ans[4] & 16) == 16) {
			return -2012;// high temperature
		}
		if ((ans[5] & 1) == 1) {
			return -2002;// printing
		}
		if ((ans[5] & 32) == 32){
			return -2006;
		}

		return 0;
	}
}
