package com.branovex.android.adverts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.utils.BundleUtils;

/**
 * Holder of ad requests. The responsibility for parsing and handling the parameters
 * is within the concrete {@link AdLoader}s.
 */
public final class AdRequest implements Parcelable {
    /**
     * The key to retrieve the VAST/VPAID tag url passed to the {@link AdLoader}
     */
    public static final String TAG_URL_KEY = "TAG_URL_KEY";
    /**
     * The delay between scheduling an ad and inserting it, if not immediately.
     */
    public static final String SCHEDULE_DELAY_MS_KEY = "SCHEDULE_DELAY_MS_KEY";

    /**
     * The request data needed for the ad loader to perform its request
     */
    @Nullable
    public final Bundle request;

    public AdRequest(@NonNull final Bundle request) {
        this.request = request;
    }

    private AdRequest(@NonNull final Parcel in) {
        request = in.readBundle(Bundle.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(request);
    }

    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(final Parcel in) {
            return new AdRequest(in);
        }

        @Override
        public AdRequest[] newArray(final int size) {
            return new AdRequest[size];
        }
    };

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final AdRequest other = (AdRequest) obj;

        // Equality is decided by the bundle contents through BundleUtils, not by bundle identity.
        return BundleUtils.equals(request, other.request);
    }

    @Override
    public int hashCode() {
        // Equal bundle contents share the same keys, so the key set keeps this consistent with equals.
        return request == null ? 0 : request.keySet().hashCode();
    }
}
