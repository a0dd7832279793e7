package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

/**
 * The {@code LiveConfiguration} class holds various settings regarding live playback
 * which can be changed mid stream.
 *
 * <p> {@link #LiveConfiguration()} will return a default instance which has all settings set
 * to their respective default values. </p>
 */
public class LiveConfiguration implements Parcelable {
    /** Parcelable creator */
    public static final Creator<LiveConfiguration> CREATOR = new Creator<LiveConfiguration>() {
        // Android uses this to rebuild instances from a Parcel. It delegates to the Parcel
        // constructor, which defines the read order.
        @Override
        public LiveConfiguration createFromParcel(Parcel in) {
            return new LiveConfiguration(in);
        }

        @Override
        public LiveConfiguration[] newArray(int size) {
            // The returned array has the requested size with every slot null.
            return new LiveConfiguration[size];
        }
    };
    /** No override for UTC timing element. */
    private static final CustomUtcTimingElement
            DEFAULT_UTC_TIMING_ELEMENT = null;
    /** Latency towards the live edge is determined by live edge calculation. */
    private static final int DEFAULT_LIVE_EDGE_LATENCY_MS = -1;
    /** Default HLS live content tail segment index. */
    private static final int DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX = 2;
    /** Default HLS live playlist update target duration coefficient. */
    private static final float DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = 0.5f;
    /** Default HLS live playlist update forced flag. */
    private static final boolean DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = false;
    /** Catch-up configuration to use. */
    private static final CatchupConfiguration DEFAULT_CATCHUP_CONFIGURATION = CatchupConfiguration.DEFAULT;
    /** DASH Live content minimum manifest update period override to not override */
    private static final long DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS = C.TIME_UNSET;
    /** Make sure we snap backwards to closest segment transition. */
    private static final boolean DEFAULT_SNAP_TO_SEGMENT_START = true;
    /** Default for whether latency is preferred over buffer safety when segment loads fail. */
    private static final boolean DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY = false;
    /** No override of the availability start time offset. */
    public static final long DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE = C.TIME_UNSET;
    /** Default safety for the timesync algorithm, in milliseconds. */
    public static final long DEFAULT_TIME_SYNC_SAFETY_MS = 0;
    /** Interval for manifest reload event. Use -1 to disable */
    private static final int DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS = -1;
    /**
     * Override for the utc timing element. This allows you to provide a custom element
     * to use instead of the UTC timing element that is specified in the mpd
     */
    public CustomUtcTimingElement customUtcTimingElement = DEFAULT_UTC_TIMING_ELEMENT;
    /**
     * The desired latency towards the live edge in milliseconds.
     * The default value is DEFAULT_LIVE_EDGE_LATENCY_MS which means that the player will use the latency that was implicitly signaled by the manifest.
     */
    public int liveEdgeLatencyMs = DEFAULT_LIVE_EDGE_LATENCY_MS;
    /**
     * The target duration factor used for HLS live playlist update interval.
     */
    public float hlsPlaylistUpdateTargetDurationCoefficient = DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
    /**
     * Force update playlist interval.
     */
    public boolean hlsForcePlaylistUpdateTargetDuration = DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
    /** The HLS live content last segments index to find the live edge. */
    public int hlsLiveTailSegmentIndex = DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX;
    /**
     * Configuration for catch up. Null for disabling catch-up mechanics.
     */
    @Nullable
    public CatchupConfiguration catchupConfiguration = DEFAULT_CATCHUP_CONFIGURATION;
    /**
     * Minimum interval to fetch manifests again. Set to -9223372036854775807 (unset) to not overwrite.
     */
    public long minManifestUpdatePeriodMs = DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS;
    /**
     * Whether playhead should always end up at the beginning of a segment. Use this if you provide
     * user-specified latencies that don't match segment length.
     */
    public boolean snapToSegmentStart = DEFAULT_SNAP_TO_SEGMENT_START;

    /**
     * Override to pretend that live stream was started this many ms ago.
     * Use -9223372036854775807 (unset) for no override.
     */
    public long availabilityStartTimeOffsetOverwriteMs = DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE;
    /** Safety value by how much time the current time will be younger than 'now' */
    public long timesyncSafetyMs = DEFAULT_TIME_SYNC_SAFETY_MS;
    /** Interval for when a manifest is reloaded during playback. Used for notifying if a manifest is outdated or not*/
    public int notifyManifestIntervalMs = DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS;
    /** A flag indicating whether the player should prefer latency over buffer health when segment
     * loads fail. */
    public boolean preferLatencyOverBufferSafety = DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY;

    /**
     * Applies the default values.
     */
    public LiveConfiguration() {
        // Passes the same defaults the field initializers already set. Initializers run first and
        // are then overwritten with identical values, so both paths yield the same default state.
        this(DEFAULT_UTC_TIMING_ELEMENT,
                DEFAULT_LIVE_EDGE_LATENCY_MS,
                DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX,
                DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT,
                DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT,
                DEFAULT_CATCHUP_CONFIGURATION,
                DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS,
                DEFAULT_SNAP_TO_SEGMENT_START,
                DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE,
                DEFAULT_TIME_SYNC_SAFETY_MS,
                DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS,
                DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY);
    }

    /**
     * New instance containing the provided values
     */
    public LiveConfiguration(
            @Nullable CustomUtcTimingElement customUtcTimingElement, int liveEdgeLatencyMs,
            int hlsLiveTailSegmentIndex, float hlsPlaylistUpdateTargetDurationCoefficient,
            boolean hlsForcePlaylistUpdateTargetDuration, @Nullable CatchupConfiguration catchupConfiguration,
            long minManifestUpdatePeriodMs, boolean snapToSegmentStart,
            long availabilityStartTimeOffsetOverwriteMs, long timesyncSafetyMs,
            int notifyManifestIntervalMs, boolean preferLatencyOverBufferSafety) {
        // Values are stored as given with no range checks. Null is accepted for the timing element
        // and the catch-up configuration.
        this.customUtcTimingElement = customUtcTimingElement;
        this.liveEdgeLatencyMs = liveEdgeLatencyMs;
        this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
        this.hlsPlaylistUpdateTargetDurationCoefficient
                = hlsPlaylistUpdateTargetDurationCoefficient;
        this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
        this.catchupConfiguration = catchupConfiguration;
        this.minManifestUpdatePeriodMs = minManifestUpdatePeriodMs;
        this.snapToSegmentStart = snapToSegmentStart;
        this.availabilityStartTimeOffsetOverwriteMs = availabilityStartTimeOffsetOverwriteMs;
        this.timesyncSafetyMs = timesyncSafetyMs;
        this.notifyManifestIntervalMs = notifyManifestIntervalMs;
        this.preferLatencyOverBufferSafety = preferLatencyOverBufferSafety;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field here without the same change in
     * writeToParcel shifts every later read onto the wrong bytes.
     */
    protected LiveConfiguration(Parcel in) {
        // A null written by writeParcelable reads back as null, so the "no override" default
        // survives a round trip. The class loader of the element type is passed so the nested
        // object can be resolved.
        customUtcTimingElement = in.readParcelable(CustomUtcTimingElement.class.getClassLoader());
        liveEdgeLatencyMs = in.readInt();
        hlsLiveTailSegmentIndex = in.readInt();
        hlsPlaylistUpdateTargetDurationCoefficient = in.readFloat();
        // Booleans travel as ints. Writing uses 1 or 0, and any non-zero value reads back as true.
        hlsForcePlaylistUpdateTargetDuration = in.readInt() != 0;
        // A null catch-up configuration, which disables catch-up, is preserved through the parcel
        // as null.
        catchupConfiguration = in.readParcelable(CatchupConfiguration.class.getClassLoader());
        minManifestUpdatePeriodMs = in.readLong();
        snapToSegmentStart = in.readInt() != 0;
        availabilityStartTimeOffsetOverwriteMs = in.readLong();
        timesyncSafetyMs = in.readLong();
        notifyManifestIntervalMs = in.readInt();
        preferLatencyOverBufferSafety = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // 0 signals that the flattened form contains no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        // Text for logging. It is not used by equals or hashCode.
        return "LiveConfiguration " +
                "customUtcTimingElement=" + customUtcTimingElement +
                ", liveEdgeLatencyMs=" + liveEdgeLatencyMs +
                ", hlsLiveTailSegmentIndex=" + hlsLiveTailSegmentIndex +
                ", hlsPlaylistUpdateTargetDurationCoefficient="
                + hlsPlaylistUpdateTargetDurationCoefficient +
                ", hlsForcePlaylistUpdateTargetDuration=" + hlsForcePlaylistUpdateTargetDuration +
                ", minManifestUpdatePeriodMs=" + minManifestUpdatePeriodMs +
                ", snapToSegmentStart=" + snapToSegmentStart +
                ", availabilityStartTimeOffsetOverwriteMs=" + availabilityStartTimeOffsetOverwriteMs +
                ", timesyncSafetyMs=" + timesyncSafetyMs +
                ", catchup configuration=" + catchupConfiguration +
                ", notifyManifestIntervalMs=" + notifyManifestIntervalMs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor field for field, including the two
        // nested parcelables at their positions.
        dest.writeParcelable(customUtcTimingElement, flags);
        dest.writeInt(liveEdgeLatencyMs);
        dest.writeInt(hlsLiveTailSegmentIndex);
        dest.writeFloat(hlsPlaylistUpdateTargetDurationCoefficient);
        // Written as 1 or 0 because the matching read tests for non-zero.
        dest.writeInt(hlsForcePlaylistUpdateTargetDuration ? 1 : 0);
        dest.writeParcelable(catchupConfiguration, flags);
        dest.writeLong(minManifestUpdatePeriodMs);
        dest.writeInt(snapToSegmentStart ? 1 : 0);
        dest.writeLong(availabilityStartTimeOffsetOverwriteMs);
        dest.writeLong(timesyncSafetyMs);
        dest.writeInt(notifyManifestIntervalMs);
        dest.writeInt(preferLatencyOverBufferSafety ? 1 : 0);
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, in the same order, as result = 31 * result +
        // fieldHash, starting from 0. Null references contribute 0.
        int result = 0;
        result = 31 * result + (customUtcTimingElement != null ?
                customUtcTimingElement.hashCode() : 0);
        // Integer.hashCode is the int value itself, so a latency of -1 contributes -1 at this
        // step.
        result = 31 * result + Integer.valueOf(liveEdgeLatencyMs).hashCode();
        result = 31 * result + Integer.valueOf(hlsLiveTailSegmentIndex).hashCode();
        result = 31 * result +
                Float.valueOf(hlsPlaylistUpdateTargetDurationCoefficient).hashCode();
        // Boolean.hashCode is 1231 for true and 1237 for false.
        result = 31 * result + Boolean.valueOf(hlsForcePlaylistUpdateTargetDuration).hashCode();
        result = 31 * result + (catchupConfiguration != null ?
                catchupConfiguration.hashCode() : 0);
        // Long.hashCode folds the two 32-bit halves, (int) (v ^ (v >>> 32)). A value of 0
        // contributes 0.
        result = 31 * result + Long.valueOf(minManifestUpdatePeriodMs).hashCode();
        result = 31 * result + Boolean.valueOf(snapToSegmentStart).hashCode();
        result = 31 * result + Long.valueOf(availabilityStartTimeOffsetOverwriteMs).hashCode();
        result = 31 * result + Long.valueOf(timesyncSafetyMs).hashCode();
        result = 31 * result + Integer.valueOf(notifyManifestIntervalMs).hashCode();
        result = 31 * result + Boolean.valueOf(preferLatencyOverBufferSafety).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // A reference to the same instance is equal without comparing fields.
        if (this == obj) return true;
        // Comparing runtime classes means a subclass instance never equals a base instance, which
        // keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;

        LiveConfiguration other = (LiveConfiguration) obj;
        // Util.areEqual treats two nulls as equal and otherwise delegates to equals, so unset
        // timing elements or catch-up configurations still compare equal.
        return Util.areEqual(customUtcTimingElement, other.customUtcTimingElement)
                && liveEdgeLatencyMs == other.liveEdgeLatencyMs
                && hlsLiveTailSegmentIndex == other.hlsLiveTailSegmentIndex
                && hlsPlaylistUpdateTargetDurationCoefficient
                == other.hlsPlaylistUpdateTargetDurationCoefficient
                && hlsForcePlaylistUpdateTargetDuration
                == other.hlsForcePlaylistUpdateTargetDuration
                && Util.areEqual(catchupConfiguration, other.catchupConfiguration)
                && minManifestUpdatePeriodMs == other.minManifestUpdatePeriodMs
                && snapToSegmentStart == other.snapToSegmentStart
                && availabilityStartTimeOffsetOverwriteMs == other.availabilityStartTimeOffsetOverwriteMs
                && timesyncSafetyMs == other.timesyncSafetyMs
                && notifyManifestIntervalMs == other.notifyManifestIntervalMs
                && preferLatencyOverBufferSafety == other.preferLatencyOverBufferSafety;
    }

    /**
     * Applies another instance onto this instance. The overwritten values are determined by the
     * implementation.
     */
    public synchronized void apply(LiveConfiguration source) {
        // A null source leaves every field unchanged.
        if (source != null) {
            // Copies references, so the timing element and catch-up configuration objects become
            // shared between this instance and source. The method is synchronized on this
            // instance, so two concurrent apply calls don't interleave their field writes.
            this.customUtcTimingElement = source.customUtcTimingElement;
            this.liveEdgeLatencyMs = source.liveEdgeLatencyMs;
            this.hlsLiveTailSegmentIndex = source.hlsLiveTailSegmentIndex;
            this.hlsPlaylistUpdateTargetDurationCoefficient
                    = source.hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = source.hlsForcePlaylistUpdateTargetDuration;
            this.catchupConfiguration = source.catchupConfiguration;
            this.minManifestUpdatePeriodMs = source.minManifestUpdatePeriodMs;
            this.snapToSegmentStart = source.snapToSegmentStart;
            this.availabilityStartTimeOffsetOverwriteMs = source.availabilityStartTimeOffsetOverwriteMs;
            this.timesyncSafetyMs = source.timesyncSafetyMs;
            this.notifyManifestIntervalMs = source.notifyManifestIntervalMs;
            this.preferLatencyOverBufferSafety = source.preferLatencyOverBufferSafety;
        }
    }

    /** Builder for building a {@link LiveConfiguration} class. */
    public static class Builder {
        /**
         * Builder fields start from the same defaults as the class, so new Builder().get() equals
         * new LiveConfiguration().
         */
        private CustomUtcTimingElement customUtcTimingElement = DEFAULT_UTC_TIMING_ELEMENT;
        private int liveEdgeLatencyMs = DEFAULT_LIVE_EDGE_LATENCY_MS;
        private int hlsLiveTailSegmentIndex = DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX;
        private float hlsPlaylistUpdateTargetDurationCoefficient
                = DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
        private boolean hlsForcePlaylistUpdateTargetDuration
                = DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
        /**
         * Null is a valid value here and disables catch-up in the built configuration.
         */
        @Nullable
        private CatchupConfiguration catchupConfiguration = DEFAULT_CATCHUP_CONFIGURATION;
        private long minManifestUpdatePeriodMs = DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS;
        private boolean snapToSegmentStart = DEFAULT_SNAP_TO_SEGMENT_START;
        private long availabilityStartTimeOffsetOverwriteMs = DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE;
        private long timesyncSafetyMs = DEFAULT_TIME_SYNC_SAFETY_MS;
        private int notifyManifestIntervalMs = DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS;
        private boolean preferLatencyOverBufferSafety = DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY;

        /** Default instance with default values */
        public Builder() {
        }

        /** Instance with values copied from a different live configuration */
        public Builder(LiveConfiguration cfg) {
            // cfg is dereferenced, so it must not be null. Reference fields are shared with cfg
            // rather than duplicated.
            this.customUtcTimingElement = cfg.customUtcTimingElement;
            this.liveEdgeLatencyMs = cfg.liveEdgeLatencyMs;
            this.hlsLiveTailSegmentIndex = cfg.hlsLiveTailSegmentIndex;
            this.hlsPlaylistUpdateTargetDurationCoefficient
                    = cfg.hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = cfg.hlsForcePlaylistUpdateTargetDuration;
            this.catchupConfiguration = cfg.catchupConfiguration;
            this.minManifestUpdatePeriodMs = cfg.minManifestUpdatePeriodMs;
            this.snapToSegmentStart = cfg.snapToSegmentStart;
            this.availabilityStartTimeOffsetOverwriteMs = cfg.availabilityStartTimeOffsetOverwriteMs;
            this.timesyncSafetyMs = cfg.timesyncSafetyMs;
            this.notifyManifestIntervalMs = cfg.notifyManifestIntervalMs;
            this.preferLatencyOverBufferSafety = cfg.preferLatencyOverBufferSafety;
        }

        /** Sets a custom UTC timing element. For documentation, see {@link LiveConfiguration} */
        public Builder customUtcTimingElement(CustomUtcTimingElement customUtcTimingElement) {
            this.customUtcTimingElement = customUtcTimingElement;
            return this;
        }

        /** Sets a custom latency towards live edge. For documentation, see {@link LiveConfiguration} */
        public Builder liveEdgeLatencyMs(int liveEdgeLatencyMs) {
            // -1 keeps the latency implicitly signaled by the manifest.
            this.liveEdgeLatencyMs = liveEdgeLatencyMs;
            return this;
        }

        /** Sets a custom HLS live tail index for DVR content.
         * For documentation, see {@link LiveConfiguration} */
        public Builder hlsLiveTailSegmentIndex(int hlsLiveTailSegmentIndex) {
            this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
            return this;
        }

        /** Sets a custom playlist refresh interval.
         * For documentation, see {@link LiveConfiguration} */
        public Builder hlsPlaylistUpdateTargetDurationCoefficient(
                float hlsPlaylistUpdateTargetDurationCoefficient,
                boolean hlsForcePlaylistUpdateTargetDuration) {
            // The coefficient and the force flag are always set together through this one call.
            this.hlsPlaylistUpdateTargetDurationCoefficient
                    = hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
            return this;
        }

        /** Sets a custom catch-up configuration.
         * For documentation, see {@link LiveConfiguration} */
        public Builder catchupConfiguration(@Nullable CatchupConfiguration catchupConfiguration) {
            // Passing null disables catch-up mechanics.
            this.catchupConfiguration = catchupConfiguration;
            return this;
        }

        /** Sets a custom DASH minimum manifest refresh period.
         * For documentation, see {@link LiveConfiguration} */
        public Builder minManifestUpdatePeriodMs(long minManifestUpdatePeriodMs) {
            // -9223372036854775807, which is Long.MIN_VALUE + 1, is the "unset" value and leaves
            // the manifest's own update period in place.
            this.minManifestUpdatePeriodMs = minManifestUpdatePeriodMs;
            return this;
        }

        /** Sets snap to segment start flag.
         * For documentation, see {@link LiveConfiguration} */
        public Builder snapToSegmentStart(boolean snapToSegmentStart) {
            this.snapToSegmentStart = snapToSegmentStart;
            return this;
        }

        /** Sets a custom availability start time offset override.
         * For documentation, see {@link LiveConfiguration} */
        public Builder availabilityStartTimeOffsetOverwriteMs(long availabilityStartTimeOffsetOverwriteMs) {
            // -9223372036854775807 means no override of the availability start time.
            this.availabilityStartTimeOffsetOverwriteMs = availabilityStartTimeOffsetOverwriteMs;
            return this;
        }

        /** Sets a custom time sync safety buffer.
         * For documentation, see {@link LiveConfiguration} */
        public Builder timesyncSafetyMs(long timesyncSafetyMs) {
            this.timesyncSafetyMs = timesyncSafetyMs;
            return this;
        }

        /** Sets a custom manifest update notification interval period.
         * For documentation, see {@link LiveConfiguration} */
        public Builder notifyManifestIntervalMs(int notifyManifestIntervalMs) {
            // -1 disables the manifest reload notification.
            this.notifyManifestIntervalMs = notifyManifestIntervalMs;
            return this;
        }

        /** Sets a prefer latency over loss of buffer safety flag.
         * For documentation, see {@link LiveConfiguration} */
        public Builder preferLatencyOverBufferSafety(boolean preferLatencyOverBufferSafety) {
            this.preferLatencyOverBufferSafety = preferLatencyOverBufferSafety;
            return this;
        }

        /** Creates a new instance with set values */
        public LiveConfiguration get() {
            // Each call creates a new instance, so the builder can be reused. Repeated calls
            // return equal but distinct objects that share the same timing element and catch-up
            // configuration references.
            return new LiveConfiguration(customUtcTimingElement, liveEdgeLatencyMs,
                    hlsLiveTailSegmentIndex, hlsPlaylistUpdateTargetDurationCoefficient,
                    hlsForcePlaylistUpdateTargetDuration, catchupConfiguration,
                    minManifestUpdatePeriodMs, snapToSegmentStart,
                    availabilityStartTimeOffsetOverwriteMs, timesyncSafetyMs,
                    notifyManifestIntervalMs,
                    preferLatencyOverBufferSafety);
        }
    }
}
