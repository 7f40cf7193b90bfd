/*
 * Wraps a byte array as a Parcelable so it can cross a binder call. writeToParcel writes the
 * array, and CREATOR reads it back through the Parcel constructor in the same form.
 */
package com.mt.retail.platform.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a client's raw bytes (e.g. an ESC/POS stream for setExtCommand) through AIDL.
 */
public class MtByteArray implements Parcelable {
    private byte[] mBytes;

    /**
     * The array is kept by reference, not copied.
     */
    public MtByteArray(byte[] bytes) {
        mBytes = bytes;
    }

    protected MtByteArray(Parcel in) {
        // createByteArray reads back what writeByteArray wrote, and a null array comes back as
        // null.
        mBytes = in.createByteArray();
    }

    public static final Creator<MtByteArray> CREATOR = new Creator<MtByteArray>() {
        @Override
        public MtByteArray createFromParcel(Parcel in) {
            return new MtByteArray(in);
        }

        @Override
        public MtByteArray[] newArray(int size) {
            return new MtByteArray[size];
        }
    };

    /**
     * Returns the held array itself, so changes made through it are seen by this object.
     */
    public byte[] get_byte() {
        return mBytes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(mBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
