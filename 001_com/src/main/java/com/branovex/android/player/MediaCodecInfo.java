package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Util;

/**
 * A preferred decoder for a mime type, as set with {@link PlayerConfig.Builder}. The mime types
 * "video" and "audio" stand for every video or audio type.
 */
public final class MediaCodecInfo implements Parcelable {

    /**
     * The mime type the codec is preferred for, or "video" / "audio" for all of that kind.
     */
    @NonNull
    public final String mimeType;

    /**
     * The name of the decoder, as reported by the platform. {@code null} removes a preference.
     */
    @Nullable
    public final String codecName;

    public MediaCodecInfo(@NonNull String mimeType, @Nullable String codecName) {
        this.mimeType = mimeType;
        this.codecName = codecName;
    }

    /**
     * Read order must match writeToParcel: mimeType, then codecName.
     */
    protected MediaCodecInfo(Parcel in) {
        this.mimeType = in.readString();
        this.codecName = in.readString();
    }

    public static final Creator<MediaCodecInfo> CREATOR = new Creator<MediaCodecInfo>() {
        public MediaCodecInfo createFromParcel(Parcel in) {
            return new MediaCodecInfo(in);
        }

        public MediaCodecInfo[] newArray(int size) {
            return new MediaCodecInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mimeType);
        dest.writeString(this.codecName);
    }

    @Override
    public String toString() {
        return mimeType + ": " + codecName;
    }

    @Override
    public int hashCode() {
        int result = mimeType != null ? mimeType.hashCode() : 0;
        result = 31 * result + (codecName != null ? codecName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MediaCodecInfo other = (MediaCodecInfo) obj;
        return Util.areEqual(mimeType, other.mimeType)
                && Util.areEqual(codecName, other.codecName);
    }
}
