// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;

/** A {@link Player} that plays {@link MediaSource}s through the given renderers. */
public interface ExoPlayer extends Player {

    /** Builds an {@link ExoPlayer}. */
    final class Builder {

        private final Context context;
        private final Renderer[] renderers;
        @Nullable
        private TrackSelector trackSelector;
        @Nullable
        private LoadControl loadControl;
        @Nullable
        private BandwidthMeter bandwidthMeter;
        private Looper looper;
        private Clock clock;
        private boolean useStandaloneMediaClock;
        private long releaseTimeoutMs;
        private boolean buildCalled;

        public Builder(Context context, Renderer... renderers) {
            this.context = context;
            this.renderers = renderers;
            this.looper = Util.getLooper();
            this.clock = Clock.DEFAULT;
            this.releaseTimeoutMs = DEFAULT_RELEASE_TIMEOUT_MS;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            checkNotBuilt();
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            checkNotBuilt();
            this.loadControl = loadControl;
            return this;
        }

        public Builder setBandwidthMeter(BandwidthMeter bandwidthMeter) {
            checkNotBuilt();
            this.bandwidthMeter = bandwidthMeter;
            return this;
        }

        /** The looper the player is used on and calls its listeners on. */
        public Builder setLooper(Looper looper) {
            checkNotBuilt();
            this.looper = looper;
            return this;
        }

        public Builder setClock(Clock clock) {
            checkNotBuilt();
            this.clock = clock;
            return this;
        }

        /** Fork: whether the position follows the player's own clock rather than a renderer's. */
        public Builder useStandaloneMediaClock(boolean useStandaloneMediaClock) {
            checkNotBuilt();
            this.useStandaloneMediaClock = useStandaloneMediaClock;
            return this;
        }

        /** Fork: how long {@link ExoPlayer#release()} waits for the playback thread to finish. */
        public Builder releaseTimeoutMs(long releaseTimeoutMs) {
            checkNotBuilt();
            this.releaseTimeoutMs = releaseTimeoutMs;
            return this;
        }

        public ExoPlayer build() {
            checkNotBuilt();
            buildCalled = true;
            return new ExoPlayerImpl(context, renderers, trackSelector, loadControl, bandwidthMeter,
                    looper, clock, useStandaloneMediaClock, releaseTimeoutMs);
        }

        private void checkNotBuilt() {
            if (buildCalled) {
                throw new IllegalStateException("build() already called");
            }
        }
    }

    long DEFAULT_RELEASE_TIMEOUT_MS = 500;

    Looper getPlaybackLooper();

    /** Prepares the player to play the source, from the default position, resetting all state. */
    void prepare(MediaSource mediaSource);

    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);

    /** Creates a message for the target, delivered on the playback thread once sent. */
    PlayerMessage createMessage(PlayerMessage.Target target);

    void setSeekParameters(@Nullable SeekParameters seekParameters);

    SeekParameters getSeekParameters();

    void setForegroundMode(boolean foregroundMode);

    /** Fork: milliseconds of media kept behind the playback position. */
    int getBackBufferedPosition();

    /** Fork: the playback position in the current period, in milliseconds. */
    int getPositionInPeriod();

    /** Fork: the interval of the playback loop, in milliseconds. */
    void setRenderingInterval(int intervalMs);

    /** One of the C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_* values. */
    void setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy);
}
