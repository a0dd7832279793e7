// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.ArrayList;

/**
 * Keeps the callers of a source and its event listeners: the first {@link #prepareSource} calls
 * {@link #prepareSourceInternal}, {@link #refreshSourceInfo} hands a timeline to every caller and
 * the last {@link #releaseSource} calls {@link #releaseSourceInternal}.
 */
public abstract class BaseMediaSource implements MediaSource {

    private final ArrayList<MediaSourceCaller> callers = new ArrayList<>();
    private final MediaSourceEventListener.EventDispatcher eventDispatcher =
            new MediaSourceEventListener.EventDispatcher();
    @Nullable private Looper looper;
    @Nullable private Timeline timeline;

    /** Starts loading; the source calls {@link #refreshSourceInfo} once it has a timeline. */
    protected abstract void prepareSourceInternal(@Nullable TransferListener mediaTransferListener);

    /** Releases what {@link #prepareSourceInternal} set up. */
    protected abstract void releaseSourceInternal();

    /** Publishes a new timeline to every caller. */
    protected final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
        for (MediaSourceCaller caller : new ArrayList<>(callers)) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    protected final MediaSourceEventListener.EventDispatcher createEventDispatcher(
            @Nullable MediaPeriodId mediaPeriodId) {
        return eventDispatcher.withParameters(0, mediaPeriodId, 0);
    }

    protected final MediaSourceEventListener.EventDispatcher createEventDispatcher(
            MediaPeriodId mediaPeriodId, long mediaTimeOffsetMs) {
        return eventDispatcher.withParameters(0, mediaPeriodId, mediaTimeOffsetMs);
    }

    protected final MediaSourceEventListener.EventDispatcher createEventDispatcher(int windowIndex,
            @Nullable MediaPeriodId mediaPeriodId, long mediaTimeOffsetMs) {
        return eventDispatcher.withParameters(windowIndex, mediaPeriodId, mediaTimeOffsetMs);
    }

    /** Whether the source is prepared (has at least one caller). */
    protected final boolean isPrepared() {
        return !callers.isEmpty();
    }

    /** The looper of the thread that prepared the source, or null before preparation. */
    @Nullable
    protected final Looper getPreparedLooper() {
        return looper;
    }

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        eventDispatcher.addEventListener(handler, eventListener);
    }

    @Override
    public final void removeEventListener(MediaSourceEventListener eventListener) {
        eventDispatcher.removeEventListener(eventListener);
    }

    @Override
    public final void prepareSource(MediaSourceCaller caller,
            @Nullable TransferListener mediaTransferListener) {
        Looper current = Looper.myLooper();
        if (looper != null && current != null && looper != current) {
            throw new IllegalStateException("Source prepared on two different threads");
        }
        callers.add(caller);
        if (looper == null && callers.size() == 1) {
            looper = current != null ? current : Looper.getMainLooper();
            prepareSourceInternal(mediaTransferListener);
        } else if (timeline != null) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    @Override
    public final void releaseSource(MediaSourceCaller caller) {
        callers.remove(caller);
        if (callers.isEmpty()) {
            looper = null;
            timeline = null;
            releaseSourceInternal();
        }
    }
}
