package com.branovex.android.adverts;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

/**
 * Plain data holder for one ad. Every field is public and mutable, and equals and hashCode both
 * cover all of them, including the nested adPod.
 */
public class Ad {

    /**
     * The position in the current stream.
     */
    public int position;
    /**
     * The duration of the ad in milliseconds.
     */
    public long durationMs = C.TIME_UNSET;
    /**
     * The position of the Ad in milliseconds.
     */
    public long positionMs = C.TIME_UNSET;
    @Nullable
    public String id;
    @Nullable
    public String title;

    public int streamType;
    public int playerType;

    /**
     * The ad tag uri.
     */
    @Nullable
    public Uri adTagUri;
    /**
     * The ad's asset uri.
     */
    @Nullable
    public Uri adAssetUri;
    /**
     * The skip time offset of the ad.
     */
    public double skipTimeOffset;
    /**
     * The bitrate of the ad.
     */
    public int bitrate;
    /**
     * Whether the ad is skippable. See {@link Ad#skipTimeOffset}.
     */
    public boolean isSkippable;
    /**
     * Defines if the ui should be hidden for this ad.
     */
    public boolean isUiDisabled;

    /**
     * Final and created with each Ad, so it is never null. The hash and equality checks read it
     * without a null check.
     */
    @NonNull
    public final AdPodData adPod = new AdPodData();

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + Integer.valueOf(position).hashCode();
        // The long is hashed through a Double. Equal longs give equal doubles, so this stays
        // consistent with the long == comparison in equals.
        result = 31 * result + Double.valueOf(durationMs).hashCode();
        result = 31 * result + Double.valueOf(positionMs).hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + Integer.valueOf(streamType).hashCode();
        result = 31 * result + Integer.valueOf(playerType).hashCode();
        result = 31 * result + (adTagUri != null ? adTagUri.hashCode() : 0);
        result = 31 * result + (adAssetUri != null ? adAssetUri.hashCode() : 0);
        result = 31 * result + Double.valueOf(skipTimeOffset).hashCode();
        result = 31 * result + Integer.valueOf(bitrate).hashCode();
        result = 31 * result + Boolean.valueOf(isSkippable).hashCode();
        result = 31 * result + Boolean.valueOf(isUiDisabled).hashCode();
        result = 31 * result + adPod.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a plain Ad. This keeps
        // equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Ad ad = (Ad) obj;
        // Nullable references go through Util.areEqual, so two nulls count as equal.
        return position == ad.position
                && durationMs == ad.durationMs
                && positionMs == ad.positionMs
                && Util.areEqual(id, ad.id)
                && Util.areEqual(title, ad.title)
                && streamType == ad.streamType
                && playerType == ad.playerType
                && Util.areEqual(adTagUri, ad.adTagUri)
                && Util.areEqual(adAssetUri, ad.adAssetUri)
                && skipTimeOffset == ad.skipTimeOffset
                && bitrate == ad.bitrate
                && isSkippable == ad.isSkippable
                && isUiDisabled == ad.isUiDisabled
                && Util.areEqual(adPod, ad.adPod);
    }

}
