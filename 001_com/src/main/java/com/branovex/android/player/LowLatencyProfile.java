/*
 * Bundles the low-latency settings for live DASH/HLS playback and merges them into a player
 * configuration. Each instance holds seven values that start at the class's default constants and
 * can be set through the nested Builder. applyTo(Bundle) copies the bundle, overlays these values
 * onto the LiveConfiguration and BufferConfiguration stored in it, and always writes a fixed
 * NetworkConfiguration with its own retry policy. applyTo(PlayerConfig) goes through the same
 * path: it saves the config into a fresh Bundle, applies the profile, and builds a new
 * PlayerConfig from the result.
 */
package com.branovex.android.player;

import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RetryConfiguration;

/**
 * DASH HLS Exoplayer specific.<br>
 * In short, this is a helper to make the player to be as close to a live stream as possible, and
 * with minimal buffering.
 */
public class LowLatencyProfile {

    /**
     * Shared default used by the no-argument constructor and by the Builder, so every profile
     * built from defaults refers to this one CustomUtcTimingElement instance.
     */
    public static final CustomUtcTimingElement DEFAULT_UTC_TIMING_ELEMENT = new CustomUtcTimingElement(
            "urn:mpeg:dash:utc:ntp:2018", "time.google.com", true);

    /**
     * See {@link LiveConfiguration#liveEdgeLatencyMs}.
     */
    public static final int DEFAULT_LIVE_EDGE_LATENCY_MS = 0;

    /**
     * see {@link BufferConfiguration#minPlaybackStartMs}
     */
    public static final int DEFAULT_MIN_PLAYBACK_START_MS = 100;

    /**
     * see {@link BufferConfiguration#minRebufferStartMs}
     */
    public static final int DEFAULT_MIN_REBUFFER_START_MS = 100;

    /**
     * see {@link LiveConfiguration#hlsLiveTailSegmentIndex}
     */
    public static final int DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX = 0;

    /**
     * see {@link LiveConfiguration#hlsPlaylistUpdateTargetDurationCoefficient}
     */
    public static final float DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = 0.5F;

    /**
     * see {@link LiveConfiguration#hlsForcePlaylistUpdateTargetDuration}
     */
    public static final boolean DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = false;

    /**
     * see {@link LiveConfiguration#customUtcTimingElement}
     */
    public CustomUtcTimingElement customUtcTimingElement;

    /**
     * See {@link LiveConfiguration#liveEdgeLatencyMs}
     */
    public int liveEdgeLatencyMs;

    /**
     * See {@link LiveConfiguration#hlsLiveTailSegmentIndex}
     */
    public int hlsLiveTailSegmentIndex;

    /**
     * See {@link LiveConfiguration#hlsPlaylistUpdateTargetDurationCoefficient}
     */
    public float hlsPlaylistUpdateTargetDurationCoefficient;

    /**
     * See {@link LiveConfiguration#hlsForcePlaylistUpdateTargetDuration}
     */
    public boolean hlsForcePlaylistUpdateTargetDuration;

    /**
     * See {@link BufferConfiguration#minPlaybackStartMs}
     */
    public int minPlaybackStartMs;

    /**
     * See {@link BufferConfiguration#minRebufferStartMs}
     */
    public int minRebufferStartMs;

    /**
     * Chains to the full constructor with each DEFAULT_ constant, giving the same values as new
     * Builder().get().
     */
    public LowLatencyProfile() {
        this(DEFAULT_UTC_TIMING_ELEMENT, DEFAULT_LIVE_EDGE_LATENCY_MS,
                DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX,
                DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT,
                DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT,
                DEFAULT_MIN_PLAYBACK_START_MS, DEFAULT_MIN_REBUFFER_START_MS);
    }

    /**
     * Reads the Parcel in a fixed order that differs from the field order: timing element,
     * liveEdgeLatencyMs, minPlaybackStartMs, minRebufferStartMs, tail segment index, coefficient,
     * then the flag. Whatever writes this Parcel has to use exactly this sequence, or the
     * following fields pick up the wrong values.
     */
    protected LowLatencyProfile(Parcel in) {
        this.customUtcTimingElement = in.readParcelable(
                CustomUtcTimingElement.class.getClassLoader());
        this.liveEdgeLatencyMs = in.readInt();
        this.minPlaybackStartMs = in.readInt();
        this.minRebufferStartMs = in.readInt();
        this.hlsLiveTailSegmentIndex = in.readInt();
        this.hlsPlaylistUpdateTargetDurationCoefficient = in.readFloat();
        // The boolean is read as an int, so any nonzero value means true.
        this.hlsForcePlaylistUpdateTargetDuration = in.readInt() != 0;
    }

    /**
     * The arguments are stored as given, with no range checks, so negative latencies or
     * coefficients reach the live and buffer configurations unchanged.
     */
    public LowLatencyProfile(CustomUtcTimingElement customUtcTimingElement, int liveEdgeLatencyMs,
            int hlsLiveTailSegmentIndex, float hlsPlaylistUpdateTargetDurationCoefficient,
            boolean hlsForcePlaylistUpdateTargetDuration, int minPlaybackStartMs,
            int minRebufferStartMs) {
        this.customUtcTimingElement = customUtcTimingElement;
        this.liveEdgeLatencyMs = liveEdgeLatencyMs;
        this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
        this.hlsPlaylistUpdateTargetDurationCoefficient =
                hlsPlaylistUpdateTargetDurationCoefficient;
        this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
        this.minPlaybackStartMs = minPlaybackStartMs;
        this.minRebufferStartMs = minRebufferStartMs;
    }

    @Override
    public String toString() {
        return "LowLatencyProfile" +
                " customUtcTimingElement=" + customUtcTimingElement +
                ", liveEdgeLatencyMs=" + liveEdgeLatencyMs +
                ", hlsLiveTailSegmentIndex=" + hlsLiveTailSegmentIndex +
                ", hlsPlaylistUpdateTargetDurationCoefficient=" +
                hlsPlaylistUpdateTargetDurationCoefficient +
                ", hlsForcePlaylistUpdateTargetDuration=" + hlsForcePlaylistUpdateTargetDuration +
                ", minPlaybackStartMs=" + minPlaybackStartMs +
                ", minRebufferStartMs=" + minRebufferStartMs;
    }

    /**
     * Returns a copy of the given bundle with the live, buffer and network configurations of this
     * profile applied.
     */
    public Bundle applyTo(@NonNull Bundle bundle) {
        // Works on a copy so the caller's Bundle keeps its original entries. Any entry the profile
        // does not touch carries over into the result.
        Bundle b = new Bundle(bundle);
        LiveConfiguration liveCfg = new LiveConfiguration();
        // Starts from a fresh LiveConfiguration and copies in any existing one stored under the
        // same key. Values the profile does not set, apart from snapToSegmentStart, are then kept
        // from the caller's configuration.
        liveCfg.apply((LiveConfiguration) b.getParcelable("INTENT_LIVE_CONFIGURATION"));

        // assign Config fields

        liveCfg.customUtcTimingElement = customUtcTimingElement;

        // These four assignments override the incoming live settings whatever they were, so a
        // profile always wins over the bundle's own values.
        liveCfg.liveEdgeLatencyMs = liveEdgeLatencyMs;
        liveCfg.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
        liveCfg.hlsPlaylistUpdateTargetDurationCoefficient =
                hlsPlaylistUpdateTargetDurationCoefficient;
        liveCfg.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;

        // Always forced off, and there is no profile field or Builder option to change it.
        liveCfg.snapToSegmentStart = false;

        // Replaces the live entry in the copied bundle under the same key that was read above.
        b.putParcelable("INTENT_LIVE_CONFIGURATION", liveCfg);

        BufferConfiguration bufferCfg = new BufferConfiguration();
        // Same merge pattern as the live configuration: existing buffer settings are kept, and
        // only the two start thresholds are overwritten.
        bufferCfg.apply((BufferConfiguration) b.getParcelable("INTENT_BUFFER_CONFIGURATION"));

        bufferCfg.minPlaybackStartMs = minPlaybackStartMs;
        bufferCfg.minRebufferStartMs = minRebufferStartMs;

        b.putParcelable("INTENT_BUFFER_CONFIGURATION", bufferCfg);

        // The network configuration is built from scratch, not merged. Any network settings
        // already in the bundle are lost and replaced by this retry policy: 10 attempts, backoff
        // factor 2.0, fuzz factor 0.1 and a 100 ms base delay.
        NetworkConfiguration nc = new NetworkConfiguration.Builder().retryConfiguration(
                new RetryConfiguration.Builder()
                .maxAttempts(10)
                .backoffFactor(2.0F)
                .fuzzFactor(0.1F)
                .baseDelayMs(100)
                .get()
        ).get();

        // Stored under its own key alongside the live and buffer entries, so all three end up in
        // the returned bundle.
        b.putParcelable("INTENT_NETWORK_CONFIGURATION", nc);

        return b;
    }

    /**
     * Apply this profile to the given playerConfig
     *
     * @param playerConfig the playerConfig to apply this profile to
     * @return new PlayerConfig with this profile applied
     */
    public PlayerConfig applyTo(@NonNull PlayerConfig playerConfig) {
        // A PlayerConfig is not edited directly. It is serialized into an empty Bundle, passed
        // through applyTo(Bundle), and rebuilt by PlayerConfig.Builder. Anything save does not
        // write to the bundle is therefore missing from the returned config.
        final Bundle b = new Bundle();
        playerConfig.save(b);
        return new PlayerConfig.Builder(applyTo(b)).get();
    }

    /**
     * Every field starts at the matching DEFAULT_ constant, so an unused Builder produces the same
     * profile as the no-argument constructor.
     */
    public static final class Builder {
        /**
         * See {@link LowLatencyProfile#customUtcTimingElement}
         */
        private CustomUtcTimingElement customUtcTimingElement = DEFAULT_UTC_TIMING_ELEMENT;

        /**
         * See {@link LowLatencyProfile#liveEdgeLatencyMs}
         */
        private int liveEdgeLatencyMs = DEFAULT_LIVE_EDGE_LATENCY_MS;

        /**
         * See {@link LowLatencyProfile#hlsLiveTailSegmentIndex}
         */
        private int hlsLiveTailSegmentIndex = DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX;

        /**
         * See {@link LowLatencyProfile#hlsPlaylistUpdateTargetDurationCoefficient}
         */
        private float hlsPlaylistUpdateTargetDurationCoefficient =
                DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;

        /**
         * See {@link LowLatencyProfile#hlsForcePlaylistUpdateTargetDuration}
         */
        private boolean hlsForcePlaylistUpdateTargetDuration =
                DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;

        /**
         * See {@link LowLatencyProfile#minPlaybackStartMs}
         */
        private int minPlaybackStartMs = DEFAULT_MIN_PLAYBACK_START_MS;

        /**
         * See {@link LowLatencyProfile#minRebufferStartMs}
         */
        private int minRebufferStartMs = DEFAULT_MIN_REBUFFER_START_MS;

        public Builder() {
        }

        /**
         * Copies all seven values from an existing profile, sharing its CustomUtcTimingElement
         * reference, so the builder can change a few settings and leave the rest.
         */
        public Builder(LowLatencyProfile cfg) {
            this.customUtcTimingElement = cfg.customUtcTimingElement;
            this.liveEdgeLatencyMs = cfg.liveEdgeLatencyMs;
            this.hlsLiveTailSegmentIndex = cfg.hlsLiveTailSegmentIndex;
            this.hlsPlaylistUpdateTargetDurationCoefficient =
                    cfg.hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = cfg.hlsForcePlaylistUpdateTargetDuration;
            this.minPlaybackStartMs = cfg.minPlaybackStartMs;
            this.minRebufferStartMs = cfg.minRebufferStartMs;

        }

        /**
         * See {@link LiveConfiguration#customUtcTimingElement}.
         */
        public Builder customUtcTimingElement(CustomUtcTimingElement customUtcTimingElement) {
            this.customUtcTimingElement = customUtcTimingElement;
            return this;
        }

        /**
         * See {@link LiveConfiguration#liveEdgeLatencyMs}.
         */
        public Builder liveEdgeLatencyMs(int liveEdgeLatencyMs) {
            this.liveEdgeLatencyMs = liveEdgeLatencyMs;
            return this;
        }

        /**
         * See {@link LiveConfiguration#hlsLiveTailSegmentIndex}.
         */
        public Builder hlsLiveTailSegmentIndex(int hlsLiveTailSegmentIndex) {
            this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
            return this;
        }

        /**
         * See {@link LiveConfiguration#hlsPlaylistUpdateTargetDurationCoefficient} and {@link
         * LiveConfiguration#hlsForcePlaylistUpdateTargetDuration}.
         */
        public Builder hlsPlaylistUpdateTargetDurationCoefficient(
                float hlsPlaylistUpdateTargetDurationCoefficient,
                boolean hlsForcePlaylistUpdateTargetDuration) {
            // The coefficient and the force flag can only be set together through this one method.
            // Setting one means passing the other as well.
            this.hlsPlaylistUpdateTargetDurationCoefficient =
                    hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
            return this;
        }

        /**
         * See {@link BufferConfiguration#minPlaybackStartMs}
         */
        public Builder minPlaybackStartMs(int minPlaybackStartMs) {
            this.minPlaybackStartMs = minPlaybackStartMs;
            return this;
        }

        /**
         * See {@link BufferConfiguration#minRebufferStartMs}
         */
        public Builder minRebufferStartMs(int minRebufferStartMs) {
            this.minRebufferStartMs = minRebufferStartMs;
            return this;
        }

        /**
         * Each call creates a new profile from the current builder state, so one builder can
         * produce several profiles.
         */
        public LowLatencyProfile get() {
            return new LowLatencyProfile(customUtcTimingElement, liveEdgeLatencyMs,
                    hlsLiveTailSegmentIndex, hlsPlaylistUpdateTargetDurationCoefficient,
                    hlsForcePlaylistUpdateTargetDuration, minPlaybackStartMs, minRebufferStartMs);
        }
    }

}
