package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

/**
 * Immutable ABR and bandwidth-sampling settings, passed across Parcel boundaries. Instances come
 * only from Builder.get() or a Parcel, and update() is the way to derive a changed copy.
 */
public class AbrConfiguration implements Parcelable {

    // To disable the ABR and always use the following method
    public static boolean ENABLED = true;

    /**
     * The default ABR algorithm used by ExoPlayer (recommended).
     * Safe (does not provide special APIs) and quite effective.
     */
    public static final int METHOD_EXO = 1;

    /**
     * An alternative work-in-progress implementation.
     * Better for app-pause use-cases.
     */
    public static final int METHOD_ITERATE = 2;
    /**
     * An alternative work-in-progress implementation.
     * Better for app-pause use-cases.
     */
    public static final int METHOD_FLIP = 3;

    /**
     * ABR behavior based on a bandwidth value obtained using CMCD/CMSD headers
     * on Common Media Applications (CMA) profile in a mobile network.
     **/
    public static final int METHOD_COMMON_NBA = 4;

    /**
     * Required by Parcelable; rebuilds an instance through the Parcel constructor, which reads
     * fields in writeToParcel order.
     */
    public static final Creator<AbrConfiguration> CREATOR = new Creator<AbrConfiguration>() {
        @Override
        public AbrConfiguration createFromParcel(Parcel in) {
            return new AbrConfiguration(in);
        }

        @Override
        public AbrConfiguration[] newArray(int size) {
            return new AbrConfiguration[size];
        }
    };

    /**
     * Default overall control behavior for the ABR
     */
    public static final Format DEFAULT_MANUAL_SELECTION = null;
    /**
     * 800,000 bps, which is 800 kbps.
     */
    public static final long DEFAULT_MAX_INITIAL_BITRATE = 800_000L;
    /**
     * 10,000,000 us, which is 10 seconds of buffer.
     */
    public static final long DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_US = 10_000_000;
    /**
     * 25,000,000 us, which is 25 seconds of buffer.
     */
    public static final long DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_US = 25_000_000;
    /**
     * 25,000,000 us, which is 25 seconds.
     */
    public static final long DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_US = 25_000_000L;
    /**
     * 1,000,000 us, which is 1 second.
     */
    public static final long DEFAULT_SAFE_BUFFER_SIZE_US = 1_000_000L;
    public static final float DEFAULT_DOWNLOAD_TIME_FACTOR = 1.25f;
    /**
     * Fraction of measured bandwidth a quality must fit into; for example 4,000,000 bps measured
     * gives a 3,000,000 bps budget.
     */
    public static final float DEFAULT_BANDWIDTH_FRACTION = 0.75f;

    /**
     * Default bandwidth meter sampling algorithm settings
     */
    public static final int DEFAULT_METHOD = METHOD_EXO;
    /**
     * Sliding window weight for the percentile estimator; see Builder.percentileWeight.
     */
    public static final int DEFAULT_PERCENTILE_WEIGHT = 2000;
    /**
     * 0.5 estimates the median of the sliding window.
     */
    public static final float DEFAULT_PERCENTILE = 0.5f;
    /**
     * 2 MiB + 1 MiB = 3,145,728 bytes, well within int range.
     */
    public static final int DEFAULT_THRESHOLD_BYTES = 2 * 1024 * 1024 + 1024 * 1024;
    /**
     * 1500 ms, which is 1.5 seconds.
     */
    public static final int DEFAULT_THRESHOLD_TIME_MS = 1500;
    /**
     * 256 * 1024 = 262,144 bytes; the L suffix makes the product a long.
     */
    public static final long DEFAULT_MIN_SAMPLED_BYTES = 256 * 1024L;
    /**
     * With 0.2, each error cancels the bitrate worth of 80% of a good sample.
     */
    public static final float DEFAULT_DEGRADATION_PENALTY = 0.2f;
    public static final float DEFAULT_DEGRADATION_RECOVERY = 0.025f;
    /**
     * Good samples needed to resolve an error timeout.
     */
    public static final int DEFAULT_DEGRADATION_SAMPLES = 8;
    public static final boolean DEFAULT_USE_CMSD = false;

    /**
     * Default track selection settings.
     */
    public static final int DEFAULT_INITIAL_TRACK_SELECTION = -1;
    /**
     * false means the initial selection is not forced in later sessions.
     */
    public static final boolean DEFAULT_KEEP_INITIAL_TRACK_SELECTION = false;

    /**
     * Starting bitrate estimate cap in bps.
     * @see Builder#maxInitialBitrate(long)
     */
    public final long maxInitialBitrate;
    /**
     * Min duration of buffer before quality is increased in microseconds.
     * @see AbrConfiguration.Builder#minDurationForQualityIncrease(long, TimeUnit)
     */
    public final long minDurationForQualityIncreaseUs;
    /**
     * Max duration of buffer before quality is no longer decreased in microseconds.
     * @see AbrConfiguration.Builder#maxDurationForQualityDecrease(long, TimeUnit)
     */
    public final long maxDurationForQualityDecreaseUs;
    /**
     * What factor of measured bitrate to decide on
     */
    public final float bandwidthFraction;

    /**
     * Starting track selection
     */
    public final int initialTrackSelection;
    /**
     * Forces the same track selection for consecutive runs.
     */
    public final boolean keepInitialSelection;

    /**
     * @see Builder#method(int)
     */
    public final int method;

    /**
     * Min duration of buffer in microseconds to retain buffer even if segment bitrate is higher than selected bitrate.
     * @see AbrConfiguration.Builder#minDurationToRetainAfterDiscard(long, TimeUnit)
     */
    public final long minDurationToRetainAfterDiscardUs;
    /**
     * A safe buffer will always flush all lower quality segments if duration of buffer drops below this value.
     * @see AbrConfiguration.Builder#safeBufferSize(long, TimeUnit)
     */
    public final long safeBufferSizeUs;
    /**
     * Factor for download time from measured bitrate compared to what can be measured from buffer. Higher values will trigger quality increases
     */
    public final float downloadTimeFactor;

    /**
     * @see Builder#percentileWeight(int)
     */
    public final int percentileWeight;
    /**
     * @see Builder#percentile(float)
     */
    public final float percentile;
    /**
     * @see Builder#bytesThreshold(int)
     */
    public final int bytesThreshold;
    /**
     * @see Builder#timeThresholdMs(int)
     */
    public final int timeThresholdMs;
    /**
     * @see Builder#minSampledBytes(long)
     */
    public final long minSampledBytes;
    /**
     * @see Builder#degradationPenalty(float)
     */
    public final float degradationPenalty;
    /**
     * @see Builder#degradationRecovery(float)
     */
    public final float degradationRecovery;
    /**
     * @see Builder#minDegradationSamples(int)
     */
    public final int minDegradationSamples;

    /**
     * @see Builder#useCMSD(boolean)
     */
    public final boolean useCMSD;

    /**
     * Manual track selection
     */
    @Nullable
    final Format manualSelection;

    /**
     * Private, so instances come only from Builder.get() and the Parcel constructor. The parameter
     * order here is the order the Parcel constructor reads in, so both must change together.
     */
    private AbrConfiguration(long maxInitialBitrate, long minDurationForQualityIncreaseUs, long maxDurationForQualityDecreaseUs,
                             long minDurationToRetainAfterDiscardUs, long safeBufferSizeUs,
                             float downloadTimeFactor, float bandwidthFraction, @Nullable Format manualSelection,
                             int initialTrackSelection, boolean keepInitialSelection, int method,
                             int percentileWeight, float percentile, int bytesThreshold, int timeThresholdMs,
                             long minSampledBytes, float degradationPenalty, float degradationRecovery,
                             int minDegradationSamples, boolean useCMSD) {
        this.maxInitialBitrate = maxInitialBitrate;
        this.minDurationForQualityIncreaseUs = minDurationForQualityIncreaseUs;
        this.maxDurationForQualityDecreaseUs = maxDurationForQualityDecreaseUs;
        this.minDurationToRetainAfterDiscardUs = minDurationToRetainAfterDiscardUs;
        this.safeBufferSizeUs = safeBufferSizeUs;
        this.downloadTimeFactor = downloadTimeFactor;
        this.bandwidthFraction = bandwidthFraction;
        this.manualSelection = manualSelection;
        this.initialTrackSelection = initialTrackSelection;
        this.keepInitialSelection = keepInitialSelection;
        this.method = method;
        this.percentileWeight = percentileWeight;
        this.percentile = percentile;
        this.bytesThreshold = bytesThreshold;
        this.timeThresholdMs = timeThresholdMs;
        this.minSampledBytes = minSampledBytes;
        this.degradationPenalty = degradationPenalty;
        this.degradationRecovery = degradationRecovery;
        this.minDegradationSamples = minDegradationSamples;
        this.useCMSD = useCMSD;
    }

    /**
     * Reads must match writeToParcel exactly in order and type, or every later field is shifted.
     * Booleans travel as ints, and only 1 reads as true. manualSelection is resolved with this
     * class's loader and may come back null.
     */
    AbrConfiguration(Parcel in) {
        this(in.readLong(), in.readLong(), in.readLong(),
                in.readLong(), in.readLong(),in.readFloat(),
                in.readFloat(), in.readParcelable(AbrConfiguration.class.getClassLoader()), in.readInt(),
                in.readInt() == 1, in.readInt(), in.readInt(), in.readFloat(), in.readInt(),
                in.readInt(), in.readLong(), in.readFloat(), in.readFloat(), in.readInt(),
                in.readInt() == 1);
    }

    /**
     * Returns a Builder preloaded with every field of this instance. This instance stays unchanged
     * and get() yields a new one.
     */
    public Builder update() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is a contract with the Parcel constructor. Inserting, removing or reordering
        // a field here must be mirrored there.
        parcel.writeLong(this.maxInitialBitrate);
        parcel.writeLong(this.minDurationForQualityIncreaseUs);
        parcel.writeLong(this.maxDurationForQualityDecreaseUs);
        parcel.writeLong(this.minDurationToRetainAfterDiscardUs);
        parcel.writeLong(this.safeBufferSizeUs);
        parcel.writeFloat(this.downloadTimeFactor);
        parcel.writeFloat(this.bandwidthFraction);
        // Written with flags 0 and may be null; the reading side handles null through
        // readParcelable.
        parcel.writeParcelable(this.manualSelection, 0);
        parcel.writeInt(this.initialTrackSelection);
        // Encoded as 1 or 0, since the Parcel constructor decodes with == 1.
        parcel.writeInt(this.keepInitialSelection ? 1 : 0);
        parcel.writeInt(this.method);
        parcel.writeInt(this.percentileWeight);
        parcel.writeFloat(this.percentile);
        parcel.writeInt(this.bytesThreshold);
        parcel.writeInt(this.timeThresholdMs);
        parcel.writeLong(this.minSampledBytes);
        parcel.writeFloat(this.degradationPenalty);
        parcel.writeFloat(this.degradationRecovery);
        parcel.writeInt(this.minDegradationSamples);
        parcel.writeInt(this.useCMSD ? 1 : 0);
    }

    @Override
    public String toString() {
        return "AbrConfiguration{" +
                "maxInitialBitrate=" + maxInitialBitrate +
                ", minDurationForQualityIncreaseUs=" + minDurationForQualityIncreaseUs +
                ", maxDurationForQualityDecreaseUs=" + maxDurationForQualityDecreaseUs +
                ", bandwidthFraction=" + bandwidthFraction +
                ", initialTrackSelection=" + initialTrackSelection+
                ", keepInitialSelection=" + keepInitialSelection +
                ", method=" + method +
                ", minDurationToRetainAfterDiscardUs=" + minDurationToRetainAfterDiscardUs +
                ", safeBufferSizeUs=" + safeBufferSizeUs +
                ", downloadTimeFactor=" + downloadTimeFactor +
                ", manualSelection=" + manualSelection +
                ", percentileWeight=" + percentileWeight +
                ", percentile=" + percentile +
                ", bytesThreshold=" + bytesThreshold +
                ", timeThresholdMs=" + timeThresholdMs +
                ", minSampledBytes=" + minSampledBytes +
                ", degradationPenalty=" + degradationPenalty +
                ", degradationRecovery=" + degradationRecovery +
                ", minDegradationSamples=" + minDegradationSamples +
                ", useCMSD=" + useCMSD +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal instances hash alike. The percentile,
        // threshold, sampled-bytes and degradation settings are in neither method. A field added
        // to one must be added to the other.
        int result = 0;
        result = 31 * result + ((Long) maxInitialBitrate).hashCode();
        result = 31 * result + ((Long) minDurationForQualityIncreaseUs).hashCode();
        result = 31 * result + ((Long) maxDurationForQualityDecreaseUs).hashCode();
        result = 31 * result + ((Long) minDurationToRetainAfterDiscardUs).hashCode();
        result = 31 * result + ((Long) safeBufferSizeUs).hashCode();
        result = 31 * result + ((Float) downloadTimeFactor).hashCode();
        result = 31 * result + ((Float) bandwidthFraction).hashCode();
        result = 31 * result + (manualSelection != null ? manualSelection.hashCode() : 0);
        result = 31 * result + ((Integer) initialTrackSelection).hashCode();
        result = 31 * result + ((Boolean) keepInitialSelection).hashCode();
        result = 31 * result + ((Integer) method).hashCode();
        result = 31 * result + ((Boolean) useCMSD).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same runtime class, not merely an AbrConfiguration.
        if (obj == null || getClass() != obj.getClass()) return false;
        AbrConfiguration other = (AbrConfiguration) obj;
        // Util.areEqual lets two null manualSelection values compare equal. Floats are compared
        // with ==.
        return this.maxInitialBitrate == other.maxInitialBitrate
                && this.minDurationForQualityIncreaseUs == other.minDurationForQualityIncreaseUs
                && this.maxDurationForQualityDecreaseUs == other.maxDurationForQualityDecreaseUs
                && this.minDurationToRetainAfterDiscardUs == other.minDurationToRetainAfterDiscardUs
                && this.safeBufferSizeUs == other.safeBufferSizeUs
                && this.downloadTimeFactor == other.downloadTimeFactor
                && this.bandwidthFraction == other.bandwidthFraction
                && Util.areEqual(this.manualSelection, other.manualSelection)
                && this.initialTrackSelection == other.initialTrackSelection
                && this.keepInitialSelection == other.keepInitialSelection
                && this.method == other.method
                && this.useCMSD == other.useCMSD;
    }

    /**
     * Starts from the DEFAULT_ values, or from an existing configuration. Only some setters
     * validate their input, throwing IllegalArgumentException; the rest store any value given.
     */
    public static class Builder {
        private long maxInitialBitrate = DEFAULT_MAX_INITIAL_BITRATE;
        private long minDurationForQualityIncreaseUs = DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_US;
        private long maxDurationForQualityDecreaseUs = DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_US;
        private long minDurationToRetainAfterDiscardUs = DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_US;
        private long safeBufferSizeUs = DEFAULT_SAFE_BUFFER_SIZE_US;
        private float downloadTimeFactor = DEFAULT_DOWNLOAD_TIME_FACTOR;
        private float bandwidthFraction = DEFAULT_BANDWIDTH_FRACTION;
        private Format manualSelection = DEFAULT_MANUAL_SELECTION;
        private int initialTrackSelection = DEFAULT_INITIAL_TRACK_SELECTION;
        private boolean keepInitialSelection = DEFAULT_KEEP_INITIAL_TRACK_SELECTION;
        private int method = DEFAULT_METHOD;
        private int percentileWeight = DEFAULT_PERCENTILE_WEIGHT;
        private float percentile = DEFAULT_PERCENTILE;
        private int bytesThreshold = DEFAULT_THRESHOLD_BYTES;
        private int timeThresholdMs = DEFAULT_THRESHOLD_TIME_MS;
        private long minSampledBytes = DEFAULT_MIN_SAMPLED_BYTES;
        private float degradationPenalty = DEFAULT_DEGRADATION_PENALTY;
        private float degradationRecovery = DEFAULT_DEGRADATION_RECOVERY;
        private int minDegradationSamples = DEFAULT_DEGRADATION_SAMPLES;
        private boolean useCMSD = DEFAULT_USE_CMSD;

        public Builder() {

        }

        /**
         * Copies every field, including manualSelection, which has no public setter.
         */
        public Builder(@NonNull AbrConfiguration copy) {
            this.maxInitialBitrate = copy.maxInitialBitrate;
            this.minDurationForQualityIncreaseUs = copy.minDurationForQualityIncreaseUs;
            this.maxDurationForQualityDecreaseUs = copy.maxDurationForQualityDecreaseUs;
            this.minDurationToRetainAfterDiscardUs = copy.minDurationToRetainAfterDiscardUs;
            this.safeBufferSizeUs = copy.safeBufferSizeUs;
            this.downloadTimeFactor = copy.downloadTimeFactor;
            this.bandwidthFraction = copy.bandwidthFraction;
            this.manualSelection = copy.manualSelection;
            this.initialTrackSelection = copy.initialTrackSelection;
            this.keepInitialSelection = copy.keepInitialSelection;
            this.method = copy.method;
            this.percentileWeight = copy.percentileWeight;
            this.percentile = copy.percentile;
            this.bytesThreshold = copy.bytesThreshold;
            this.timeThresholdMs = copy.timeThresholdMs;
            this.minSampledBytes = copy.minSampledBytes;
            this.degradationPenalty = copy.degradationPenalty;
            this.degradationRecovery = copy.degradationRecovery;
            this.minDegradationSamples = copy.minDegradationSamples;
            this.useCMSD = copy.useCMSD;
        }

        /**
         * Sets the maximum bitrate used as the initial estimate. The top-most visible quality will still be restored if the bitrate of that quality is known.
         *
         * @param bitrate max initial bitrate in bps
         */
        public Builder maxInitialBitrate(long bitrate) {
            // Zero and negative bitrates are rejected.
            if (bitrate <= 0) {
                throw new IllegalArgumentException("Max initial bitrate must be > 0");
            }
            this.maxInitialBitrate = bitrate;
            return this;
        }

        /**
         * Sets the minimum buffered duration needed to switch up the quality.
         *
         * @param minDurationForQuality  minimum buffer duration in digits
         * @param minDurationForQualityUnit minimum buffer duration unit
         */
        public Builder minDurationForQualityIncrease(long minDurationForQuality, TimeUnit minDurationForQualityUnit) {
            // TimeUnit.convert truncates toward zero and saturates on overflow. The check below
            // therefore sees the microsecond result, so 500 NANOSECONDS becomes 0 and is rejected.
            this.minDurationForQualityIncreaseUs = TimeUnit.MICROSECONDS.convert(minDurationForQuality, minDurationForQualityUnit);
            if (this.minDurationForQualityIncreaseUs <= 0) {
                throw new IllegalArgumentException("Min Duration For Quality Increase must be > 0");
            }
            return this;
        }

        /**
         * Sets the minimum buffered duration after which no buffers from other than the currently selected quality are discarded.
         *
         * @param maxDurationForQuality  maximum buffer duration in digits
         * @param maxDurationForQualityUnit maximum buffer duration unit
         */
        public Builder maxDurationForQualityDecrease(long maxDurationForQuality, TimeUnit maxDurationForQualityUnit) {
            // Unlike the quality-increase duration, zero is accepted here; only negative results
            // are rejected. The value is checked after conversion to microseconds.
            this.maxDurationForQualityDecreaseUs = TimeUnit.MICROSECONDS.convert(maxDurationForQuality, maxDurationForQualityUnit);
            if (this.maxDurationForQualityDecreaseUs < 0) {
                throw new IllegalArgumentException("Max Duration For Quality Decrease must be >= 0");
            }
            return this;
        }

        /**
         * Sets the effective bandwidth fraction used to choose a quality to fit that bandwidth.
         *
         * @param bandwidthFraction   the bandwidth fraction between 0 and 1 to be used when picking a new quality 0-1.
         */
        public Builder bandwidthFraction(float bandwidthFraction) {
            // Only zero and negative values are rejected; there is no upper bound check.
            if (bandwidthFraction <= 0) {
                throw new IllegalArgumentException("Bandwidth Fraction must be > 0");
            }
            this.bandwidthFraction = bandwidthFraction;
            return this;
        }

        /**
         * Sets the initial track selection.
         * Index refers to position in array of tracks for the selected MediaGroup (hls) or AdaptationSet (dash).
         * @param track the track position
         * @param keepThisAcrossSessions `true` will force the same selection in subsequent runs,
         *                               `false` will force re-initialization with the default behavior
         */
        public Builder initialTrackSelection(int track, boolean keepThisAcrossSessions) {
            // The index is not range-checked against the available tracks. The default of -1 is
            // DEFAULT_INITIAL_TRACK_SELECTION.
            this.initialTrackSelection = track;
            this.keepInitialSelection = keepThisAcrossSessions;
            return this;
        }

        /**
         * Selects the ABR methods to be used for this configuration.
         * @param method the ABR method to be used
         * @see AbrConfiguration#METHOD_EXO
         * @see AbrConfiguration#METHOD_FLIP
         * @see AbrConfiguration#METHOD_ITERATE
         * @see AbrConfiguration#METHOD_COMMON_NBA
         */
        public Builder method(int method) {
            // Only the four METHOD_ constants are accepted; any other int throws.
            if (method != METHOD_FLIP && method != METHOD_ITERATE && method != METHOD_EXO && method != METHOD_COMMON_NBA) {
                throw new IllegalArgumentException("Unknown ABR method " + method);
            }
            this.method = method;
            return this;
        }

        /**
         * Sets the minimum buffer duration above which the buffer will always be filled from its previous quality even if the bitrate of the
         * segment has higher than the selected bitrate.
         *
         * @param minDurationToRetainAfterDiscard the min buffer duration in the specified digits
         * @param minDurationToRetainAfterDiscardUnit the min buffer duration time unit
         */
        public Builder minDurationToRetainAfterDiscard(long minDurationToRetainAfterDiscard, TimeUnit minDurationToRetainAfterDiscardUnit) {
            // Not validated. The converted value is truncated to whole microseconds.
            this.minDurationToRetainAfterDiscardUs = TimeUnit.MICROSECONDS.convert(minDurationToRetainAfterDiscard, minDurationToRetainAfterDiscardUnit);
            return this;
        }

        /**
         * The safe buffer size. When the safe buffer size of a stream is reached, all the buffers with a lower quality are flushed
         * in order to make this stream reach higher qualities.
         *
         * @param safeBufferSize The safe buffer size in the specified units
         * @param safeBufferSizeUnit The unit of time for the safe buffer size
         */
        public Builder safeBufferSize(long safeBufferSize, TimeUnit safeBufferSizeUnit) {
            // Not validated; the value is truncated to whole microseconds like the other
            // durations.
            this.safeBufferSizeUs = TimeUnit.MICROSECONDS.convert(safeBufferSize, safeBufferSizeUnit);
            return this;
        }

        /**
         * The factor to apply when the actual download time is measured as lower than the expected buffered download time.
         *
         * @param downloadTimeFactor The download time factor.
         */
        public Builder downloadTimeFactor(float downloadTimeFactor) {
            // Not validated; any float is stored as given.
            this.downloadTimeFactor = downloadTimeFactor;
            return this;
        }

        /**
         * The weight for the sliding window used by the estimator.
         */
        public Builder percentileWeight(int percentileWeight) {
            // Stored as given with no range check, as are the sampling setters that follow.
            this.percentileWeight = percentileWeight;
            return this;
        }

        /**
         * The percentile to use for the estimator. A value of 0.5 will estimate the median. A value of
         * 0.2 will estimate a value such that 20% of the values in the sliding window are lower than the
         * returned value.
         */
        public Builder percentile(float percentile) {
            this.percentile = percentile;
            return this;
        }

        /**
         * Sliding window can run out of samples too fast if many tiny samples are reported too often (e.g. once per mdat).
         * Aggregating samples until reaching threshold will prevent that.
         *
         * Sets the byte threshold.
         */
        public Builder bytesThreshold(int bytesThreshold) {
            this.bytesThreshold = bytesThreshold;
            return this;
        }


        /**
         * Sets the time threshold.
         */
        public Builder timeThresholdMs(int timeThresholdMs) {
            this.timeThresholdMs = timeThresholdMs;
            return this;
        }

        /**
         * Minimum number of bytes in the sample to enable that sample to be passed to the estimator.
         *
         * Sets the minimum number of bytes in the sample.
         */
        public Builder minSampledBytes(long minSampledBytes) {
            this.minSampledBytes = minSampledBytes;
            return this;
        }

        /**
         * The amount of bitrate recovered with each resolved sample
         *
         * @param degradationRecovery range 0 to 1
         * @return this builder
         */
        public Builder degradationRecovery(float degradationRecovery) {
            this.degradationRecovery = degradationRecovery;
            return this;
        }

        /**
         * How useful is to penalize download errors. For example a value of 0.2 means each error will cancel
         * the bitrate equivalent of 80% of a good sample
         */
        public Builder degradationPenalty(float degradationPenalty) {
            this.degradationPenalty = degradationPenalty;
            return this;
        }

        /**
         * Minimum number of good samples needed to resolve an error timeout
         *
         * @param minDegradationSamples Minimum number of good samples
         * @return this
         */
        public Builder minDegradationSamples(int minDegradationSamples) {
            this.minDegradationSamples = minDegradationSamples;
            return this;
        }

        /**
         * Manual selection.
         * Warning! none of the QoE metrics or selections get reported if this is set.
         */
        Builder manualSelection(@Nullable Format manualSelection) {
            // Package-private and absent from the Parcel-independent public API. null clears the
            // manual selection.
            this.manualSelection = manualSelection;
            return this;
        }

        /**
         * Enables / Disables CMSD reporting functionality
         */
        public Builder useCMSD(boolean use) {
            this.useCMSD = use;
            return this;
        }

        /**
         * ENABLED is read here, at build time. While it is false, the configured method is
         * replaced by DEFAULT_METHOD, and changing ENABLED later does not alter instances already
         * built.
         */
        public AbrConfiguration get() {
            return new AbrConfiguration(maxInitialBitrate, minDurationForQualityIncreaseUs,
                    maxDurationForQualityDecreaseUs, minDurationToRetainAfterDiscardUs,
                    safeBufferSizeUs, downloadTimeFactor, bandwidthFraction, manualSelection,
                    initialTrackSelection, keepInitialSelection, ENABLED ? method : DEFAULT_METHOD,
                    percentileWeight,
                    percentile, bytesThreshold, timeThresholdMs, minSampledBytes, degradationPenalty,
                    degradationRecovery, minDegradationSamples, useCMSD);
        }
    }

    /**
     * Source-only retention, so it only lets lint check int arguments against the four METHOD_
     * constants and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {METHOD_FLIP, METHOD_ITERATE, METHOD_EXO, METHOD_COMMON_NBA})
    public @interface AbrMethod {
    }
}
