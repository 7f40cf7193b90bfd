/*
 * Parcelable that carries a return code and a message so a binder call can pass both back to the
 * client; MtMaintainPrinterBinder.read fills the message. writeToParcel writes the int and then
 * the string, and the Parcel constructor and readFromParcel must read in that same order or the
 * fields are misread.
 */
package com.mt.retail.platform.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class MtPrintResult implements Parcelable {
    private int mReturnCode;
    private String mMsg;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mReturnCode);
        dest.writeString(mMsg);
    }

    public MtPrintResult() {

    }

    protected MtPrintResult(Parcel in) {
        mReturnCode = in.readInt();
        mMsg = in.readString();
    }

    /**
     * Fills an existing object in place, which AIDL uses for out and inout parameters instead of
     * CREATOR.
     */
    public void readFromParcel(Parcel in) {
        mReturnCode = in.readInt();
        mMsg = in.readString();
    }

    public static final Creator<MtPrintResult> CREATOR = new Creator<MtPrintResult>() {
        @Override
        public MtPrintResult createFromParcel(Parcel in) {
            return new MtPrintResult(in);
        }

        @Override
        public MtPrintResult[] newArray(int size) {
            return new MtPrintResult[size];
        }
    };

    public int getReturnCode() {
        return mReturnCode;
    }

    public void setReturnCode(int returnCode) {
        this.mReturnCode = returnCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
