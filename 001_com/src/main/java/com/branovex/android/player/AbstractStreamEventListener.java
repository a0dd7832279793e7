/*
 * Gives empty default bodies for stream event callbacks, so a subclass overrides only the events
 * it needs and ignores the rest.
 */
package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.Format;

/**
 * Some functionality can be made optional for some custom implementations so no need to implement everything.
 */
public abstract class AbstractStreamEventListener extends AbstractStreamingEventListener {

    /**
     * Does nothing by default; the quality argument may be null even when a format is given.
     */
    public void onVideoFormatChange(@NonNull Format format, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality videoTrackQuality) {

    }

    public void onAudioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {

    }

    /**
     * Receives byte and timing figures of a finished load and ignores them unless overridden.
     */
    public void onLoadCompleted(int trackId, long bytes, int dataType, int trigger, @Nullable Format format, long rangeStartMs, long rangeEndMs, long elapsedMillis, long loadDurationMs) {

    }

    public void onLoadStarted(int trackId, long length, int dataType, int trigger, @Nullable Format format, long rangeStartMs, long rangeEndMs) {

    }

    public void onLoadCanceled(int trackId, long bytes) {

    }

    /**
     * Replaces the parent's version with a no-op, so discarded ranges are ignored unless a
     * subclass overrides it again.
     */
    @Override
    public void onUpstreamDiscarded(int trackId, long mediaStartTime, long mediaEndTime) {

    }

}
