/*
 * Binds to MtPrintService as a maintenance client and registers a listener for plug, printer-list
 * and job events. It swaps the main menu, print test, configuration and log screens in one
 * container. Each action reported by a screen becomes a ServiceCall that runs on one background
 * thread, and its text result is logged and shown on the print test screen. A printer list from
 * the service is passed to the visible test and configuration screens and makes the first printer
 * the current one. Loop printing uses its own thread and repeats the sample ticket until it fails
 * or is switched off.
 */
package com.mt.retail.platform.printer.UI;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mt.retail.mtutil.MtAssetsUtil;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.platform.printer.IMtPrintService;
import com.mt.retail.platform.printer.IMtPrintServiceListener;
import com.mt.retail.platform.printer.MtMaintainPrinterBinder;
import com.mt.retail.platform.printer.MtPrintResult;
import com.mt.retail.platform.printer.MtPrintService;
import com.mt.retail.platform.printer.MtPrinterList;
import com.mt.retail.platform.printer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 启动界面：绑定打印服务（维护客户端），显示主菜单及打印测试、配置、日志界面，并把各界面的操作转给服务。
 */
public class ActivityPrintMain extends AppCompatActivity implements FragmentMainMenu.OnMenuChangedListener,
        FragmentPrintTest.OnPrintTestClickedListener, FragmentPrintConfig.OnPrinterConfigChangedListener,
        FragmentPrintLog.OnLogLevelChangedListener {

    /**
     * Set in onCreate to the most recently created instance.
     */
    public static ActivityPrintMain sActivityPrintMain;

    /**
     * Asset printed by onPrintPictureClicked.
     */
    private static final String TEST_PICTURE_NAME = "448x320.bmp";
    /**
     * Pause after each loop-printed ticket.
     */
    private static final int LOOP_PRINT_INTERVAL_MS = 1000;

    //串行执行服务调用，避免阻塞界面线程
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * volatile because the connection callbacks write it on the main thread while the executor and
     * loop threads read it.
     */
    private volatile IMtPrintService mMtPrintService;
    /**
     * Always replaced as a whole and never changed in place, so a reader that copies the field
     * once gets a stable list.
     */
    private volatile List<String> mPrinterList = new ArrayList<>();
    /**
     * Printer that the test calls target; it stays null until a list arrives or a printer is
     * chosen.
     */
    private volatile String mCurrentPrinter;
    /**
     * Checked by the loop-print thread before each ticket.
     */
    private volatile boolean mLoopPrint = false;

    /**
     * These fields can refer to screens whose views are gone, so every use checks isShown.
     */
    private FragmentPrintTest mFragmentPrintTest;
    private FragmentPrintConfig mFragmentPrintConfig;

    /**
     * One service action: it returns the text to display and receives a fresh MtPrintResult that
     * carries the failure code.
     */
    private interface ServiceCall {
        String call(IMtPrintService service, MtPrintResult result) throws RemoteException;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMtPrintService = IMtPrintService.Stub.asInterface(service);
            try {
                // If registration fails the error is only logged; direct calls still work, but no
                // events arrive.
                mMtPrintService.registerCallback(mServiceListener);
            } catch (RemoteException e) {
                MtLog.e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, runOnService reports "Print service not connected".
            mMtPrintService = null;
        }
    };

    /**
     * These callbacks may arrive off the main thread, so all screen work is posted with
     * runOnUiThread.
     */
    private final IMtPrintServiceListener mServiceListener = new IMtPrintServiceListener.Stub() {
        @Override
        public void onPlugEvent(String printerName, int event) {
            // Event 0 is logged as unplugged and any other value as plugged.
            MtLog.i("Printer %s is %s", printerName, (event == 0) ? "unplugged" : "plugged");
        }

        @Override
        public void onPrinterListChanged(List<String> printerList) {
            // Copied so that the list object passed in by the service is not kept.
            mPrinterList = new ArrayList<>(printerList);
            runOnUiThread(ActivityPrintMain.this::refreshPrinterList);
        }

        @Override
        public void onPrintFinished(int retCode) {
            showResult("Print finished: " + retCode);
        }

        @Override
        public void onCalibrationFinished(int retCode) {
            showResult("Calibration finished: " + retCode);
        }

        @Override
        public void onFeedPaperFinished(int retCode) {
            showResult("Feed paper finished: " + retCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens Android restores, e.g. after a rotation, are the ones results go to.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            // Only the test and configuration screens are tracked, because only they receive
            // results and printer lists.
            if (fragment instanceof FragmentPrintTest) {
                mFragmentPrintTest = (FragmentPrintTest) fragment;
            } else if (fragment instanceof FragmentPrintConfig) {
                mFragmentPrintConfig = (FragmentPrintConfig) fragment;
            }
        });
        // super.onCreate restores saved fragments, which is why the attach listener is registered
        // above it.
        super.onCreate(savedInstanceState);
        sActivityPrintMain = this;
        setContentView(R.layout.activity_print_main);
        // After a restart the container's fragment is restored, so the menu is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.idFragmentContainer, FragmentMainMenu.getInstance(null, null)).commit();
        }

        Intent intent = new Intent(this, MtPrintService.class);
        // These extras tell the service that this is a maintenance client and which API version it
        // uses.
        intent.putExtra(MtPrintService.CLIENT_TYPE_TAG, MtPrintService.CLIENT_TYPE_MAINTAIN);
        intent.putExtra(MtPrintService.CLIENT_API_VERSION_TAG, MtPrintService.MAINTAIN_API_VERSION_V1_0_0);
        // BIND_AUTO_CREATE starts the service if needed; mMtPrintService stays null until
        // onServiceConnected runs.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        mLoopPrint = false;
        IMtPrintService service = mMtPrintService;
        if (service != null) {
            try {
                // The listener is unregistered while the service is still bound, before
                // unbindService.
                service.unregisterCallback(mServiceListener);
            } catch (RemoteException e) {
                MtLog.e(e);
            }
        }
        unbindService(mConnection);
        // shutdown lets calls already queued finish but accepts no new ones.
        mExecutor.shutdown();
        super.onDestroy();
    }

    public IMtPrintService getMtPrintService() {
        return mMtPrintService;
    }

    /**
     * Shows the printer firmware result that UpdateFirmwareActivity reports when it closes.
     */
    public void sendPrintFirmwareUpgradeResultMsg(String result) {
        // Can be called from any thread; the toast is posted to the main thread.
        runOnUiThread(() -> Toast.makeText(this, "Printer firmware upgrade: " + result, Toast.LENGTH_LONG).show());
    }

    //=============== 界面切换 ===============//

    private void showFragment(Fragment fragment) {
        // Added to the back stack so that Back returns to the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.idFragmentContainer, fragment).addToBackStack(null).commit();
        // Runs the replace at once so the new screen is attached and can take the printer list in
        // the next line.
        getSupportFragmentManager().executePendingTransactions();
        refreshPrinterList();
    }

    private static boolean isShown(Fragment fragment) {
        // A screen counts as shown only while it is attached and its view exists.
        return fragment != null && fragment.isAdded() && fragment.getView() != null;
    }

    /**
     * Hands the printer list to the print test and configuration screens; both select the first
     * printer of the list.
     */
    private void refreshPrinterList() {
        List<String> printerList = mPrinterList;
        // An empty list keeps the current printer and leaves the screens unchanged.
        if (printerList.isEmpty()) {
            return;
        }
        // Each new list resets the current printer to the first entry, replacing any choice made
        // through onSwitchPrinter.
        mCurrentPrinter = printerList.get(0);
        if (isShown(mFragmentPrintTest)) {
            mFragmentPrintTest.setPrinterList(printerList);
        }
        if (isShown(mFragmentPrintConfig)) {
            mFragmentPrintConfig.setPrinterList(printerList);
        }
    }

    private void showResult(String result) {
        // Posted to the main thread; the result is dropped when the print test screen isn't shown.
        runOnUiThread(() -> {
            if (isShown(mFragmentPrintTest)) {
                mFragmentPrintTest.showResult(0, result);
            }
        });
    }

    private void runOnService(ServiceCall call) {
        // A single thread runs the calls one at a time, in click order, off the main thread.
        mExecutor.execute(() -> {
            // Read once so that a disconnect during the call can't change the service it uses.
            IMtPrintService service = mMtPrintService;
            String result;
            if (service == null) {
                result = "Print service not connected";
            } else {
                try {
                    result = call.call(service, new MtPrintResult());
                } catch (RemoteException | RuntimeException e) {
                    result = e.toString();
                }
            }
            MtLog.d("UI result: %s", result);
            showResult(result);
        });
    }

    private static int retCode(boolean ok, MtPrintResult result) {
        // 0 on success, otherwise the code the service put in result; for example false with code
        // -3 gives -3.
        return ok ? 0 : result.getReturnCode();
    }

    @Override
    public void onTestMenuClicked() {
        // A new screen is created each time, and the field is pointed at it so results go there.
        mFragmentPrintTest = FragmentPrintTest.getInstance(null, null);
        showFragment(mFragmentPrintTest);
    }

    @Override
    public void onConfigurationMenuClicked() {
        mFragmentPrintConfig = FragmentPrintConfig.getInstance();
        showFragment(mFragmentPrintConfig);
    }

    @Override
    public void onLogMenuClicked() {
        showFragment(FragmentPrintLog.getInstance());
    }

    //=============== 打印测试 ===============//

    @Override
    public void onPrintPictureClicked() {
        runOnService((service, result) -> {
            // A missing asset gives a null bitmap, which is passed to the service unchanged.
            Bitmap bitmap = MtAssetsUtil.openPictureInAsset(this, TEST_PICTURE_NAME);
            boolean ok = service.printBitmap(mCurrentPrinter, bitmap, (byte) 1, 0, result);
            return "Print picture: " + retCode(ok, result);
        });
    }

    /**
     * A short sample receipt through the service's text, columns, barcode, QR code and cut calls.
     */
    private int printTicket(IMtPrintService service, MtPrintResult result) throws RemoteException {
        String printer = mCurrentPrinter;
        // The && chain stops at the first call that fails, so result holds that call's code and
        // the rest of the ticket is not sent; column widths 40/20/40 and 50/50 each add up to 100.
        boolean ok = service.printTextWithFontAndAlignment(printer, "MT Retail", 40, (byte) 1, result)
                && service.printColumnsText(printer, new String[]{"Apple", "x2", "3.00"},
                new int[]{40, 20, 40}, new int[]{0, 1, 2}, result)
                && service.printSeparationLine(printer, "-", result)
                && service.printColumnsText(printer, new String[]{"Total", "3.00"},
                new int[]{50, 50}, new int[]{0, 2}, result)
                && service.printBarCode(printer, "20211102001", 8, 300, 64, (byte) 1, 2, 0, result)
                && service.printQRCode(printer, "MT Retail receipt 20211102001", 160, (byte) 1, 0, result)
                && service.cutPaper(printer, 100, result);
        return retCode(ok, result);
    }

    @Override
    public void onPrintTicketClicked() {
        // printTicket already returns the code, so retCode is not applied here.
        runOnService((service, result) -> "Print ticket: " + printTicket(service, result));
    }

    @Override
    public void onQueryPrintListClicked() {
        // The list is shown through its toString.
        runOnService((service, result) -> "Printer list: " + service.getPrinterList());
    }

    @Override
    public void onQueryPrintStatusClicked() {
        runOnService((service, result) -> {
            // The boolean return is ignored; the code and message are read from result either way.
            service.getPrinterStatus(mCurrentPrinter, result);
            return "Printer status: " + result.getReturnCode() + " " + result.getMsg();
        });
    }

    @Override
    public void onQueryPrinterFirmwareVerClicked() {
        runOnService((service, result) -> service.getPrinterVersion(mCurrentPrinter, result)
                ? "Firmware version: " + result.getMsg() : "Firmware version: " + result.getReturnCode());
    }

    @Override
    public void onSwitchPrinter(String printerName) {
        mCurrentPrinter = printerName;
    }

    @Override
    public void onCalibrateOutOfPaperClicked() {
        // Read on the main thread at click time, so the queued call uses the printer selected at
        // that moment.
        String current = mCurrentPrinter;
        // A label printer calibrates for ticket paper under the ticket name.
        String printer = (current != null && (current.contains("label") || current.contains("auto")))
                ? MtPrinterList.MT_PRINTER_DESCRIPTION_TICKET_2INCH : current;
        runOnService((service, result) -> "Calibrate ticket paper: "
                + retCode(service.calibrateOutOfPaperAsync(printer, result), result));
    }

    @Override
    public void onCalibrateLabelClicked() {
        // Always calibrates under the 2-inch label description, whatever printer is selected.
        runOnService((service, result) -> "Calibrate label paper: "
                + retCode(service.calibrateOutOfPaperAsync(MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH, result), result));
    }

    @Override
    public void onLoopPrintChanged(boolean isLoop) {
        // Switching off takes effect when the loop next checks the flag, after the current ticket
        // and pause.
        mLoopPrint = isLoop;
        if (!isLoop) {
            return;
        }
        // A separate thread rather than the executor, so a running loop doesn't hold up other
        // service calls.
        new Thread(() -> {
            int ret = 0;
            // The loop stops when switched off, when a ticket returns a non-zero code, or when the
            // service is gone; ret starts at 0, so the first ticket is printed.
            while (mLoopPrint && ret == 0 && mMtPrintService != null) {
                try {
                    ret = printTicket(mMtPrintService, new MtPrintResult());
                    showResult("Loop print: " + ret);
                    Thread.sleep(LOOP_PRINT_INTERVAL_MS);
                } catch (RemoteException | InterruptedException e) {
                    MtLog.e(e);
                    // A remote failure or an interrupt ends the loop thread.
                    return;
                }
            }
        }, "LoopPrint").start();
    }

    @Override
    public void onCutPaperClicked() {
        // Uses the same cut argument, 100, as the sample ticket.
        runOnService((service, result) -> "Cut paper: " + retCode(service.cutPaper(mCurrentPrinter, 100, result), result));
    }

    //=============== 打印机配置 ===============//

    @Override
    public void onPrinterConfigChanged(String printer, String config, int value) {
        runOnService((service, result) -> {
            int ret;
            // The string switch calls equals on config, so a null config throws
            // NullPointerException, which runOnService catches and shows as text.
            switch (config) {
                case MtPreferencesUtil.KEY_PRINT_SPEED:
                    ret = retCode(service.setPrintSpeed(printer, value, result), result);
                    break;
                case MtPreferencesUtil.KEY_PRINT_CONTRAST:
                    ret = retCode(service.setPrintContrast(printer, value, result), result);
                    break;
                case MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN:
                    ret = retCode(service.setLeftMargin(printer, value, result), result);
                    break;
                case MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN:
                    ret = retCode(service.setRightMargin(printer, value, result), result);
                    break;
                case MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET:
                    // Maintenance commands return their code directly, and no MtPrintResult is
                    // passed.
                    ret = service.setMaintenanceCommand(printer, MtMaintainPrinterBinder.MAINTAIN_CMD_ID_SET_ROLL_BACK_OFFSET, value, null);
                    break;
                case MtPreferencesUtil.KEY_PRINT_ROLL_BACK:
                    ret = service.setMaintenanceCommand(printer, MtMaintainPrinterBinder.MAINTAIN_CMD_ID_SET_ROLL_BACK_ENABLE, value, null);
                    break;
                case MtPreferencesUtil.KEY_PRINT_TAKE_UP_DETECTION:
                    ret = service.setMaintenanceCommand(printer, MtMaintainPrinterBinder.MAINTAIN_CMD_ID_SET_TAKE_UP_DETECTION, value, null);
                    break;
                case MtPreferencesUtil.KEY_PRINT_BLACK_DETECTION:
                    ret = service.setMaintenanceCommand(printer, MtMaintainPrinterBinder.MAINTAIN_CMD_ID_SET_BLACK_DIRECTION, value, null);
                    break;
                case MtPreferencesUtil.KEY_PRINT_CUT_PAPER_MODE:
                    ret = service.setMaintenanceCommand(printer, MtMaintainPrinterBinder.MAINTAIN_CMD_ID_SET_CUT_PAPER_MODE, value, null);
                    break;
                case MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT:
                    ret = service.setMaintenanceCommand(printer, MtMaintainPrinterBinder.MAINTAIN_CMD_ID_SET_CUT_PAPER_PERCENT, value, null);
                    break;
                case MtPreferencesUtil.KEY_PRINT_ROTATE_LABEL_IMAGE:
                    // Goes through setCommand with the result object, so a failure shows the code
                    // from result.
                    ret = retCode(service.setCommand(printer, 6, value, null, result), result);
                    break;
                default:
                    // -4 is shown for a key this screen doesn't map, and nothing is sent to the
                    // service.
                    ret = -4;
                    break;
            }
            // For example, printer "P", key "speed" and value 3 with success give "P speed=3: 0".
            return printer + " " + config + "=" + value + ": " + ret;
        });
    }

    @Override
    public void onUpgradeFwClicked(String currentPrinter) {
        // The upgrade screen is started without the printer name this method receives.
        startActivity(new Intent(this, UpdateFirmwareActivity.class));
    }

    //=============== 日志 ===============//

    @Override
    public void onLogLevelChanged(String moduleName, int priority) {
        // The service's return value is shown exactly as returned.
        runOnService((service, result) -> "Log level " + moduleName + "=" + priority + ": "
                + service.setLogLevel(moduleName, priority));
    }
}
