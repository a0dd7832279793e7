/*
 * Holds the settings for an IMA ad request as an immutable value and converts it to and from the
 * SDK's Bundle-backed AdRequest. Instances come from the Builder, either directly or through the
 * two convenience constructors, which both start from the Builder defaults. toAdRequest writes
 * each field under a fixed key, and fromAdRequest reads the same keys back, using the Builder
 * default for any key that is absent. A round trip therefore yields an object that equals the
 * original. equals and hashCode cover all ten fields, so requests can be compared or used as map
 * keys.
 */
package com.branovex.sdk.ima;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.AdRequest;
import com.google.android.exoplayer2.util.Util;

/**
 * Model of IMA ad request settings that can be converted to and from an {@link AdRequest}.
 */
public final class ImaAdRequest {

    /**
     * Bundle keys shared by toAdRequest and fromAdRequest; changing one means AdRequests written
     * under the old key no longer read back that field. The tag URL and schedule delay use inline
     * literal keys instead.
     */
    private static final String TAG_STALL_TIMEOUT_KEY = "TAG_STALL_TIMEOUT_KEY";
    private static final String TAG_DISABLE_DEFAULT_UI = "TAG_DISABLE_DEFAULT_UI";
    private static final String TAG_PLAY_ADS_AFTER_TIME_SEC = "TAG_PLAY_ADS_AFTER_TIME_SEC";
    private static final String TAG_AD_PRELOAD_TIMEOUT_KEY = "TAG_AD_PRELOAD_TIMEOUT_KEY";
    private static final String TAG_VAST_LOAD_TIMEOUT_KEY = "TAG_VAST_LOAD_TIMEOUT_KEY";
    private static final String TAG_MEDIA_LOAD_TIMEOUT_KEY = "TAG_MEDIA_LOAD_TIMEOUT_KEY";
    private static final String TAG_MAX_MEDIA_BITRATE_KEY = "TAG_MAX_MEDIA_BITRATE_KEY";
    private static final String TAG_PLAY_AD_BEFORE_START_POSITION_KEY = "TAG_PLAY_AD_BEFORE_START_POSITION_KEY";

    /**
     * Defaults applied by a fresh Builder; the null play-ads-after value means nothing is stored
     * for it in the Bundle.
     */
    public final static int DEFAULT_STALL_AD_TIMEOUT_MS = 3000;
    public final static long SCHEDULE_DELAY_DEFAULT_MS = 1500L;
    public final static Double DEFAULT_PLAY_ADS_AFTER_TIME_SEC = null;
    public final static boolean DISABLE_IMA_AD_UI = false;
    public static final long SCHEDULE_DELAY_MAXIMUM_MS = 5000L;

    @Nullable
    public final String tagUrl;
    public final int stallAdTimeoutMs;
    public final long scheduleDelayMs;
    /**
     * Null means unset; it is the only field that toAdRequest may leave out of the Bundle.
     */
    @Nullable
    public final Double playAdsAfterTimeSec;
    public final boolean disableDefaultAdUi;
    public final long adPreloadTimeoutMs;
    public final int vastLoadTimeoutMs;
    public final int mediaLoadTimeoutMs;
    public final int maxMediaBitrate;
    public final boolean playAdBeforeStartPosition;

    /**
     * Mutable collector of request fields; each field starts at the default set in the
     * constructor, so only values a caller sets differ from defaults, and get can be called
     * repeatedly to produce independent requests.
     */
    public static final class Builder {
        @Nullable
        private String tagUrl;
        private int stallAdTimeoutMs;
        private long scheduleDelayMs;
        @Nullable
        private Double playAdsAfterTimeSec;
        private boolean disableDefaultAdUi;
        private long adPreloadTimeoutMs;
        private int vastLoadTimeoutMs;
        private int mediaLoadTimeoutMs;
        private int maxMediaBitrate;
        private boolean playAdBeforeStartPosition;

        public Builder() {
            this.tagUrl = null;
            this.stallAdTimeoutMs = DEFAULT_STALL_AD_TIMEOUT_MS;
            this.scheduleDelayMs = SCHEDULE_DELAY_DEFAULT_MS;
            this.playAdsAfterTimeSec = DEFAULT_PLAY_ADS_AFTER_TIME_SEC;
            this.disableDefaultAdUi = DISABLE_IMA_AD_UI;
            this.adPreloadTimeoutMs = 10000L;
            // The three int settings start at -1 and are carried through unchanged; no setter here
            // checks ranges for any field.
            this.vastLoadTimeoutMs = -1;
            this.mediaLoadTimeoutMs = -1;
            this.maxMediaBitrate = -1;
            this.playAdBeforeStartPosition = true;
        }

        @NonNull
        public Builder tagUrl(@Nullable String tagUrl){
            this.tagUrl = tagUrl;
            return this;
        }

        @NonNull
        public Builder stallAdTimeoutMs(int stallAdTimeoutMs) {
            this.stallAdTimeoutMs = stallAdTimeoutMs;
            return this;
        }

        @NonNull
        public Builder scheduleDelayMs(long scheduleDelayMs) {
            this.scheduleDelayMs = scheduleDelayMs;
            return this;
        }

        /**
         * Takes a primitive, so once set the value cannot be returned to null through the builder;
         * only a fresh Builder leaves it null.
         */
        @NonNull
        public Builder playAdsAfterTimeSec(double playAdsAfterTimeSec) {
            this.playAdsAfterTimeSec = playAdsAfterTimeSec;
            return this;
        }

        @NonNull
        public Builder disableDefaultAdUi(boolean disableDefaultAdUi) {
            this.disableDefaultAdUi = disableDefaultAdUi;
            return this;
        }

        @NonNull
        public Builder adPreloadTimeoutMs(long adPreloadTimeoutMs) {
            this.adPreloadTimeoutMs = adPreloadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder vastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder mediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder maxMediaBitrate(int maxMediaBitrate) {
            this.maxMediaBitrate = maxMediaBitrate;
            return this;
        }

        @NonNull
        public Builder playAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            this.playAdBeforeStartPosition = playAdBeforeStartPosition;
            return this;
        }

        @NonNull
        public ImaAdRequest get() {
            return new ImaAdRequest(this);
        }
    }

    /**
     * Creates a new ImaAdRequest with the passed tag URL. All other fields take the
     * {@link Builder} defaults.
     *
     * @param tagUrl the IMA tag URL
     */
    public ImaAdRequest(@Nullable String tagUrl) {
        this(new Builder()
                .tagUrl(tagUrl));
    }

    /**
     * Creates a new ImaAdRequest with the passed value for tagUrl and stallAdTimeoutMs. All other
     * fields take the {@link Builder} defaults.
     *
     * @param tagUrl the IMA tag URL
     * @param stallAdTimeoutMs the stall ad timeout in milliseconds
     */
    public ImaAdRequest(@Nullable String tagUrl, int stallAdTimeoutMs) {
        this(new Builder()
                .tagUrl(tagUrl)
                .stallAdTimeoutMs(stallAdTimeoutMs));
    }

    /**
     * Single place where fields receive values; each public constructor reaches it through a
     * Builder.
     */
    private ImaAdRequest(Builder builder) {
        this.tagUrl = builder.tagUrl;
        this.stallAdTimeoutMs = builder.stallAdTimeoutMs;
        this.scheduleDelayMs = builder.scheduleDelayMs;
        this.disableDefaultAdUi = builder.disableDefaultAdUi;
        this.playAdsAfterTimeSec = builder.playAdsAfterTimeSec;
        this.adPreloadTimeoutMs = builder.adPreloadTimeoutMs;
        this.vastLoadTimeoutMs = builder.vastLoadTimeoutMs;
        this.mediaLoadTimeoutMs = builder.mediaLoadTimeoutMs;
        this.maxMediaBitrate = builder.maxMediaBitrate;
        this.playAdBeforeStartPosition = builder.playAdBeforeStartPosition;
    }

    @NonNull
    public AdRequest toAdRequest() {
        final Bundle data = new Bundle();
        // Written even when null; fromAdRequest then reads null back, which matches the Builder
        // default.
        data.putString("TAG_URL_KEY", tagUrl);
        data.putInt(TAG_STALL_TIMEOUT_KEY, stallAdTimeoutMs);
        data.putLong("SCHEDULE_DELAY_MS_KEY", scheduleDelayMs);
        data.putBoolean(TAG_DISABLE_DEFAULT_UI, disableDefaultAdUi);
        // The key is written only for a non-null value, which is how fromAdRequest tells unset
        // from set.
        if (playAdsAfterTimeSec != null) {
            data.putDouble(TAG_PLAY_ADS_AFTER_TIME_SEC, playAdsAfterTimeSec);
        }
        data.putLong(TAG_AD_PRELOAD_TIMEOUT_KEY, adPreloadTimeoutMs);
        data.putInt(TAG_VAST_LOAD_TIMEOUT_KEY, vastLoadTimeoutMs);
        data.putInt(TAG_MEDIA_LOAD_TIMEOUT_KEY, mediaLoadTimeoutMs);
        data.putInt(TAG_MAX_MEDIA_BITRATE_KEY, maxMediaBitrate);
        data.putBoolean(TAG_PLAY_AD_BEFORE_START_POSITION_KEY, playAdBeforeStartPosition);
        return new AdRequest(data);
    }

    @NonNull
    static ImaAdRequest fromAdRequest(@Nullable AdRequest adRequest) {
        final Builder builder = new Builder();
        if (adRequest != null && adRequest.request != null) {
            Bundle data = adRequest.request;
            builder.tagUrl(data.getString("TAG_URL_KEY", builder.tagUrl))
                    .stallAdTimeoutMs(data.getInt(TAG_STALL_TIMEOUT_KEY, builder.stallAdTimeoutMs))
                    .scheduleDelayMs(data.getLong("SCHEDULE_DELAY_MS_KEY", builder.scheduleDelayMs))
                    .disableDefaultAdUi(data.getBoolean(TAG_DISABLE_DEFAULT_UI, builder.disableDefaultAdUi))
                    .adPreloadTimeoutMs(data.getLong(TAG_AD_PRELOAD_TIMEOUT_KEY, builder.adPreloadTimeoutMs))
                    .vastLoadTimeoutMs(data.getInt(TAG_VAST_LOAD_TIMEOUT_KEY, builder.vastLoadTimeoutMs))
                    .mediaLoadTimeoutMs(data.getInt(TAG_MEDIA_LOAD_TIMEOUT_KEY, builder.mediaLoadTimeoutMs))
                    .maxMediaBitrate(data.getInt(TAG_MAX_MEDIA_BITRATE_KEY, builder.maxMediaBitrate))
                    .playAdBeforeStartPosition(data.getBoolean(TAG_PLAY_AD_BEFORE_START_POSITION_KEY, builder.playAdBeforeStartPosition));
            // Checked by presence rather than read with a default, since getDouble returns a
            // primitive and cannot yield the null default.
            if (data.containsKey(TAG_PLAY_ADS_AFTER_TIME_SEC)) {
                builder.playAdsAfterTimeSec(data.getDouble(TAG_PLAY_ADS_AFTER_TIME_SEC));
            }
        }
        return builder.get();
    }

    @Override
    public int hashCode() {
        // Folds each field into a 31-multiplier hash in the same field order as equals, with null
        // reference fields contributing 0, so equal requests hash alike.
        int result = 0;
        result = 31 * result + (tagUrl != null ? tagUrl.hashCode() : 0);
        result = 31 * result + Integer.valueOf(stallAdTimeoutMs).hashCode();
        result = 31 * result + Long.valueOf(scheduleDelayMs).hashCode();
        result = 31 * result + Boolean.valueOf(disableDefaultAdUi).hashCode();
        result = 31 * result + (playAdsAfterTimeSec != null ? playAdsAfterTimeSec.hashCode() : 0);
        result = 31 * result + Long.valueOf(adPreloadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(vastLoadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(mediaLoadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(maxMediaBitrate).hashCode();
        result = 31 * result + Boolean.valueOf(playAdBeforeStartPosition).hashCode();
        return result;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImaAdRequest that = (ImaAdRequest) o;
        // Util.areEqual handles the two nullable fields and treats two nulls as equal.
        return Util.areEqual(tagUrl, that.tagUrl)
                && stallAdTimeoutMs == that.stallAdTimeoutMs
                && scheduleDelayMs == that.scheduleDelayMs
                && disableDefaultAdUi == that.disableDefaultAdUi
                && Util.areEqual(playAdsAfterTimeSec, that.playAdsAfterTimeSec)
                && adPreloadTimeoutMs == that.adPreloadTimeoutMs
                && vastLoadTimeoutMs == that.vastLoadTimeoutMs
                && mediaLoadTimeoutMs == that.mediaLoadTimeoutMs
                && maxMediaBitrate == that.maxMediaBitrate
                && playAdBeforeStartPosition == that.playAdBeforeStartPosition;
    }
}
