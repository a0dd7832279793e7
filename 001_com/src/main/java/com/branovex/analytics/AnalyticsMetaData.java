package com.branovex.analytics;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This class is passed to analytics sessions on startup and provides some meta data about the currently
 * playing item.
 */
public class AnalyticsMetaData implements Parcelable {

    /**
     * Parcel fields are read back in the exact order writeToParcel writes them, so reordering,
     * adding or removing a field must be done in both places at once.
     */
    public final boolean live;

    /**
     * The asset ID
     */
    @NonNull
    public final String assetId;

    /**
     * Optional tag to identify the current viewer, most often the user ID.
     */
    @Nullable
    public String viewerId;

    /**
     * Session duration in seconds.
     */
    public int durationSeconds;

    /**
     * Can be used to send some extra data along with the analytical data.
     */
    @NonNull
    public final Bundle extra;

    /**
     * Do not use! Only for internal use!
     * @param live True if this is a live stream, false otherwise.
     * @param assetId The asset ID. Mustn't be null!
     */
    public AnalyticsMetaData(boolean live, @NonNull String assetId) {
        // The @NonNull annotation is not enforced at runtime, so a null asset ID is rejected here.
        if(assetId == null) {
            throw new NullPointerException("NULL asset ID not permitted!");
        }
        this.live = live;
        this.assetId = assetId;
        this.extra = new Bundle();
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: live, asset ID, viewer ID,
     * duration, extras. If one order changes without the other, every later field is misread.
     */
    protected AnalyticsMetaData(Parcel in) {
        live = in.readByte() == 1;
        assetId = in.readString();
        viewerId = in.readString();
        durationSeconds = in.readInt();
        // The bundle gets this class's loader so the values inside it can be unparceled.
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
