package com.mt.retail.platform.interfacemodule;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.core.util.Pair;

import com.mt.retail.mtutil.MtLog;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that tracks USB devices by their <VID, PID> pair, so two plugged devices with the same
 * pair share one table entry.
 */
class InterfaceManagerUsb {

    private static final String ACTION_DEVICE_PERMISSION = "com.mt.retail.USB_PERMISSION";
    private static final String INTERFACE_NAME_NOT_FOUND = "Not Found Interface";

    private static volatile InterfaceManagerUsb mInstance;
    // key: USB <VID, PID>, value: the usb interface of this device.
    private ConcurrentHashMap<Pair<Integer, Integer>, MtInterfaceUsb> mMtUsbInterfaceTable = new ConcurrentHashMap<>();
    // key: USB <VID, PID>, value: false --> request permission failed, true --> request permission success.
    private ConcurrentHashMap< Pair<Integer, Integer>, Boolean> mMtUsbAuthTable = new ConcurrentHashMap<>();

    private IInterfaceInfoCallback mInterfaceInfoCallback;
    private IApplyPortNumberCallback mApplyPortNumberCallback;
    private IInterfaceChangedListener mInterfaceChangedListener;

    /**
     * Base delay for permission retries; the retry handler multiplies it by the retry count, so
     * the delays are 600, 1200, 1800 ms and so on.
     */
    private static int  RESEND_INTERVAL_MS      = 600;
    /**
     * Static and never reset, so the limit of 5 retries counts across every init call and every
     * handler retry.
     */
    private static int  m_ResentRequestCnt      = 0;
    /**
     * Never assigned, so it keeps the default 0; it only has to match between the sender and the
     * handler.
     */
    private static int  MSG_TYPE_USB_AUTH;
    private HandlerThread  m_UsbAuthThread;
    private Handler        m_UsbAuthThreadHandler;

    /**
     * private constructor.
     */
    private InterfaceManagerUsb() { }



    /**
     * Get InterfaceManagerUsb's instance.
     * @return return InterfaceManagerUsb's instance.
     */
    static InterfaceManagerUsb getInstance() {
        if (mInstance == null) {
            synchronized(InterfaceManagerUsb.class) {
                if (mInstance == null) {
                    mInstance = new InterfaceManagerUsb();
                }
            }
        }
        return mInstance;
    }

    synchronized void init(Context context, IInterfaceInfoCallback interfaceInfoCallback, IApplyPortNumberCallback applyPortNumberCallback,
                           IInterfaceChangedListener portChangedListener) {
        // Callbacks are stored before the receiver is registered and the scan runs, because both
        // of those use them straight away.
        mInterfaceInfoCallback = interfaceInfoCallback;
        mApplyPortNumberCallback = applyPortNumberCallback;
        mInterfaceChangedListener = portChangedListener;
        // register USB broadcast for PLUG listener and scan USB already plug device(list)
        initUsbAuthThread();
        registerUSBReceiver(context);
        scanUSBDevice(context);
        // Schedules the first permission retry pass; the post-increment means this counts as one
        // of the 5 allowed retries.
        if (m_ResentRequestCnt++ < 5) {
            sendDelayMsgToUsbAuthThread(context, RESEND_INTERVAL_MS);
        }
    }


    private void sendDelayMsgToUsbAuthThread(Context context , long delayMillis) throws IllegalStateException {
        Message msg  = Message.obtain();
        msg.what = MSG_TYPE_USB_AUTH;
        msg.obj = context;
        // Throws IllegalStateException if init has not created the handler yet.
        m_UsbAuthThreadHandler.sendMessageDelayed(msg, delayMillis);
    }

    synchronized void shutdown(Context context) {
        unregisterUSBReceiver(context);
        m_UsbAuthThread.quit();
        // Removal listeners are not called for the entries cleared here, and the auth table is
        // left as it is.
        mMtUsbInterfaceTable.clear();
    }

    /**
     * register USB event broadcast
     * @param context the Context that is for registering the broadcast receiver(mUsbEventReceiver).
     */
    private void registerUSBReceiver(Context context) {
        // register usb event broadcast
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The custom permission action goes through the same receiver as attach and detach, so the
        // permission result shows up as a plain action.
        usbFilter.addAction(ACTION_DEVICE_PERMISSION);
        context.registerReceiver(mUsbEventReceiver, usbFilter);
    }

    /**
     * un register USB broadcast.
     * @param context the Context that is for unregistering the broadcast receiver(mUsbEventReceiver).
     */
    private void unregisterUSBReceiver(Context context) {
        // unregister usb event broadcast
        context.unregisterReceiver(mUsbEventReceiver);
    }

    /**
     * scan all supply usb device , then process it.
     * @param context the Context that look up system Service.
     */
    private synchronized void scanUSBDevice(Context context) {
        UsbManager usbManager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            MtLog.d("Scan Usb List: <%#x, %#x>", device.getVendorId(), device.getProductId());
            if (isMtUsbDevice(device)) {
                // A device without permission gets a request and is marked false in the auth
                // table, so the retry thread scans again later; it is not added now.
                if (isNoPermission(context, device)) {
                    MtLog.w("[scanUSBDevice] No Permission: (%#x, %#x), Send Request", device.getVendorId(),  device.getProductId());
                    requestPermission(context, device);
                    // Store Permission Table, and Send MSG_TYPE_USB_AUTH to process it.
                    mMtUsbAuthTable.put(new Pair<>(device.getVendorId(), device.getProductId()), false);
                    continue;
                }

                // Same VID, PID and serial means this device was already added, so it is skipped
                // to avoid a second port number and add event.
                if (isExistSameUsbDev(device)) {
                    MtLog.v("This USB dev (%#x,%#x) is existed! Skip it.", device.getVendorId(), device.getProductId());
                    continue;
                }





                MtLog.w("==>[scanUSBDevice] Permission Add Usb(%#x, %#x) device: %s", device.getVendorId(), device.getProductId(),
                        getInterfaceDescription(getUsbPortType(device.getVendorId(), device.getProductId())));
                addUsbDevice(context, device);

                // Marked true only after it has been added, which tells the retry loop that this
                // device needs no more retries.
                mMtUsbAuthTable.put(new Pair<>(device.getVendorId(), device.getProductId()), true);
            }
        }
    }

    /**
     * init UsbAuthThread and its Handler, which rescans the usb devices and retries pending permission requests.
     */
    private void  initUsbAuthThread() {
        m_UsbAuthThread = new HandlerThread("UsbAuthThread");
        m_UsbAuthThread.start();
        MtLog.w(" Start UsbAuthThread ok");
        m_UsbAuthThreadHandler = new Handler(m_UsbAuthThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if ( msg.what == MSG_TYPE_USB_AUTH ) {
                    // An empty table means no Mt device was found, so no further retries are
                    // scheduled.
                    if (mMtUsbAuthTable.size() == 0) {
                        MtLog.w("Permission AuthTable is empty.");
                        return;
                    }

                    // Each loop pass rescans every device; the loop stops at the first entry still
                    // false and schedules one more try with a longer delay, for example 600 ms
                    // times the count.
                    for (Boolean authResult : mMtUsbAuthTable.values()) {
                        scanUSBDevice((Context)msg.obj);

                        if (!authResult && m_ResentRequestCnt++ < 5) {
                            MtLog.w("Permission  %d < 5.", m_ResentRequestCnt);
                            sendDelayMsgToUsbAuthThread((Context)msg.obj, RESEND_INTERVAL_MS * m_ResentRequestCnt);
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * check has related usb permission
     */
    private boolean isNoPermission(Context context, UsbDevice device) {
        UsbManager usbManager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(device);
        return !hasPermission;
    }

    // Request for USB permission
    private void requestPermission(Context context, UsbDevice device) {
        UsbManager usbManager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The intent names this package and stays mutable, so only this app gets the result, as
        // ACTION_DEVICE_PERMISSION with the device in EXTRA_DEVICE and the answer in
        // EXTRA_PERMISSION_GRANTED.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_DEVICE_PERMISSION).setPackage(context.getPackageName()),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0);
        usbManager.requestPermission(device, permissionIntent);
    }

    private BroadcastReceiver mUsbEventReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Filtering happens before the action is checked, so broadcasts for non-Mt devices are
            // ignored for every action.
            if (!isMtUsbDevice(device)) {
                return;
            }

            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // plug in
                MtLog.w("1. New USB device %s is plugged.", device.getDeviceName());
                // Without permission, the attach is deferred; the ACTION_DEVICE_PERMISSION branch
                // adds the device once the broadcast arrives.
                if (isNoPermission(context, device)) {
                    MtLog.w("[UsbPrinter:Plug] No Permission, send request.");
                    requestPermission(context, device);
                } else {
                    MtLog.w("==> [UsbPrinter:Plug] Add Usb(%#x, %#x) device: %s", device.getVendorId(), device.getProductId(),
                            getInterfaceDescription(getUsbPortType(device.getVendorId(), device.getProductId())));
                    addUsbDevice(context, device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // plug out
                MtLog.w("[UsbPrinter:unPlug] 2.  USB device %s is removed. ", device.getDeviceName());
                delUsbDevice(device);
            } else if (ACTION_DEVICE_PERMISSION.equals(action)) {
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    MtLog.w("[UsbPrinter:Plug] Permission denied: (%#x, %#x)", device.getVendorId(), device.getProductId());
                    return;
                }
                // get the USB permission
                MtLog.w("==> [UsbPrinter:Plug] Permission & Add Usb(%#x, %#x) device: %s", device.getVendorId(), device.getProductId(),
                        getInterfaceDescription(getUsbPortType(device.getVendorId(), device.getProductId())));
                // Both a scan and this broadcast may try to add the same device, so the serial
                // check and the add are made under the lock that the scan holds.
                synchronized (InterfaceManagerUsb.this) {
                    if (isExistSameUsbDev(device)) {
                        MtLog.w("[ACTION_DEVICE_PERMISSION] This USB dev (%#x,%#x) is existed! Skip it.", device.getVendorId(), device.getProductId());
                        return;
                    }
                    addUsbDevice(context, device);
                    // Force to scan all usb device.
                    scanUSBDevice(context);
                    mMtUsbAuthTable.put(new Pair<>(device.getVendorId(), device.getProductId()), true);
                }
            }
        }
    };


    /**
     * add the usb device.
     * @param context the Context that look up system Service.
     * @param device the given usb device.
     */
    private synchronized void  addUsbDevice(Context context, UsbDevice device) {
        // Same key and serial: the entry is replaced anyway, with a new port number and a new add
        // event.
        if (isExistSameUsbDev(device)) {
            MtLog.e("This USB dev (%#x,%#x) is existed! Over Write it.", device.getVendorId(), device.getProductId());
        }
        UsbManager usbManager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Every add takes a fresh port number, so a device that is re-plugged gets a new one.
        MtInterfaceUsb newInterface = new MtInterfaceUsb(mApplyPortNumberCallback.getNewPortNo(),
                getUsbPortType(device.getVendorId(), device.getProductId()), device, usbManager);
        mMtUsbInterfaceTable.put(new Pair<>(device.getVendorId(), device.getProductId()), newInterface);
        notifyAddNewPort(newInterface);
    }

    /**
     * delete the usb device.
     * @param device the given usb device.
     */
    private synchronized void delUsbDevice(UsbDevice device) {
        MtInterfaceUsb oldInterface = mMtUsbInterfaceTable.get(new Pair<>(device.getVendorId(), device.getProductId()));
        if (oldInterface == null) return;

        MtLog.w("Delete %s PortNo:%d, <%#x,%#x> SerialNo:%s", mInterfaceInfoCallback.getInterfaceDescription(oldInterface.getInterfaceType()),
                oldInterface.getPortNo(), oldInterface.getVID(), oldInterface.getPID(), oldInterface.getSerialNumber());
        // The listener is called while the entry is still in the table; the two-argument remove
        // then only removes it if it still maps to this same interface.
        mInterfaceChangedListener.onDeleteDevice(oldInterface);
        mMtUsbInterfaceTable.remove(new Pair<>(oldInterface.getVID(), oldInterface.getPID()), oldInterface);
    }

    private int getUsbPortType(int vid, int pid) {
        // With no callback set, the type is 0.
        return ((null != mInterfaceInfoCallback) ? mInterfaceInfoCallback.getUsbPortType(vid, pid) : 0);
    }

    /**
     * check the given usb device which is Mt's device or not.
     * @param device, the given usb device.
     * @return true, Mt's device. otherwise not.
     */
    private boolean isMtUsbDevice(UsbDevice device) {
        if (isMtUsbInterface(device.getVendorId(), device.getProductId())) {
            return true;
        }
        return false;
    }

    /**
     * check this USB device is existed or not.
     * @param device the given usb device.
     * @return true, it is existed. otherwise not.
     */
    private boolean isExistSameUsbDev(UsbDevice device) {
        if (mMtUsbInterfaceTable.size() == 0) return false;

        MtInterfaceUsb sameDeviceUSB = mMtUsbInterfaceTable.get(new Pair<>(device.getVendorId(), device.getProductId()));
        // Two devices with the same VID and PID but different serials are not the same; the new
        // one would overwrite the table entry.
        return (sameDeviceUSB != null ? sameDeviceUSB.getSerialNumber().equals(device.getSerialNumber()) : false);
    }

    private boolean isLoadCellInterface(int vid, int pid) {
        // The type is treated as a bit mask, so any type with the 0x1000 bit set counts as a load
        // cell.
        return ((getUsbPortType(vid, pid) & MtInterfaceDescription.MT_DEVICE_TYPE_LOAD_CELL) != 0);
    }

    private boolean isMtUsbInterface(int vid, int pid) {
        return ((mInterfaceInfoCallback != null) ? mInterfaceInfoCallback.isMtUsbInterface(vid, pid) : false);
    }

    private String getInterfaceDescription(int interfaceType) {
        return ((mInterfaceInfoCallback != null) ? mInterfaceInfoCallback.getInterfaceDescription(interfaceType) : INTERFACE_NAME_NOT_FOUND);
    }

    private void notifyAddNewPort(MtInterfaceUsb newInterface) {
        mInterfaceChangedListener.onAddNewDevice(newInterface);
    }
}
