/*
 * Runs a screen that starts MCU or printer firmware upgrades through the main activity's print
 * service, shows the current result in a coloured status label, and keeps a scrolling log. A
 * button click sets a busy flag and posts a BEGIN message. The handler logs the busy text and
 * posts BUSY, which runs the blocking upgrade command on a pool thread. That thread posts END with
 * "Success" or "Failure", and END logs the outcome and clears the flag. For the printer, a success
 * that is not a direct upgrade goes on to ENDEX, which polls the printer status every 200 ms until
 * it answers or 50 checks have failed. The busy flags, poll counter and result string are shared
 * between the click listeners, the handler and onDestroy, which reports the printer result back to
 * the main activity.
 */
package com.mt.retail.platform.printer.UI;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.jni.JniInterface;
import com.mt.retail.platform.printer.MtMaintainPrinterBinder;
import com.mt.retail.platform.printer.MtPrintResult;
import com.mt.retail.platform.printer.MtPrinterLabel_FBC;
import com.mt.retail.platform.printer.MtPrinterList;
import com.mt.retail.platform.printer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateFirmwareActivity extends AppCompatActivity {

    /**
     * Message.what codes for the handler's state machine. MCU updates go BEGIN, BUSY, END; printer
     * updates go BEGIN, BUSY, END and then, unless upgraded directly, ENDEX repeated as a status
     * poll.
     */
    public static final int EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_BEGIN = 50;
    public static final int EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_BUSY = 51;
    public static final int EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_END = 52;
    public static final int EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_BEGIN = 53;
    public static final int EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_BUSY = 54;
    public static final int EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_END = 55;
    public static final int EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_ENDEX = 56;

    /**
     * Latest live instance, read by the static getUiText so the handler and pool code can load
     * strings without holding their own reference.
     */
    private static UpdateFirmwareActivity sUpdateFirmwareActivity = null;

    private RecyclerView recyclerView;
    private LogAdapter adapter;

    private Button mButtonUpdateMcuFirmware;
    private Button mButtonUpdatePrinterFirmware;
    private Button mButtonLogClear;
    private TextView mTextViewUpdateStatus;
    /**
     * Opaque ARGB background used for the plain version banner, as opposed to the yellow, green or
     * red result colours set by AddTestLog.
     */
    private final int DEFAULT_BACK_COLOR = 0xfffafafa;
    /**
     * Re-entry guards for the two update buttons. Each is set by its click listener and cleared
     * once that update reaches a final outcome, or in onDestroy.
     */
    private boolean mUpdateMcuFirmwareBusyFlag = false;
    private boolean mUpdatePrinterFirmwareBusyFlag = false;
    private String mTotalVerInfo = "No MCU and Printer Firmware Version Information";

    /**
     * Number of failed status checks in the current printer update; reset on each printer button
     * click and capped at 50 in ENDEX.
     */
    private int mQueryPrinterStatusCount = 0;
    /**
     * Stays "failure" unless a printer update succeeds; onDestroy passes it to the main activity.
     */
    private String mQueryPrinterStatusStr = "failure";

    private Handler handler = null;

    @Override
    public Resources getResources() {
        // Every resource lookup, including the strings returned by getUiText, goes through this
        // override, which forces a font scale of 2.0 on the shared Configuration before returning
        // it.
        Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        configuration.fontScale = 2.0f;
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

    /**
     * Empty strings are ignored so that nothing blank reaches the label or the log. The colour is
     * picked by keyword in English or the matching Chinese words, and Busy is checked before
     * Success and Failure. For example, "Update Busy" turns yellow and "Update Success" turns
     * green. Text with none of the keywords keeps the previous background colour.
     */
    private void AddTestLog(String info) {

        if (info.equals("")) {
            return;
        }

        mTextViewUpdateStatus.setText(info);

        adapter.add(info);
        adapter.notifyDataSetChanged();

        if (info.contains("Busy") || info.contains("忙"))
            mTextViewUpdateStatus.setBackgroundColor(0xffffff00);
        else if (info.contains("Success") || info.contains("成功"))
            mTextViewUpdateStatus.setBackgroundColor(0xff00ff00);
        else if (info.contains("Failure") || info.contains("失败"))
            mTextViewUpdateStatus.setBackgroundColor(0xffff0000);
    }

    /**
     * Re-reads both firmware versions so the banner shows the versions installed after an update,
     * not the ones seen at startup; the log list is emptied and the status colour reset. Always
     * returns true.
     */
    private boolean clearLog() {
        mTotalVerInfo = "MCU Ver: " + JniInterface.GetFwVersion() + ", Printer Ver: " + getPrinterVersion();
        mTextViewUpdateStatus.setText(mTotalVerInfo);
        mTextViewUpdateStatus.setBackgroundColor(DEFAULT_BACK_COLOR);
        adapter.clear();
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updatefirmware);
        // Published before any message can be posted, because every handler case loads its text
        // through getUiText.
        sUpdateFirmwareActivity = this;

        // Created on the UI thread, so handleMessage runs on the main looper and may touch views
        // and the busy flags directly.
        handler = new MyHandler(this);

        // Find the view by its id
        recyclerView = findViewById(R.id.recycler_view_testlog);

        // Set the layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Initialize the adapter and set it to the RecyclerView
        adapter = new LogAdapter(this);
        recyclerView.setAdapter(adapter);

        mButtonUpdateMcuFirmware = this.findViewById(R.id.buttonUpdateMcuFirmware);
        mButtonUpdatePrinterFirmware = this.findViewById(R.id.buttonUpdatePrinterFirmware);
        mButtonLogClear = this.findViewById(R.id.buttonLogClear);
        mTextViewUpdateStatus = this.findViewById(R.id.labelUpdateFirmwareStatus);

        // Both version queries run synchronously on the UI thread; the printer query goes through
        // ActivityPrintMain.sActivityPrintMain, so the main activity must already exist.
        mTotalVerInfo = "MCU Ver: " + JniInterface.GetFwVersion() + ", Printer Ver: " + getPrinterVersion();
        mTextViewUpdateStatus.setText(mTotalVerInfo);
        mTextViewUpdateStatus.setBackgroundColor(DEFAULT_BACK_COLOR);

        mButtonUpdateMcuFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check and the set both happen on the UI thread, so a second tap is ignored
                // until END clears the flag.
                if (mUpdateMcuFirmwareBusyFlag) {
                    return;
                }
                mUpdateMcuFirmwareBusyFlag = true;

                Message message = Message.obtain();
                message.what = EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_BEGIN;
                message.obj = "";
                handler.sendMessage(message);
            }
        });

        mButtonUpdatePrinterFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUpdatePrinterFirmwareBusyFlag) {
                    return;
                }
                mUpdatePrinterFirmwareBusyFlag = true;
                // Each printer update starts with a fresh budget of 50 status checks.
                mQueryPrinterStatusCount = 0;

                Message message = Message.obtain();
                message.what = EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_BEGIN;
                message.obj = "";
                handler.sendMessage(message);
            }
        });

        mButtonLogClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The last printer-update outcome is reported to the main activity when this screen
        // closes. mQueryPrinterStatusStr stays "failure" unless a printer update succeeded; a
        // printer update still running has no outcome yet and is not reported.
        if (!mUpdatePrinterFirmwareBusyFlag) {
            // Uses the main activity's static reference without a null check, so the main activity
            // must still be alive when this screen closes.
            ActivityPrintMain.sActivityPrintMain.sendPrintFirmwareUpgradeResultMsg(mQueryPrinterStatusStr);
        }

        mUpdateMcuFirmwareBusyFlag = false;
        mUpdatePrinterFirmwareBusyFlag = false;
        // Compared with this so that a newer instance, created before this one is destroyed, keeps
        // its reference.
        if (sUpdateFirmwareActivity == this) {
            sUpdateFirmwareActivity = null;
        }

        super.onDestroy();
    }

    /**
     * Returns the message of an MtPrintResult filled in by the service for the 2-inch label model.
     * It returns "" when the query reports false or when any exception is thrown, including when
     * the main activity is not yet set. The service call is serialized on this activity's monitor.
     */
    public String getPrinterVersion() {
        try {
            String versionString = "";
            MtPrintResult result = new MtPrintResult();
            String printModel = MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH;
            boolean isVersionObtained;
            synchronized (this) {
                isVersionObtained = ActivityPrintMain.sActivityPrintMain.getMtPrintService().getPrinterVersion(printModel, result);
            }
            if (isVersionObtained) {
                versionString = result.getMsg();
            }
            return versionString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The printer counts as ready when the status query returns 0 or one of the listed error
     * codes. Any other code, or an exception, gives false, and ENDEX then treats that as "not back
     * yet" and polls again.
     */
    public boolean checkPrinterStatus()
    {
        boolean isPrinterReady = false;
        try
        {
            MtPrintResult result = new MtPrintResult();
            String printModel = MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH;
            ActivityPrintMain.sActivityPrintMain.getMtPrintService().getPrinterStatus(printModel, result);
            int ret = result.getReturnCode();
            // These error codes still mean the printer is back and responding
            if(ret == -2013 || ret == -2010 || ret == -2005 || ret == -2003 || ret == 0)
            {
                isPrinterReady = true;
            }
            else
            {
                isPrinterReady = false;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return isPrinterReady;
    }

    /**
     * Sends the printer upgrade maintenance command and blocks until the service returns. A return
     * value of 0 means true; any other value or an exception means false. It is called on a pool
     * thread.
     */
    public boolean updatePrinterFirmware()
    {
        try
        {
            String printModel = MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH;
            int cmdID = MtMaintainPrinterBinder.MAINTAIN_CMD_ID_UPGRADE_FIRMWARE_PRINTER;
            int ret = ActivityPrintMain.sActivityPrintMain.getMtPrintService().setMaintenanceCommand(printModel, cmdID, 0, null);
            if(ret == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Static, so the pool runnable needs no activity reference to call it. Its results are the
     * same as for the printer upgrade, but it uses the MCU command id.
     */
    public static boolean updateMcuFirmware()
    {
        try
        {
            String printModel = MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH;
            int cmdID = MtMaintainPrinterBinder.MAINTAIN_CMD_ID_UPGRADE_FIRMWARE_MCU;
            int ret = ActivityPrintMain.sActivityPrintMain.getMtPrintService().setMaintenanceCommand(printModel, cmdID, 0, null);
            return ret == 0 ? true : false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Relies on sUpdateFirmwareActivity, which is set in onCreate and cleared in onDestroy, so
     * this may only be called while the activity lives.
     */
    public static String getUiText(int strResId) {
        return sUpdateFirmwareActivity.getResources().getString(strResId);
    }

    /**
     * Drives the update state machine on the main looper. Each state posts the next one, so the
     * log and label change between steps instead of all at once.
     */
    private static class MyHandler extends Handler {
        WeakReference<UpdateFirmwareActivity> mActivity;

        MyHandler(UpdateFirmwareActivity activity) {
            mActivity = new WeakReference<UpdateFirmwareActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // The Handler holds the activity only through a WeakReference. Messages that arrive
            // after the activity has been destroyed, such as pending status polls, are dropped.
            final UpdateFirmwareActivity theActivity = mActivity.get();
            if (theActivity == null || theActivity.isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_BEGIN: {
                    // The busy text is shown before the blocking command is queued on a pool
                    // thread.
                    String info = UpdateFirmwareActivity.getUiText(R.string.update_mcu_firmware_busy);
                    theActivity.AddTestLog(info);

                    Message message = Message.obtain();
                    message.what = EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_BUSY;
                    message.obj = "Busy";
                    theActivity.handler.sendMessage(message);
                }
                break;
                case EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_BUSY: {
                    // The upgrade command blocks, so it runs on a pool thread. Only the END
                    // message comes back to the UI thread, where the views are updated.
                    ThreadUtil.getThreadPoolExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean isMcuFirmwareUpdated = UpdateFirmwareActivity.updateMcuFirmware();

                            Message message = Message.obtain();
                            message.what = EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_END;
                            if (isMcuFirmwareUpdated) {
                                message.obj = "Success";
                            } else {
                                message.obj = "Failure";
                            }
                            // The runnable holds theActivity strongly until the command returns;
                            // if the activity is destroyed by then, the posted END is dropped by
                            // the check at the top of handleMessage.
                            theActivity.handler.sendMessage(message);
                        }
                    });
                }
                break;
                case EVT_CALIB_SRV_UPDATE_MCU_FIRMWARE_END: {
                    String resultCode = (String) msg.obj;
                    if("Success".equals(resultCode))
                    {
                        String info = UpdateFirmwareActivity.getUiText(R.string.update_mcu_firmware_success);
                        theActivity.AddTestLog(info);
                    }
                    else
                    {
                        String info = UpdateFirmwareActivity.getUiText(R.string.update_mcu_firmware_failure);
                        theActivity.AddTestLog(info);
                    }
                    // Cleared on success and on failure alike, so the MCU button works again after
                    // any outcome.
                    theActivity.mUpdateMcuFirmwareBusyFlag = false;
                }
                break;
                case EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_BEGIN: {
                    String info = UpdateFirmwareActivity.getUiText(R.string.update_printer_firmware_busy);
                    theActivity.AddTestLog(info);

                    Message message = Message.obtain();
                    message.what = EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_BUSY;
                    message.obj = "Busy";
                    theActivity.handler.sendMessage(message);

                }
                break;
                case EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_BUSY: {
                    ThreadUtil.getThreadPoolExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean isPrinterFirmwareUpdated = theActivity.updatePrinterFirmware();

                            Message message = Message.obtain();
                            message.what = EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_END;
                            if (isPrinterFirmwareUpdated) {
                                message.obj = "Success";
                            } else {
                                message.obj = "Failure";
                            }
                            theActivity.handler.sendMessage(message);

                        }
                    });
                }
                break;
                case EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_END: {
                    String resultCode = (String) msg.obj;
                    if("Success".equals(resultCode))
                    {
                        // A direct printer upgrade is reported as a success at once. Otherwise the
                        // printer must first come back, so ENDEX checks its status before success
                        // is declared.
                        if(MtPrinterLabel_FBC.upgradePrinterFirmwareDirectlyFlag) {
                            String info = UpdateFirmwareActivity.getUiText(R.string.update_printer_firmware_success);
                            theActivity.AddTestLog(info);
                            theActivity.mQueryPrinterStatusStr = "success";
                            theActivity.mUpdatePrinterFirmwareBusyFlag = false;
                        }
                        else {
                            // Posted without delay, so the first status check runs right after
                            // END.
                            theActivity.handler.sendEmptyMessage(EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_ENDEX);
                        }
                    }
                    else
                    {
                        String info = UpdateFirmwareActivity.getUiText(R.string.update_printer_firmware_failure);
                        theActivity.AddTestLog(info);
                        theActivity.mUpdatePrinterFirmwareBusyFlag = false;
                    }

                    // Reset after every printer END, whatever the result, so a later update does
                    // not take the direct path unless the flag is set again.
                    MtPrinterLabel_FBC.upgradePrinterFirmwareDirectlyFlag = false;
                }
                break;
                case EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_ENDEX: {
                    // The status query runs synchronously on the UI thread once per poll.
                    boolean isPrinterFirmwareUpdated = theActivity.checkPrinterStatus();
                    if(isPrinterFirmwareUpdated)
                    {
                        String info = UpdateFirmwareActivity.getUiText(R.string.update_printer_firmware_success);
                        theActivity.AddTestLog(info);
                        theActivity.mQueryPrinterStatusStr = "success";
                        theActivity.mUpdatePrinterFirmwareBusyFlag = false;
                    }
                    else {
                        theActivity.mQueryPrinterStatusCount++;
                        // Each failed check adds one. With a 200 ms delay between checks, the 50th
                        // failure comes after 49 waits, about 9.8 s plus query time, and is logged
                        // as a failure while the result string stays "failure".
                        if (theActivity.mQueryPrinterStatusCount >= 50) {
                            String info = UpdateFirmwareActivity.getUiText(R.string.update_printer_firmware_failure);
                            theActivity.AddTestLog(info);
                            theActivity.mUpdatePrinterFirmwareBusyFlag = false;
                        } else {
                            theActivity.handler.sendEmptyMessageDelayed(EVT_CALIB_SRV_UPDATE_PRINTER_FIRMWARE_ENDEX, 200);
                        }
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Holds the log lines in memory. Each change method notifies the RecyclerView itself and
     * refreshes the whole list.
     */
    public static class LogAdapter extends RecyclerView.Adapter<LogAdapter.MyViewHolder> {

        private List<String> mList = new ArrayList<>();
        private Context mContext;

        public LogAdapter(Context context) {
            mContext = context;
        }

        /**
         * The position must be within the list, or ArrayList.remove throws
         * IndexOutOfBoundsException.
         */
        public void removeData(int position) {
            mList.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_logview, parent, false);
            MyViewHolder holder = new MyViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // RecyclerView only passes positions below getItemCount, so mList.get stays in range.
            holder.tv.setText(mList.get(position));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public void add(String data) {
            mList.add(data);
            notifyDataSetChanged();
        }

        public void clear() {
            mList.clear();
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv = itemView.findViewById(R.id.logview_text);
            }
        }
    }

    /**
     * Serves both as the ThreadFactory for the shared pool and as the static holder of that pool
     * and of a lazily built named instance.
     */
    public static class ThreadUtil implements ThreadFactory {
        /**
         * Volatile so that the double-checked creation in getInstance publishes a fully built
         * object to other threads.
         */
        public static volatile ThreadUtil sThreadUtil = null;

        private static ThreadPoolExecutor sThreadPoolExecutor = null;

        private final ThreadGroup threadGroup;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String threadNamePrefix;

        private ThreadUtil(final String threadPoolName) {
            SecurityManager s = System.getSecurityManager();
            // Threads go into the security manager's group when one is installed, otherwise into
            // the creating thread's group.
            threadGroup = (s != null)? s.getThreadGroup():Thread.currentThread().getThreadGroup();
            threadNamePrefix = threadPoolName +"Thread-";
        }

        /**
         * Double-checked locking: the unsynchronized first read avoids taking the lock once the
         * instance exists, and the second read under the lock stops two threads from both creating
         * it.
         */
        public static ThreadUtil getInstance() {
            if(sThreadUtil == null) {
                synchronized (ThreadUtil.class) {
                    if(sThreadUtil == null) {
                        sThreadUtil = new ThreadUtil("mtfbcandroidlib");
                    }
                }
            }
            return sThreadUtil;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Names run prefix plus a counter starting at 1, for example
            // "MtFreshBaseTestThreadThread-1". A stack size of 0 asks for the platform default.
            Thread thread = new Thread(threadGroup, runnable, threadNamePrefix + threadNumber.getAndIncrement(), 0);
            // New threads take on the daemon state and priority of their creator, so both are
            // reset to keep each pool thread non-daemon at normal priority.
            if(thread.isDaemon()) thread.setDaemon(false);
            if(thread.getPriority() != Thread.NORM_PRIORITY) thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }

        /**
         * Built on first use with 15 core and 20 maximum threads; threads above the core count end
         * after 60 s idle. A SynchronousQueue stores no tasks, so each execute goes to a free or
         * new thread. Once all 20 are busy, the default abort policy throws
         * RejectedExecutionException.
         */
        public static ThreadPoolExecutor getThreadPoolExecutor() {
            if(sThreadPoolExecutor == null) {
                sThreadPoolExecutor = new ThreadPoolExecutor(
                    15,
                    20,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new ThreadUtil("MtFreshBaseTestThread"));
            }

            return sThreadPoolExecutor;
        }

        /**
         * shutdown lets running tasks finish but refuses new ones. Clearing the field makes the
         * next getThreadPoolExecutor build a new pool.
         */
        public static void shutdownThreadPoolExecutor() {
            if(sThreadPoolExecutor != null) {
                sThreadPoolExecutor.shutdown();
                sThreadPoolExecutor = null;
            }
        }
    }
}
