package com.mt.retail.platform.interfacemodule;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtReturnResult;

/**
 * <pre>
 *     desc   : This object is used to control the USB interface.
 *              Including open, close, read and write.
 * </pre>
 * TODO ⚠只实现 单一端点。若有其他设备连接，如多口的加密狗, 代码需要作修改！
 *
 */
public class MtInterfaceUsb implements IMtInterface {
    private int mLogicPortNo;
    private int mPortType;
    
    private UsbManager   mSysUsbManager;
    private UsbDevice    mUsbDevice;
    private UsbEndpoint  mUsbEpIn, mUsbEpOut;
    private UsbDeviceConnection mDeviceConnection;

    private boolean isUsbDeviceOK;  
   
    private int    mVID; //Vendor ID
    private int    mPID; //Product ID
    private String mSerialNumber; //USB device SerialNumber
    
    /**
     * This is in milliseconds and applies to every transfer made by writeDataMethod.
     */
    private final static int WRITE_TIMEOUT = 10000;
    
    
    /**
     * Constructor of MtInterfaceUsb
     * 
     * @param logicPortNo logic port No.
     * @param interfaceType interface type
     * @param usbDevice USB Device
     * @param sysUsbManager System USB manager
     */
    MtInterfaceUsb(int logicPortNo, int interfaceType, UsbDevice usbDevice, UsbManager sysUsbManager) {
        this.mLogicPortNo = logicPortNo;
        this.mPortType = interfaceType;
        this.mSysUsbManager = sysUsbManager;
        this.mUsbDevice = usbDevice;
        
        mVID = mUsbDevice.getVendorId();
        mPID = mUsbDevice.getProductId();
        // This can be null, for example when the device has no serial string or permission has not
        // been granted.
        mSerialNumber = mUsbDevice.getSerialNumber();
        
        // The port starts unusable until open finds both an IN and an OUT endpoint.
        isUsbDeviceOK = false; //default not open/connected
    }
    
    private void setEndpointIn(UsbEndpoint endpointIn) {
        this.mUsbEpIn = endpointIn;
    }

    private void setEndpointOut(UsbEndpoint endpointOut) {
        this.mUsbEpOut = endpointOut;
    }
    
    private void setConnection(UsbDeviceConnection connection) {
        this.mDeviceConnection = connection;
    }
        
    private void setUsbDeviceStatus(boolean isOk) {
        isUsbDeviceOK = isOk;
    }
    
    /**
     * Open USB Device (Port).<br>
     *      This function must be called first before USB communication with peripherals!
     * @return boolean, status of open USB port.
     *         TRUE: Open port successfully<br>
     *         FALSE: Open port fail
     */
    @Override
    public synchronized boolean open() {        
        // A second open keeps the existing connection and endpoints instead of opening the device
        // again.
        if (isUsbDeviceOK) {
            MtLog.w("USB port have been opened!");
            return true; //already open. do nothing
        }
        MtLog.d("open USB Port. Begin");
        
        UsbDeviceConnection connection;
        
        try {
            connection = mSysUsbManager.openDevice(mUsbDevice);
            if (null == connection) {
                // The short pause before reporting failure spaces out quick retries by the caller.
                Thread.sleep(50); //some delay time
                MtLog.w("USB port Open Fail!");
                return false; 
            }
        } catch (Exception e) {
            e.printStackTrace();
            MtLog.w("USB port Open Fail (by exception)!");
            return false; // <<<<<<====== return FALSE (Open fail)
        }
        
        // The connection is stored before the interfaces are checked; it is closed again below if
        // no endpoint pair is found.
        setConnection(connection);
                
        int intIndex;
        int ifaceCnt = mUsbDevice.getInterfaceCount();
        for (intIndex = 0; intIndex < ifaceCnt; intIndex++) {
            UsbInterface iface = mUsbDevice.getInterface(intIndex);
            if (UsbConstants.USB_CLASS_HID == (iface.getInterfaceClass())
                    || UsbConstants.USB_CLASS_PRINTER == (iface.getInterfaceClass())
                    || UsbConstants.USB_CLASS_CDC_DATA == (iface.getInterfaceClass())
                    || UsbConstants.USB_CLASS_COMM == (iface.getInterfaceClass())
               ) 
            {
                MtLog.d("Find the right USB Port. interfaceIndex:" + intIndex + " class:" + iface.getInterfaceClass());
                
                // Passing true forces the kernel driver off the interface, so the app gets
                // exclusive access to its endpoints.
                if (connection.claimInterface(iface, true)) {
                    //default DETACH from kernal
                } else {
                    connection.close();
                    setUsbDeviceStatus(false);
                    MtLog.w("ClaimInterface USB port fail!");
                    return false; // <<<<<<====== return FALSE (Open fail)
                }
                
                // These flags are per interface, so the endpoint pair must come from a single
                // matching interface.
                boolean isUsbOutSet = false, isUsbInSet = false;
                int i, epCnt = iface.getEndpointCount();
                for (i = 0; i < epCnt; i++) {
                    UsbEndpoint ep = iface.getEndpoint(i); 
                    
                    // Only bulk and interrupt endpoints are taken. Control and isochronous
                    // endpoints are skipped.
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK 
                            || ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
                    {
                        // A later endpoint with the same direction replaces an earlier one, until
                        // both directions are found.
                        if ( ep.getDirection() == UsbConstants.USB_DIR_OUT ) {
                            setEndpointOut(ep);
                            isUsbOutSet = true;
                        } 
                        
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {                        
                            setEndpointIn(ep);
                            isUsbInSet = true;
                        } 
                    }
                    
                    // The port is marked usable only once both an IN and an OUT endpoint exist.
                    // Until then read and write return -5.
                    if (isUsbOutSet && isUsbInSet) {
                        MtLog.d("Open USB %s Port Success~ (EpIn:%d, EpOut:%d)",
                                iface.getName(),
                                mUsbEpIn.getEndpointNumber(),
                                mUsbEpOut.getEndpointNumber());
                        setUsbDeviceStatus(true);
                        // This only leaves the endpoint loop. The interface loop keeps running, so
                        // a later matching interface is still claimed and may replace the
                        // endpoints.
                        break; // get the right USB end point, break, use it!
                    }
                }// endof for
                
            } else { 
                MtLog.v("Not the interface type that we wanted! Index:"+intIndex+" class:"+iface.getInterfaceClass());
            }
        }// endof for
        
        MtLog.d("Open USB Device End.");
        // Without an endpoint pair the port is unusable: the connection is closed and open fails.
        if (!isUsbDeviceOK) {
            connection.close();
        }
        return isUsbDeviceOK;
    }

    /**
     * Close USB device(port)
     * @return boolean, always TRUE
     */
    @Override
    public synchronized boolean close() {
        MtLog.i("Close USB Port.");
        // The connection is closed only when the port was marked usable. Calling close twice is
        // harmless.
        if (isUsbDeviceOK) {
            mDeviceConnection.close();
            setUsbDeviceStatus(false);
        }
        return true; // <<<<<<====== return TRUE (closed or never open)
    }
    
    
    /**     
     * Read response/form peripherals
     * @param rcvBuff Buffer to store data. Max_Len same as buff.length
     * @param timeout_ms Read Timeout
     * @return result with code <code>-5</code> if the port is not open,<br>
     *         result with code <code>-7</code> if the read failed,<br>
     *         otherwise the number of bytes read and the buffer
     */
    @Override
    public synchronized MtReturnResult read(byte[] rcvBuff, int timeout_ms) {
        if (!isUsbDeviceOK) {
            return new MtReturnResult(-5); // port closed
        }
        
        // One bulk transfer of up to rcvBuff.length bytes. A short read is returned as it is, with
        // no looping.
        int ret = mDeviceConnection.bulkTransfer(mUsbEpIn, rcvBuff, rcvBuff.length, timeout_ms);
        
        // A negative return from bulkTransfer means failure or timeout. Zero is passed through as
        // a successful read of 0 bytes.
        if (ret < 0 ) { //Failed!
            MtLog.w("USB port read failed: ret :" + ret + " EpIn:" + mUsbEpIn.getEndpointNumber());
            return new MtReturnResult(-7); // read failed
        } else {
            // The caller's own buffer is returned with the byte count. Only the first ret bytes
            // are valid.
            return new MtReturnResult(ret, rcvBuff);
        }
    }
    
    
    /**
     * Write data to device
     * @param writeBuff Buffer to send out
     * @return -5: port closed<br>
     *         -7: write failed<br>
     *         otherwise the length of writeBuff
     */
    @Override
    public synchronized int write(byte[] writeBuff) {
        if (!isUsbDeviceOK) {
            return -5; // port closed
        }
        
        return writeDataMethod(writeBuff);
    }
    
    /**
     * Sends the remaining data in one bulk transfer after another until all is sent,
     * a transfer sends nothing, or a transfer fails.
     * 
     * @param buffByteSend data to send
     * @return int: -7 transfer failed<br>
     *         int: otherwise the length of buffByteSend
     */
    private int writeDataMethod(byte[] buffByteSend) {
        int ret;

        int remainLen  = buffByteSend.length;
        int sumLength = 0;
        // Each pass resends from offset sumLength with the still-unsent count, so a short transfer
        // continues where the last one stopped. For example, 100 bytes sent as 64 then 36 gives
        // offsets 0 and 64.
        do {
            //OK 要发送
            ret = mDeviceConnection.bulkTransfer(mUsbEpOut, buffByteSend, sumLength, remainLen, WRITE_TIMEOUT); //Timeout: 10s
            
            if ( ret < 0 ) {
                MtLog.w("USB write failed: ret :%d, len:%d, EpOut:%d", ret,
                        buffByteSend.length, mUsbEpOut.getEndpointNumber());
                return -7; // write failed
            }
            
            remainLen = remainLen - ret;
            sumLength += ret;
        } while ( ret > 0 && remainLen > 0 );
        
        // On success the caller gets the requested length, not a count returned by the transfers.
        return buffByteSend.length;
    }
    
    /**
     * Sends the data in chunks of at most the endpoint's max packet size.
     */
    private int writeDataMethod2(byte[] buffByteSend) {
        int timeOut_ms = 0;
        int packSize = mUsbEpOut.getMaxPacketSize();
        int actualSent = 0 ; // 1个packet发送后所实际发送了的数据长度
        
        // The first chunk is capped at the max packet size. For example, with a packet size of 64,
        // a 150-byte buffer goes out as 64, 64 and 22.
        int remainLen = ((buffByteSend.length >= packSize) ? packSize : buffByteSend.length);
        int sumLength = 0;
        do {
            //OK 要发送
            actualSent = mDeviceConnection.bulkTransfer(mUsbEpOut, buffByteSend, sumLength, remainLen, timeOut_ms);
            
            if ( actualSent < 0 ) {
                MtLog.w("USB write failed: ret :" + actualSent + " len:" + buffByteSend.length + ", EpOut:" + mUsbEpOut.getEndpointNumber());
                return -7; // write failed
            }
            
            sumLength += actualSent;
            MtLog.v("USB write len:"+actualSent+" sum:"+sumLength+" /Total:"+buffByteSend.length);
            
            // After each chunk the next length is whatever is left, capped again at one packet.
            remainLen = buffByteSend.length-sumLength;
            if (remainLen >= packSize) {
                remainLen = packSize;
            } else {
                remainLen = buffByteSend.length-sumLength;
            }
        } while ( actualSent > 0 && remainLen > 0 );
        
        return buffByteSend.length;
    }
    
    
    @Override
    public int getPortNo() {
        return mLogicPortNo;
    }
    
    @Override
    public int getInterfaceType() {
        return mPortType;
    }
    
    public String getSerialNumber() {
        return mSerialNumber;
    }
    
    public int getVID() {
        return mVID;
    }
    
    public int getPID() {
        return mPID;
    }

    @Override
    public String toString() {
        // The VID and PID are shown in hex, without padding.
        return  "[MtInterfaceUsb] VID:" + Integer.toHexString(mVID) + "; PID:" + Integer.toHexString(mPID);
    }
}
