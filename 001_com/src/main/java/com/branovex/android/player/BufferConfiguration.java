package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Allows to configure the various buffer values of the player.
 */
public class BufferConfiguration implements Parcelable {
    /**
     * The default lower time limit of the internal buffer measured in milliseconds.
     */
    public static final long DEFAULT_LOW_MEDIA_TIME = 15000;
    /**
     * The default upper time limit of the internal buffer measured in milliseconds.
     */
    public static final long DEFAULT_HIGH_MEDIA_TIME = 60000;

    /**
     * The default minimum time the buffer needs to be filled prior to starting the playback
     * after it was prepared or seeked.
     */
    public static final int DEFAULT_MIN_PLAYBACK_START_MS = 2500;
    /**
     * The default minimum time the buffer needs to be filled prior to starting the
     * playback after a buffering state.
     */
    public static final int DEFAULT_MIN_REBUFFER_START_MS = 5000;

    /**
     * Default buffer size used by the player.
     */
    public static final int DEFAULT_BUFFER_SIZE = 16 * 1024 * 1024;
    /**
     * The default size of the individual allocation segment used by the player.
     */
    public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

    /**
     * The default applied to the drainWhileCharging setting.
     */
    public static final boolean DEFAULT_DRAIN_WHILE_CHARGING = false;

    /**
     * Back buffer duration default 0 seconds.
     */
    public static final long DEFAULT_BACK_BUFFER_LENGTH_MS = 0;

    /**
     * The default for enabling the audio feed yield.
     */
    public static final boolean DEFAULT_AUDIO_FEED_YIELD = true;

    /**
     * The default for enabling the video feed yield.
     */
    public static final boolean DEFAULT_VIDEO_FEED_YIELD = true;

    /**
     * Defines which thresholds should have higher priority when buffering: duration thresholds
     * or size thresholds.
     * <p>Defaults to true</p>
     */
    public static final boolean DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS = true;

    /**
     * If set to true In-Stream/Baked-In duration will be used over live manifest duration
     * which is used when set to false;
     * <p>Defaults to true</p>
     */
    public static final boolean DEFAULT_PRIORITIZE_INSTREAM_OVER_MANIFEST_DURATION = true;

    /**
     * Stores the media time which the player should have filled in its internal buffer (low watermark).
     */
    public long lowMediaTimeMs;

    /**
     * Stores the media time which the player should have filled in its internal buffer (high watermark).
     */
    public long highMediaTimeMs;

    /**
     * The size of the buffer in bytes used by the player.
     */
    public int bufferSizeBytes;

    /**
     * The size of the individual allocation segment used by the player.
     */
    public int bufferSegmentSize = DEFAULT_BUFFER_SEGMENT_SIZE;

    /**
     * Stores the media time after which the player will start the playback upon the first buffering operation.
     */
    public long minPlaybackStartMs = DEFAULT_MIN_PLAYBACK_START_MS;

    /**
     * Stores the media time after which the player will resume the playback after a buffer underrun occurred.
     */
    public long minRebufferStartMs = DEFAULT_MIN_REBUFFER_START_MS;

    /**
     * If set to true Duration based thresholds will be used over size based.
     * If set to false Size based thresholds will be used over duration based;
     * <p>Defaults to true</p>
     * @see #DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS
     */
    public boolean prioritizeTimeOverSizeThresholds = DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS;

    /**
     * If set to true In-Stream/Baked-In duration will be used over live manifest duration
     * which is used when set to false;
     * <p>Defaults to true</p>
     * @see #DEFAULT_PRIORITIZE_INSTREAM_OVER_MANIFEST_DURATION
     */
    public boolean prioritizeInstreamOverManifestDuration = DEFAULT_PRIORITIZE_INSTREAM_OVER_MANIFEST_DURATION;

    /**
     * If set to true, the media will be fetched even when the device is plugged in
     * and charging;
     * <p>Defaults to {@value #DEFAULT_DRAIN_WHILE_CHARGING}</p>
     */
    public boolean drainWhileCharging = DEFAULT_DRAIN_WHILE_CHARGING;

    /**
     * The minimum duration of past media that should be retained in a buffer for use
     * when seeking backwards;
     * <p>Defaults to {@value #DEFAULT_BACK_BUFFER_LENGTH_MS}</p>
     */
    public long backBufferDurationMs = DEFAULT_BACK_BUFFER_LENGTH_MS;

    /**
     * Whether the audio feed yields to the video feed.
     * <p>
     * Defaults to {@value #DEFAULT_AUDIO_FEED_YIELD};
     */
    public boolean audioFeedYieldEnabled = DEFAULT_AUDIO_FEED_YIELD;


    /**
     * Whether the video feed yields to the audio feed.
     * <p>
     * Defaults to {@value #DEFAULT_VIDEO_FEED_YIELD};
     */
    public boolean videoFeedYieldEnabled = DEFAULT_VIDEO_FEED_YIELD;


    /**
     * Uses the default buffer size and watermarks; every other field keeps its declared default,
     * so this equals what an unmodified Builder().get() returns.
     */
    public BufferConfiguration() {
        this(DEFAULT_BUFFER_SIZE, DEFAULT_LOW_MEDIA_TIME, DEFAULT_HIGH_MEDIA_TIME);
    }

    /**
     * Creates a new buffer configuration with custom values.
     * @param bufferSizeBytes the buffer size the player should allocate in bytes
     * @param lowMediaTimeMs the low watermark in milliseconds
     * @param highMediaTimeMs the high watermark in milliseconds
     */
    public BufferConfiguration(final int bufferSizeBytes, final long lowMediaTimeMs, final long highMediaTimeMs) {
        // Only these three fields are set here, and none of them is range-checked; the Builder
        // setters are where zero and negative values are rejected. All other fields keep their
        // declared defaults.
        this.bufferSizeBytes = bufferSizeBytes;
        this.lowMediaTimeMs = lowMediaTimeMs;
        this.highMediaTimeMs = highMediaTimeMs;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and the two must stay in step:
     * adding, removing or reordering a field on one side only shifts every later read onto the
     * wrong bytes. Booleans travel as one byte each, and any nonzero byte reads as true.
     */
    protected BufferConfiguration(final Parcel in) {
        bufferSizeBytes = in.readInt();
        lowMediaTimeMs = in.readLong();
        highMediaTimeMs = in.readLong();
        bufferSegmentSize = in.readInt();
        minPlaybackStartMs = in.readLong();
        minRebufferStartMs = in.readLong();
        prioritizeTimeOverSizeThresholds = in.readByte() != 0;
        prioritizeInstreamOverManifestDuration = in.readByte() != 0;
        drainWhileCharging = in.readByte() != 0;
        backBufferDurationMs = in.readLong();
        audioFeedYieldEnabled = in.readByte() != 0;
        videoFeedYieldEnabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors; only
        // primitives are written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Write order must match the Parcel constructor one-for-one. Booleans go out as 1 or 0 so
        // the reader's "!= 0" test restores them.
        dest.writeInt(bufferSizeBytes);
        dest.writeLong(lowMediaTimeMs);
        dest.writeLong(highMediaTimeMs);
        dest.writeInt(bufferSegmentSize);
        dest.writeLong(minPlaybackStartMs);
        dest.writeLong(minRebufferStartMs);
        dest.writeByte((byte) (prioritizeTimeOverSizeThresholds ? 1 : 0));
        dest.writeByte((byte) (prioritizeInstreamOverManifestDuration ? 1 : 0));
        dest.writeByte((byte) (drainWhileCharging ? 1 : 0));
        dest.writeLong(backBufferDurationMs);
        dest.writeByte((byte) (audioFeedYieldEnabled ? 1 : 0));
        dest.writeByte((byte) (videoFeedYieldEnabled ? 1 : 0));
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild instances when they are
     * unparceled.
     */
    public static final Creator<BufferConfiguration> CREATOR = new Creator<BufferConfiguration>() {
        @Override
        public BufferConfiguration createFromParcel(final Parcel in) {
            return new BufferConfiguration(in);
        }

        @Override
        public BufferConfiguration[] newArray(final int size) {
            // The returned array holds only nulls; the framework fills it.
            return new BufferConfiguration[size];
        }
    };

    /**
     * Overwrites every field of this instance with the values of bufferConfig, so a field added to
     * the class must also be added here or it will silently keep its old value. A null argument is
     * ignored and leaves this instance unchanged. Only this instance's monitor is held;
     * bufferConfig is read without taking its lock.
     */
    public synchronized void apply(final BufferConfiguration bufferConfig) {
        if (bufferConfig != null) {
            bufferSizeBytes = bufferConfig.bufferSizeBytes;
            lowMediaTimeMs = bufferConfig.lowMediaTimeMs;
            highMediaTimeMs = bufferConfig.highMediaTimeMs;
            bufferSegmentSize = bufferConfig.bufferSegmentSize;
            minPlaybackStartMs = bufferConfig.minPlaybackStartMs;
            minRebufferStartMs = bufferConfig.minRebufferStartMs;
            prioritizeTimeOverSizeThresholds = bufferConfig.prioritizeTimeOverSizeThresholds;
            prioritizeInstreamOverManifestDuration = bufferConfig.prioritizeInstreamOverManifestDuration;
            drainWhileCharging = bufferConfig.drainWhileCharging;
            backBufferDurationMs = bufferConfig.backBufferDurationMs;
            audioFeedYieldEnabled = bufferConfig.audioFeedYieldEnabled;
            videoFeedYieldEnabled = bufferConfig.videoFeedYieldEnabled;
        }
    }

    @Override
    public String toString() {
        // The yield flags are printed under the labels audioFeedAlignedWithVideo and
        // videoFeedAlignedWithAudio, and backBufferDurationMs under backBufferDuration, so
        // searches of log output must use those labels.
        return "BufferConfiguration bufferSizeBytes=" + bufferSizeBytes + ", lowMediaTimeMs=" + lowMediaTimeMs + ", highMediaTimeMs=" + highMediaTimeMs + ", bufferSegmentSize=" + bufferSegmentSize + ", minPlaybackStartMs=" + minPlaybackStartMs +
            ", minRebufferStartMs=" + minRebufferStartMs + ", prioritizeTimeOverSizeThresholds=" + prioritizeTimeOverSizeThresholds +  ", prioritizeInstreamOverManifestDuration=" + prioritizeInstreamOverManifestDuration
            + ", drainWhileCharging=" + drainWhileCharging + ", backBufferDuration=" + backBufferDurationMs + ", audioFeedAlignedWithVideo=" + audioFeedYieldEnabled + ", videoFeedAlignedWithAudio=" + videoFeedYieldEnabled;
    }

    @Override
    public int hashCode() {
        // Mixes all twelve fields in the same set that equals compares, which keeps equal
        // instances on equal hashes; a new field belongs in both methods. Each step is result = 31
        // * result + fieldHash, starting from 1.
        final int prime = 31;
        int result = 1;
        result = prime * result + Integer.valueOf(bufferSizeBytes).hashCode();
        result = prime * result + Long.valueOf(lowMediaTimeMs).hashCode();
        result = prime * result + Long.valueOf(highMediaTimeMs).hashCode();
        result = prime * result + Integer.valueOf(bufferSegmentSize).hashCode();
        result = prime * result + Long.valueOf(minPlaybackStartMs).hashCode();
        result = prime * result + Long.valueOf(minRebufferStartMs).hashCode();
        result = prime * result + Boolean.valueOf(prioritizeTimeOverSizeThresholds).hashCode();
        result = prime * result + Boolean.valueOf(prioritizeInstreamOverManifestDuration).hashCode();
        result = prime * result + Boolean.valueOf(drainWhileCharging).hashCode();
        result = prime * result + Long.valueOf(backBufferDurationMs).hashCode();
        result = prime * result + Boolean.valueOf(audioFeedYieldEnabled).hashCode();
        result = prime * result + Boolean.valueOf(videoFeedYieldEnabled).hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain
        // BufferConfiguration, even when every field matches.
        if (getClass() != obj.getClass())
            return false;
        final BufferConfiguration other = (BufferConfiguration) obj;
        // Field-by-field comparison over the same twelve fields hashed in hashCode.
        return bufferSizeBytes == other.bufferSizeBytes &&
            lowMediaTimeMs == other.lowMediaTimeMs &&
            highMediaTimeMs == other.highMediaTimeMs &&
            bufferSegmentSize == other.bufferSegmentSize &&
            minPlaybackStartMs == other.minPlaybackStartMs &&
            minRebufferStartMs == other.minRebufferStartMs &&
            prioritizeTimeOverSizeThresholds == other.prioritizeTimeOverSizeThresholds &&
            prioritizeInstreamOverManifestDuration == other.prioritizeInstreamOverManifestDuration &&
            drainWhileCharging == other.drainWhileCharging &&
            backBufferDurationMs == other.backBufferDurationMs &&
            audioFeedYieldEnabled == other.audioFeedYieldEnabled &&
            videoFeedYieldEnabled == other.videoFeedYieldEnabled;
    }

    /**
     * Builder to configure the buffer settings of the player.
     */
    public static class Builder {
        /**
         * Builder defaults mirror the defaults of the configuration class, so a Builder that is
         * never modified produces an instance equal to new BufferConfiguration().
         */
        private int bufferSizeBytes = DEFAULT_BUFFER_SIZE;
        private long lowMediaTimeMs = DEFAULT_LOW_MEDIA_TIME;
        private long highMediaTimeMs = DEFAULT_HIGH_MEDIA_TIME;
        private int bufferSegmentSize = DEFAULT_BUFFER_SEGMENT_SIZE;
        private long minPlaybackStartMs = DEFAULT_MIN_PLAYBACK_START_MS;
        private long minRebufferStartMs = DEFAULT_MIN_REBUFFER_START_MS;
        private boolean prioritizeTimeOverSizeThresholds = DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS;
        private boolean prioritizeInstreamOverManifestDuration = DEFAULT_PRIORITIZE_INSTREAM_OVER_MANIFEST_DURATION;
        private boolean drainWhileCharging = DEFAULT_DRAIN_WHILE_CHARGING;
        private long backBufferDurationMs = DEFAULT_BACK_BUFFER_LENGTH_MS;
        /**
         * Unlike the other builder fields, these two are public and can also be assigned directly,
         * without going through the chaining setters.
         */
        public boolean audioFeedYieldEnabled = DEFAULT_AUDIO_FEED_YIELD;
        public boolean videoFeedYieldEnabled = DEFAULT_VIDEO_FEED_YIELD;

        public Builder() {
        }

        /**
         * Clone buffer configurations from provided instance.
         * @param cfg BufferConfigurations object to be cloned.
         */
        public Builder(@NonNull final BufferConfiguration cfg) {
            // Copies all twelve fields, so new Builder(cfg).get() returns a new instance equal to
            // cfg. A null cfg throws NullPointerException on the first field access.
            bufferSizeBytes = cfg.bufferSizeBytes;
            lowMediaTimeMs = cfg.lowMediaTimeMs;
            highMediaTimeMs = cfg.highMediaTimeMs;
            bufferSegmentSize = cfg.bufferSegmentSize;
            minPlaybackStartMs = cfg.minPlaybackStartMs;
            minRebufferStartMs = cfg.minRebufferStartMs;
            prioritizeTimeOverSizeThresholds = cfg.prioritizeTimeOverSizeThresholds;
            prioritizeInstreamOverManifestDuration = cfg.prioritizeInstreamOverManifestDuration;
            drainWhileCharging = cfg.drainWhileCharging;
            backBufferDurationMs = cfg.backBufferDurationMs;
            audioFeedYieldEnabled = cfg.audioFeedYieldEnabled;
            videoFeedYieldEnabled = cfg.videoFeedYieldEnabled;
        }

        /**
         * Sets the buffer size in bytes the player is allowed to allocate.
         * @param bufferSizeBytes the buffer size in bytes
         * @return the builder instance for chaining
         */
        public Builder bufferSizeBytes(final int bufferSizeBytes) {
            // Zero and negative sizes are rejected; there is no upper bound beyond the int range.
            if (bufferSizeBytes <= 0) {
                throw new IllegalArgumentException("Buffer size must be > 0");
            }
            this.bufferSizeBytes = bufferSizeBytes;
            return this;
        }

        /**
         * Sets the low watermark of the of playback the player should strive for.
         * @param lowMediaTime the time in the given time unit
         * @param timeUnit the time unit
         * @return the builder instance for chaining
         */
        public Builder lowMediaTime(final int lowMediaTime, final TimeUnit timeUnit) {
            // TimeUnit.convert truncates when going from a finer unit, so 1500 microseconds gives
            // 1 ms and 999 microseconds gives 0; from coarser units it saturates at Long.MAX_VALUE
            // instead of overflowing. Example: lowMediaTime(15, SECONDS) gives 15000. Zero is
            // accepted. No ordering against highMediaTimeMs is enforced.
            lowMediaTimeMs = TimeUnit.MILLISECONDS.convert(lowMediaTime, timeUnit);
            if (lowMediaTimeMs < 0) {
                throw new IllegalArgumentException("Low Media Time must be >= 0");
            }
            return this;
        }

        /**
         * Sets the high watermark of the of playback the player should strive for.
         * @param highMediaTime the time in the given time unit
         * @param timeUnit the time unit
         * @return the builder instance for chaining
         */
        public Builder highMediaTime(final int highMediaTime, final TimeUnit timeUnit) {
            // Same conversion and sign rule as lowMediaTime; for example 1 MINUTES gives 60000.
            // Whether this value is at least the low watermark is not checked here.
            highMediaTimeMs = TimeUnit.MILLISECONDS.convert(highMediaTime, timeUnit);
            if (highMediaTimeMs < 0) {
                throw new IllegalArgumentException("High Media Time must be >= 0");
            }
            return this;
        }

        /**
         * Allows to change the buffer segment the player uses during buffering operations.
         * If unsure do not change this value.
         * @param bufferSegmentSize The size in bytes of a buffer segment.
         * @return the builder instance for chaining
         */
        public Builder bufferSegmentSize(final int bufferSegmentSize) {
            // Zero and negative segment sizes are rejected. Its relation to bufferSizeBytes is not
            // checked.
            if (bufferSegmentSize <= 0) {
                throw new IllegalArgumentException("Buffer Segment Size size must be > 0");
            }
            this.bufferSegmentSize = bufferSegmentSize;
            return this;
        }

        /**
         * Allows to customize the minimum time that the buffer must be filled prior to starting
         * the playback after it was prepared, re-prepared or seeked.
         * @param minPlaybackStart The time in the given time unit
         * @param timeUnit the time unit
         * @return the builder instance for chaining
         */
        public Builder minPlaybackStart(final int minPlaybackStart, final TimeUnit timeUnit) {
            // Converted to milliseconds with truncation, as in lowMediaTime; zero is accepted and
            // only negative results throw.
            minPlaybackStartMs = TimeUnit.MILLISECONDS.convert(minPlaybackStart, timeUnit);
            if (minPlaybackStartMs < 0) {
                throw new IllegalArgumentException("Min Playback Start Time must be >= 0");
            }
            return this;
        }

        /**
         * Allows to customize the minimum time that the buffer must be filled prior to resuming
         * the playback after a buffer underrun occurred.
         * @param minRebufferStart The time in the given time unit
         * @param timeUnit the time unit
         * @return the builder instance for chaining
         */
        public Builder minRebufferStart(final int minRebufferStart, final TimeUnit timeUnit) {
            // Same rule as minPlaybackStart: converted with truncation, zero allowed, negative
            // rejected.
            minRebufferStartMs = TimeUnit.MILLISECONDS.convert(minRebufferStart, timeUnit);
            if (minRebufferStartMs < 0) {
                throw new IllegalArgumentException("Min Rebuffer Start Time must be >= 0");
            }
            return this;
        }

        /**
         * Allows to specify what thresholds has higher priority duration or size based. If set to true Duration based
         * thresholds will be obeyed even if it is bigger than size set, if set to false size based thresholds -
         * bufferSizeBytes - will have higher priority if set.
         *
         * @param prioritizeTimeOverSizeThresholds Value to indicate what thresholds has higher priority. Default value is true.
         * @return the builder instance for chaining
         */
        public Builder prioritizeTimeOverSizeThresholds(final boolean prioritizeTimeOverSizeThresholds) {
            this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
            return this;
        }

        /**
         * Allows to specify how In-Stream/Baked-In duration is handled, if set to true In-Stream/Baked-In
         * durations will be used over manifest reported duration.
         *
         * @param prioritizeInstreamOverManifestDuration Value controlling behavior Default value is true.
         * @return the builder instance for chaining
         */
        public Builder prioritizeInstreamOverManifestDuration(final boolean prioritizeInstreamOverManifestDuration) {
            this.prioritizeInstreamOverManifestDuration = prioritizeInstreamOverManifestDuration;
            return this;
        }

        /**
         * Controls the progression of the audio feed. If enabled, the audio feed may yield to
         * the video feed.
         *
         * @param audioFeedYieldEnabled if true, the audio feed may yield to the video feed.
         * @return the builder instance for chaining.
         */
        public Builder audioFeedYield(boolean audioFeedYieldEnabled) {
            this.audioFeedYieldEnabled = audioFeedYieldEnabled;
            return this;
        }

        /**
         * Controls the progression of the video feed. If enabled, the video feed may yield to
         * the audio feed.
         *
         * @param videoFeedYieldEnabled if true, the video feed may yield to the audio feed.
         * @return the builder instance for chaining.
         */
        public Builder videoFeedYield(boolean videoFeedYieldEnabled) {
            this.videoFeedYieldEnabled = videoFeedYieldEnabled;
            return this;
        }

        /**
         * If set to true, the media will be fetched even when the device is plugged in
         * and charging;
         * <p>Defaults to {@value #DEFAULT_DRAIN_WHILE_CHARGING}</p>
         *
         * @param drainWhileCharging Enable/Disable Draining while charging state.
         * @return the builder instance for chaining
         */
        public Builder drainWhileCharging(final boolean drainWhileCharging) {
            this.drainWhileCharging = drainWhileCharging;
            return this;
        }

        /**
         * The duration of media to retain in a buffer for use when seeking backwards;
         * <p>Defaults to {@value #DEFAULT_BACK_BUFFER_LENGTH_MS}</p>
         *
         * @param time  Back buffer duration.
         * @param timeUnit {@link TimeUnit} associated to the provided duration.
         * @return the builder instance for chaining Back buffer duration.
         */
        public Builder backBufferDuration(final long time, final TimeUnit timeUnit) {
            // Unlike the other time setters this one takes a long, so large counts in coarse units
            // saturate at Long.MAX_VALUE rather than being limited by the int range.
            backBufferDurationMs = TimeUnit.MILLISECONDS.convert(time, timeUnit);
            if (backBufferDurationMs < 0) {
                throw new IllegalArgumentException("Min back Buffer Duration must be >= 0");
            }
            return this;
        }

        /**
         * Creates and returns a new instance of the {@link BufferConfiguration}.
         * @return the configuration
         */
        public BufferConfiguration get() {
            // Each call builds a fresh instance, so the builder can be reused and later setter
            // calls do not affect configurations already returned.
            final BufferConfiguration bufferConfiguration = new BufferConfiguration(bufferSizeBytes, lowMediaTimeMs, highMediaTimeMs);
            bufferConfiguration.minPlaybackStartMs = minPlaybackStartMs;
            bufferConfiguration.minRebufferStartMs = minRebufferStartMs;
            bufferConfiguration.bufferSegmentSize = bufferSegmentSize;
            bufferConfiguration.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
            bufferConfiguration.prioritizeInstreamOverManifestDuration = prioritizeInstreamOverManifestDuration;
            bufferConfiguration.drainWhileCharging = drainWhileCharging;
            bufferConfiguration.backBufferDurationMs = backBufferDurationMs;
            bufferConfiguration.audioFeedYieldEnabled = audioFeedYieldEnabled;
            bufferConfiguration.videoFeedYieldEnabled = videoFeedYieldEnabled;
            return bufferConfiguration;
        }
    }
}
