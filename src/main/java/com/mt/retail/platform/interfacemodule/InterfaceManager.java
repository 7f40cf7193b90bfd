package com.mt.retail.platform.interfacemodule;

import android.content.Context;

/**
 * It is interface management class which manages all protocol layer interface instances.
 * <p>
 * Note: all classes's APIs are Thread-safety.
 */ 

public class InterfaceManager implements IApplyPortNumberCallback {

    /**
     * The InterfaceManagerUsb object
     */
    private InterfaceManagerUsb mUsbInterfaceManager;



    /**
     * Next value handed out by getNewPortNo(); each call returns it and then adds one, so the
     * numbers go 1, 2, 3 and are never reused for the life of this object.
     */
    private int mLogicalPortNo = 1;

    static private volatile InterfaceManager mInstance;



    /**
     * private constructor.
     */
    private InterfaceManager() {}



    /**
     * Get InterfaceManager's instance.
     * @return return InterfaceManager's instance.
     */
    static public InterfaceManager getInstance() {
        if (mInstance == null) {
            synchronized(InterfaceManager.class) {
                if (mInstance == null) {
                    mInstance = new InterfaceManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Init the InterfaceManager for scanning all kinds of interfaces callback portChangedListener listener.
     * User needn't care about the used type of interfaces.
     * @param context the given Context used to receive the broadcast UsbDevice(Attached/Detached)
     * @param interfaceInfoCallback alows the client can provide its own IInterfaceInfoCallback's implementation.
     * @param portChangedListener IInterfaceChangedListener's implementation which provides  interfaces changed
     *                            callback events,such as new comer or be deleted.
     */
    public void init(Context context, IInterfaceInfoCallback interfaceInfoCallback, IInterfaceChangedListener portChangedListener) {
        // The class's lock, as shutdown takes it, so the two never run at once.
        synchronized (InterfaceManager.class) {
            if (mUsbInterfaceManager == null) {
                mUsbInterfaceManager = InterfaceManagerUsb.getInstance();
            }
            // Passes this manager as the port number source, so every USB interface gets its number
            // from getNewPortNo() below.
            mUsbInterfaceManager.init(context, interfaceInfoCallback, this, portChangedListener);
        }
    }

    /**
     * Shutdown the InterfaceManager.
     * @param context the given Context used to receive the broadcast UsbDevice(Attached/Detached)
     */
    static public synchronized void shutdown(Context context) {
        // Static and guarded by nulls, so calling it before init, or twice, does nothing more; the
        // instance itself is kept and can be re-inited.
        if (mInstance != null) {
            if (mInstance.mUsbInterfaceManager != null) {
                mInstance.mUsbInterfaceManager.shutdown(context);
                mInstance.mUsbInterfaceManager = null;
            }
        }
    }



    /**
     * @Override IApplyPortNumberCallback's method: API getNewPortNo().
     * Provide a increasing port number starting with 1
     * @return a new port number.
     */
    @Override
    public synchronized int getNewPortNo() {
        // Post-increment: returns the current value and then advances it, for example 1 then 2;
        // synchronized so two callers never get the same number.
        return mLogicalPortNo++;
    }

}
