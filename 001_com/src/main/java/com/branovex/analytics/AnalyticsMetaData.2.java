package com.branovex.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This class specifies the meta data used by analytics sessions
 */
public class AnalyticsMetaData implements Parcelable {

    /**
     * Parcel fields are read back in the exact order writeToParcel writes them, so reordering,
     * adding or removing a field must be done in both places at once.
     */
    public final boolean live;
    @NonNull
    public final String assetId;
    @Nullable
    public String viewerId;
    public int durationSeconds;
    @NonNull
    public final Bundle extra;

    public AnalyticsMetaData(boolean live, @NonNull String assetId) {
        // The annotation is not checked at run time, so a null asset ID is rejected here instead.
        if (assetId == null) {
            throw new NullPointerException("NULL asset ID not permitted!");
        }

        this.live = live;
        this.assetId = assetId;
        this.extra = new Bundle();
    }



    protected AnalyticsMetaData(Parcel in) {
        // The flag is written as byte 1 or 0.
        live = in.readByte() == 1;
        assetId = in.readString();
        viewerId = in.readString();
        durationSeconds = in.readInt();
        extra = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeString(assetId);
        dest.writeString(viewerId);
        dest.writeInt(durationSeconds);
        dest.writeBundle(extra);
    }

    public static final Creator<AnalyticsMetaData> CREATOR = new Creator<AnalyticsMetaData>() {
        @Override
        public AnalyticsMetaData createFromParcel(Parcel in) {
            return new AnalyticsMetaData(in);
        }

        @Override
        public AnalyticsMetaData[] newArray(int size) {
            return new AnalyticsMetaData[size];
        }
    };

}
