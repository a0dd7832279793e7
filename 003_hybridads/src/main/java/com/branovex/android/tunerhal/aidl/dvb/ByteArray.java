package com.branovex.android.tunerhal.aidl.dvb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * The tuner HAL's parcelable of a byte array (codec-specific data, HDR static info), as the aidl
 * tool would generate it, with the builder its callers use.
 */
public final class ByteArray implements Parcelable {

    @Nullable
    public final byte[] bytes;

    private ByteArray(@Nullable byte[] bytes) {
        this.bytes = bytes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        @Nullable
        private byte[] bytes;

        public Builder setBytes(@Nullable byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public ByteArray build() {
            return new ByteArray(bytes);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ByteArray> CREATOR = new Creator<ByteArray>() {
        @Override
        public ByteArray createFromParcel(Parcel in) {
            return new ByteArray(in.createByteArray());
        }

        @Override
        public ByteArray[] newArray(int size) {
            return new ByteArray[size];
        }
    };
}
