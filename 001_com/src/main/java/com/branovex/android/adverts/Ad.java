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
@SuppressWarnings("unused")
public class Ad
{
    /**
     * The position of the ad in an ad break.
     */
    public int position;
    /**
     * The duration of the ad in milliseconds.
     * Might be C.TIME_UNSET if duration is not available
     */
    public long durationMs = C.TIME_UNSET;
    /**
     * The position on the timeline in milliseconds.
     * Might be C.TIME_UNSET if position is not available
     */
    public long positionMs = C.TIME_UNSET;
    /**
     * The id of the ad, if it is available
     */
    @Nullable
    public String id;
    /**
     * The title of the ad, if it is available
     */
    @Nullable
    public String title;
    /**
     * The clickthrough URL, if one is available
     */
    @Nullable
    public String clickthroughUrl;
    /**
     * Whether the ad is skippable. See {@link Ad#skipTimeOffset}.
     */
    public boolean isSkippable;
    /**
     * If set to true, the UI controllers of the main player should be hidden
     * to prevent users to interact with them.
     */
    public boolean isUiDisabled;
    /**
     * The stream type of the ad
     */
    public int streamType;
    /**
     * The player type of the ad
     */
    public int playerType;
    /**
     * The VAST ad tag uri, if it is available
     */
    @Nullable
    public Uri adTagUri;
    /**
     * The media uri, if it is available
     */
    @Nullable
    public Uri adAssetUri;

    /**
     * The target time of the skip button in seconds.
     */
    public double skipTimeOffset;
    // The target bitrate of the ad
    public int bitrate;

    /**
     * Final and created with each Ad, so it is never null. The hash and equality checks read it
     * without a null check.
     */
    @NonNull
    public final AdPodData adPod = new AdPodData();

    /**
     * Equal ads always have equal field contents, but the hash also mixes in the identity hash
     * from Object, so it differs per instance.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + Integer.valueOf(this.position).hashCode();
        result = 31 * result + Double.valueOf(this.durationMs).hashCode();
        result = 31 * result + Double.valueOf(this.positionMs).hashCode();
        // A null reference field contributes 0 to the hash.
        result = 31 * result + (this.id != null ? this.id.hashCode() : 0);
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.clickthroughUrl != null ? this.clickthroughUrl.hashCode() : 0);
        result = 31 * result + Integer.valueOf(this.streamType).hashCode();
        result = 31 * result + Integer.valueOf(this.playerType).hashCode();
        result = 31 * result + (this.adTagUri != null ? this.adTagUri.hashCode() : 0);
        result = 31 * result + (this.adAssetUri != null ? this.adAssetUri.hashCode() : 0);
        result = 31 * result + Double.valueOf(this.skipTimeOffset).hashCode();
        result = 31 * result + Integer.valueOf(this.bitrate).hashCode();
        result = 31 * result + Boolean.valueOf(this.isSkippable).hashCode();
        result = 31 * result + Boolean.valueOf(this.isUiDisabled).hashCode();
        // adPod is final and created with the ad, so it is hashed without a null check.
        result = 31 * result + this.adPod.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so an Ad never equals an instance of a subclass,
        // and the other way round.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Ad ad = (Ad) o;

        // Nullable fields go through Util.areEqual, so two nulls count as equal. Times compare
        // with ==, so C.TIME_UNSET only matches C.TIME_UNSET. The nested pod data is compared by
        // value.
        return position == ad.position
                && durationMs == ad.durationMs
                && positionMs == ad.positionMs
                && Util.areEqual(id, ad.id)
                && Util.areEqual(title, ad.title)
                && Util.areEqual(clickthroughUrl, ad.clickthroughUrl)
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
