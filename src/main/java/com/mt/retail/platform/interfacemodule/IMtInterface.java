package com.mt.retail.platform.interfacemodule;

import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtReturnResult;

/**
 * The base class for the MtLib's interface. Client could implement the own interface.
 */
public interface IMtInterface extends IMtReturnCodeConstants {

    /**
     * Get the interface type that is also used as identity of this interface.
     * @return the interface type.
     */
    int getInterfaceType();


    /**
     * Get the port number.
     * @return the port number.
     */
    int getPortNo();

    /**
     * Open this interface.
     * @return true, open successfully. false, open failed.
     */
    boolean open();


    /**
     * write data to this interface.
     * @param data: the data for sending.
     * @return the written result.
     */
    int write(byte[] data);


    /**
     * read data from this interface.
     * @param outbuf, the result output buffer.
     * @param bufferSize, the actually readBytes
     * @return MtReturnResult
     */
    MtReturnResult read(byte[] outbuf, int bufferSize);

    /**
     * close this interface.
     */
    boolean close();
}
