/*
 * Android service that gives each binding client a binder chosen from intent extras and relays
 * printer events from MtPrinterFactory to the registered remote listeners. onCreate must run
 * first: it installs the process-wide logger once and starts the factory with this service as its
 * status listener. onDestroy shuts the factory down and stops the test loop. The same callback
 * list is handed to every binder created here, and the broadcast methods read from it one event at
 * a time on a static single-thread executor, which keeps events in arrival order. A background
 * loop prints a test image while a marker file exists.
 */
package com.mt.retail.platform.printer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.mt.retail.mtutil.MtAssetsUtil;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.mtutil.UsbDiskUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MtPrintService 是一个用于管理打印服务的类，继承自 Android 的 Service 类。
 * 它负责处理打印相关的操作、与客户端的交互以及日志的管理。
 */
public class MtPrintService extends Service implements IPrinterStatusListener, IMtLogPrint {

    //客户端接入标识 - 打印接入及维护接入
    public static final String CLIENT_TYPE_TAG = "MtClientType";
    //客户端类型：打印
    public static final int CLIENT_TYPE_PRINT = 3;
    //客户端类型：打印维护
    public static final int CLIENT_TYPE_MAINTAIN = 4;

    //客户端接入标识 - API版本
    public static final String CLIENT_API_VERSION_TAG = "MtClientApiVersion";
    //客户端API版本：1.0
    public static final String CLIENT_API_VERSION_V1_0_0 = "1.0.0";
    //客户端API版本：1.7
    public static final String CLIENT_API_VERSION_V1_7_0 = "1.7.0";
    //接入Print Service的版本
    public static final String CLIENT_API_VERSION_VALUE = CLIENT_API_VERSION_V1_7_0;

    /**
     * Maintenance clients must send the same string as print API 1.0.0, so a maintenance bind with
     * 1.7.0 is refused.
     */
    public static final String MAINTAIN_API_VERSION_V1_0_0 = CLIENT_API_VERSION_V1_0_0;

    //串行执行的线程池，保证广播回调按顺序发送
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    // 定义了一个用于 initGlobalLog 方法中的线程安全锁，使用 volatile 关键字确保线程间可见性
    private static volatile Boolean initGlobalLockObj = Boolean.FALSE;
    // 定义了一个全局日志初始化标志，使用 volatile 关键字确保多线程环境下的可见性，防止重复初始化。
    private static volatile boolean initGlobalLogFlag = false;

    // 用于存储打印纸类型的偏好信息。这里公开一下以方便其他模块读取打印机类型
    public static int mPaperTypeValue = 0;
    public static int mPaperTypeValueSaved = -1;

    // 创建了一个 RemoteCallbackList 实例，主要的作用是方便的管理服务与客户端之间的回调连接
    private RemoteCallbackList<IMtPrintServiceListener> mRemoteCallbackList = new RemoteCallbackList<>();

    /**
     * Binder from the latest successful bind; each bind replaces it, and the test loop prints
     * through whichever one is current.
     */
    private MtPrintBinderV1_1 mMtPrintBinderV1_1 = null;

    /**
     * Created on the first successful bind and kept for the service's lifetime; the run flag below
     * is volatile because onDestroy clears it on a different thread from the loop that reads it.
     */
    private ExecutorService EXECUTOR_adbPrintTest = null;
    private volatile boolean adbPrintTestRunFlag = false;

    /**
     * 服务创建时调用，用于初始化服务相关的组件和参数。
     */
    @Override
    public void onCreate() {
        super.onCreate();
        BootReceiver.authuidAutoSetting(false);

        // 初始化全局日志
        initGlobalLog(this);
        // 记录服务创建信息
        MtLog.w("========= onCreate MtPrintService Version: %s =========",getAppVersion(this));
        // 初始化打印机工厂
        MtPrinterFactory.getInstance().init(this, this);

    }

    /**
     * 服务绑定时调用，根据客户端传递的绑定类型返回不同的 Binder 实例。
     * @param intent 绑定服务的意图，包含客户端信息。
     * @return 返回相应的 Binder 实例，如果绑定类型或版本未知则返回 null。
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null and starts nothing for an unknown type or version; for example type 3 with
        // 1.0.0 gets a print binder, while type 4 with 1.7.0 gets null.
        int clientType = 0;
        String clientApiVersion = null;

        MtLog.w("========= onBind MtPrintService =========");

        clientType = intent.getIntExtra(CLIENT_TYPE_TAG, 0);
        clientApiVersion = intent.getStringExtra(CLIENT_API_VERSION_TAG);

        switch (clientType) {
            case CLIENT_TYPE_PRINT: {
                if (CLIENT_API_VERSION_V1_7_0.equals(clientApiVersion) || CLIENT_API_VERSION_V1_0_0.equals(clientApiVersion)) {
                    // 如果绑定类型为打印版本 1.7.0 或 1.0.0，则返回打印 Binder V1.1
                    MtLog.w("return MtPrintServiceBinderV1");
                    // Both accepted print versions get the same binder class.
                    mMtPrintBinderV1_1 = new MtPrintBinderV1_1(this, mRemoteCallbackList, this);
                } else {
                    return null;
                }
            }
            break;

            case CLIENT_TYPE_MAINTAIN: {
                if (MAINTAIN_API_VERSION_V1_0_0.equals(clientApiVersion)) {
                    // 如果绑定类型为维护版本 1.0.0，则返回维护 Binder V1.0
                    MtLog.w("return MtMaintainPrinterBinder");
                    // The maintenance binder goes into the same field, so it also serves the test
                    // loop.
                    mMtPrintBinderV1_1 = new MtMaintainPrinterBinder(this, mRemoteCallbackList, this);
                } else {
                    return null;
                }
            }
            break;

            default:
                MtLog.w("Unknown client type:%d", clientType);
                return null;
        }

        if (mMtPrintBinderV1_1 != null) {
            // Only the first call creates the test thread; later binds find the executor already
            // set and return at once.
            startExternalPrintTestThread();
        }

        return mMtPrintBinderV1_1;
    }

    /**
     * 服务销毁时调用，释放资源并执行相关清理操作。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MtLog.w("========= onDestroy MtPrintService =========");

        // 关闭打印机工厂
        MtPrinterFactory.getInstance().shutdown(this);
        // Clearing the flag ends the loop at its next check, after the current 3-second sleep;
        // shutdown lets that running task finish rather than stopping it.
        adbPrintTestRunFlag = false;
        if (EXECUTOR_adbPrintTest != null) {
            EXECUTOR_adbPrintTest.shutdown();
        }
    }

    //=============== 接收打印过程中底层事件消息并通知上层 ===============//

    /**
     * 处理打印机的插拔事件，将事件广播给订阅者。
     * @param printerName 打印机名称。
     * @param iEvent 插拔事件类型。
     */
    @Override
    public void onPlugEvent(String printerName, int iEvent) {
        // RemoteCallbackList allows one broadcast at a time, and running every broadcast on the
        // single EXECUTOR thread keeps begin and finish pairs from overlapping across events.
        EXECUTOR.execute(() -> {
            int i = 0;
            int count = mRemoteCallbackList.beginBroadcast();

            MtLog.d("<== Broadcast(Cnt:%d): Printer %s is %s", count, printerName, (iEvent == MtPrinterFactory.HOT_PLUG_EVENT_UNPLUG) ? " Unplug" : "Plug");
            // Print/Barcode发送插拔事件给订阅者
            while (i < count) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onPlugEvent(printerName, iEvent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                i++;
            }
            // Must follow every beginBroadcast, or the next beginBroadcast throws
            // IllegalStateException.
            mRemoteCallbackList.finishBroadcast();

            MtLog.d("End ");
        });
    }

    /**
     * 处理打印机列表变化事件，将打印机列表变化广播给订阅者。
     * @param strPrinterList 打印机列表。
     */
    @Override
    public void onPrinterListChanged(List<String> strPrinterList) {
        EXECUTOR.execute(() -> {
            int i = 0;
            int count = mRemoteCallbackList.beginBroadcast();

            // The log shows the factory's current list, read when the task runs, which may already
            // differ from the strPrinterList being sent.
            MtLog.w("<== Broadcast(Cnt:%d) PrinterList Changed:%s", count, MtPrinterFactory.getInstance().getPrinterList().toString());
            // 发送打印机列表变化事件给订阅者
            while (i < count) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onPrinterListChanged(strPrinterList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                i++;
            }

            mRemoteCallbackList.finishBroadcast();
            MtLog.d("End ");
        });
    }

    /**
     * 处理打印完成事件，将打印完成结果广播给订阅者。
     * @param iRetCode 打印完成结果码。
     */
    @Override
    public void onPrintFinished(int iRetCode) {
        EXECUTOR.execute(() -> {
            int i = 0;
            int count = mRemoteCallbackList.beginBroadcast();
            MtLog.d("Begin (Ret:%d) subscript:%d", iRetCode, count);
            while (i < count) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onPrintFinished(iRetCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                i++;
            }
            mRemoteCallbackList.finishBroadcast();
            MtLog.d("End ");
        });
    }

    /**
     * 处理校准完成事件，将校准完成结果广播给订阅者。
     * @param iRetCode 校准完成结果码。
     */
    @Override
    public void onCalibrationFinished(int iRetCode) {
        EXECUTOR.execute(() -> {
            int i = 0;
            int count = mRemoteCallbackList.beginBroadcast();

            MtLog.d("End (Ret:%d) subscript:%d", iRetCode, count);
            // 发送校准完成事件给订阅者
            while (i < count) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onCalibrationFinished(iRetCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                i++;
            }
            mRemoteCallbackList.finishBroadcast();
        });
    }

    /**
     * 处理走纸完成事件，将走纸完成结果广播给订阅者。
     * @param iRetCode 走纸完成结果码。
     */
    @Override
    public void onFeedPaperFinished(int iRetCode) {
        EXECUTOR.execute(() -> {
            int i = 0;
            int count = mRemoteCallbackList.beginBroadcast();
            MtLog.d("End (Ret:%d) subscript:%d", iRetCode, count);
            // 发送走纸完成事件给订阅者
            while (i < count) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onFeedPaperFinished(iRetCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                i++;
            }
            mRemoteCallbackList.finishBroadcast();
        });
    }

    /**
     * 获取当前应用程序的版本信息。
     * @param context 上下文对象。
     * @return 返回应用程序的版本信息。
     */
    private String getAppVersion(Context context) {
        // Returns null when the package lookup fails, and the version in the onCreate log line
        // then reads null.
        PackageManager pm = context.getPackageManager();
        String version = null;

        try {
            PackageInfo ainfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = ainfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取指定对象的日志级别。
     * @param objName 对象名称。
     * @return 返回指定对象的日志级别。
     */
    @Override
    public int getLogLevel(String objName) {
        return MtLog.getOutputLevel(objName);
    }

    /**
     * 设置指定对象的日志级别，并保存到配置文件中。
     * @param objName 对象名称。
     * @param level 要设置的日志级别。
     * @return 返回 0 表示设置成功，-6 表示参数错误。
     */
    @Override
    public int setLogLevel(String objName, int level) {
        // The level is saved to the preferences file named by MtLog only after MtLog accepts it,
        // so a refused level is neither applied nor persisted and gives -6.
        int ret = 0;
        if (MtLog.setOutputLevel(objName, level)) {
            MtLog.d("SaveConf: %s Key:%s=%d", MtLog.getConfigFileName(), objName, level);
            MtPreferencesUtil.saveConfiguration(this, MtLog.getConfigFileName(), objName, level);
        } else {
            ret = -6;
        }

        return ret;
    }

    /**
     * 初始化全局日志，配置日志输出相关设置。
     * @param context 上下文对象。
     */
    public static void initGlobalLog(Context context) {
        // The flag is tested inside the lock, so when callers race only the first installs the
        // logger and reads the debug switch; later calls do nothing.
        synchronized (initGlobalLockObj){
            if (!initGlobalLogFlag) {
                MtLog.init(new MtPrintLog());

                //获取底层库和上层打印内容相关联的日志的开关状态：音乐目录下的 labelbitmaplog.txt 内容为 enable=true 时打开
                MtBitmap.setEnableDebug(false);
                // The bitmap debug switch starts off and turns on only when the marker file exists
                // and its read content equals enable=true exactly; a missing file or a null read
                // keeps it off.
                String dbgPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
                if ((new File(dbgPath + File.separator + "labelbitmaplog.txt")).exists()) {
                    String enableDebug = UsbDiskUtil.readFileDataStr(dbgPath, "labelbitmaplog.txt");
                    if (enableDebug != null) {
                        if ("enable=true".equals(enableDebug)) {
                            MtBitmap.setEnableDebug(true);
                        }
                    }
                }
                // Set last and still under the lock, so no caller sees the flag before setup is
                // complete.
                initGlobalLogFlag = true;
            }
        }
    }

    private void startExternalPrintTestThread(){
        // Without a binder there is nothing to print through, so no thread is started.
        if (mMtPrintBinderV1_1 == null) {
            return;
        }
        // One test thread serves every client of this service.
        if (EXECUTOR_adbPrintTest != null) {
            return;
        }

        // Set before the task is submitted so the loop's first check sees true.
        adbPrintTestRunFlag = true;

        EXECUTOR_adbPrintTest = Executors.newSingleThreadExecutor();
        EXECUTOR_adbPrintTest.execute(() -> {
            String rootPath, filePath;
            File file;

            // 每3秒检查一次测试命令文件，存在时打印测试图片
            while (!Thread.currentThread().isInterrupted() && adbPrintTestRunFlag) {
                try
                {
                    Thread.sleep(3000);

                    rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
                    filePath = rootPath + File.separator + "printtestcmd.txt";
                    file = new File(filePath);

                    // Nothing here deletes the marker file, so each 3-second pass prints again
                    // until the file is removed.
                    if (file.exists()) {
                        // Prints the bundled asset 448x320.bmp on the 2-inch label printer with
                        // gravity 0 and zero intervals.
                        dbg_printPic("448x320.bmp", (byte)0x00, 0);
                    }
                } catch (Exception e) {
                    // Any exception, from the sleep or from printing, is printed, and the loop
                    // goes on to its next check.
                    e.printStackTrace();
                }
            }
        });
    }

    private void dbg_printPic(String picPath, byte gravity, int intervals) {
        // Loads the picture from the app's assets and returns quietly if it is missing; print
        // errors are caught so the test loop keeps running, and the result object is discarded.
        if (mMtPrintBinderV1_1 == null) {
            return;
        }

        Bitmap bm = MtAssetsUtil.openPictureInAsset(this, picPath);
        if (bm == null) {
            return;
        }
        try {
            MtPrintResult printResult = new MtPrintResult();
            mMtPrintBinderV1_1.printBitmap(MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH, bm, gravity, intervals, printResult);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
