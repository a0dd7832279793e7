// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * Restricts the first window of a source to [startUs, endUs). An end of Long.MIN_VALUE
 * (C.TIME_END_OF_SOURCE) keeps the source's own end. Periods are the wrapped source's.
 */
public final class ClippingMediaSource extends BaseMediaSource {

    private static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

    private final MediaSource mediaSource;
    private final long startUs;
    private final long endUs;
    @Nullable private MediaSourceCaller childCaller;

    public ClippingMediaSource(MediaSource mediaSource, long startPositionUs, long endPositionUs) {
        if (startPositionUs < 0) {
            throw new IllegalArgumentException("Negative clipping start");
        }
        this.mediaSource = mediaSource;
        this.startUs = startPositionUs;
        this.endUs = endPositionUs;
    }

    public ClippingMediaSource(MediaSource mediaSource, long durationUs) {
        this(mediaSource, 0, durationUs);
    }

    @Override
    @Nullable
    public Object getTag() {
        return mediaSource.getTag();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        childCaller = (source, timeline) -> refreshSourceInfo(new ClippingTimeline(timeline));
        mediaSource.prepareSource(childCaller, mediaTransferListener);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        mediaSource.maybeThrowSourceInfoRefreshError();
    }

    @Override
    public long getLiveEdge(boolean applyOffset) {
        return mediaSource.getLiveEdge(applyOffset);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // The wrapped source's period is returned unwrapped, with only its start position raised
        // to the clip start, so samples past the clip end are still read. ExoPlayer instead wraps
        // each period in a ClippingMediaPeriod that discards samples before the start and ends at
        // the clip end.
        return mediaSource.createPeriod(id, allocator, Math.max(startPositionUs, startUs));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mediaSource.releasePeriod(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        if (childCaller != null) {
            mediaSource.releaseSource(childCaller);
            childCaller = null;
        }
    }

    /** The wrapped timeline with its first window clipped. */
    private final class ClippingTimeline extends Timeline {

        private final Timeline timeline;

        ClippingTimeline(Timeline timeline) {
            this.timeline = timeline;
        }

        @Override
        public int getWindowCount() {
            return timeline.getWindowCount();
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            timeline.getWindow(windowIndex, window, defaultPositionProjectionUs);
            if (windowIndex != 0) {
                return window;
            }
            long sourceDurationUs = window.durationUs;
            long clippedEndUs = endUs == TIME_END_OF_SOURCE ? sourceDurationUs
                    : (sourceDurationUs == C.TIME_UNSET ? endUs : Math.min(endUs, sourceDurationUs));
            window.positionInFirstPeriodUs += startUs;
            window.durationUs = clippedEndUs == C.TIME_UNSET ? C.TIME_UNSET
                    : Math.max(0, clippedEndUs - startUs);
            if (window.defaultPositionUs != C.TIME_UNSET) {
                long defaultUs = Math.max(0, window.defaultPositionUs - startUs);
                if (window.durationUs != C.TIME_UNSET) {
                    defaultUs = Math.min(defaultUs, window.durationUs);
                }
                window.defaultPositionUs = defaultUs;
            }
            if (window.windowStartTimeMs != C.TIME_UNSET) {
                window.windowStartTimeMs += C.usToMs(startUs);
            }
            return window;
        }

        @Override
        public int getPeriodCount() {
            // Every period count is accepted, and periods after the first pass through unchanged.
            // ExoPlayer's clipping timeline throws an IllegalClippingException when the wrapped
            // timeline does not have exactly one period.
            return timeline.getPeriodCount();
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            timeline.getPeriod(periodIndex, period, setIds);
            if (periodIndex == 0 && endUs != TIME_END_OF_SOURCE) {
                long positionInWindowUs = period.getPositionInWindowUs() - startUs;
                long durationUs = period.durationUs == C.TIME_UNSET ? endUs
                        : Math.min(period.durationUs, endUs);
                period.set(period.id, period.uid, period.windowIndex, durationUs, positionInWindowUs);
            } else if (periodIndex == 0) {
                period.set(period.id, period.uid, period.windowIndex, period.durationUs,
                        period.getPositionInWindowUs() - startUs);
            }
            return period;
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            return timeline.getIndexOfPeriod(uid);
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            return timeline.getUidOfPeriod(periodIndex);
        }
    }
}
