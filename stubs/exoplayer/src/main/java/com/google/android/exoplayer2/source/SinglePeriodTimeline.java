// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

/** A timeline of one window holding one period. */
public final class SinglePeriodTimeline extends Timeline {

    private static final Object UID = new Object();

    private final long presentationStartTimeMs;
    private final long windowStartTimeMs;
    private final long periodDurationUs;
    private final long windowDurationUs;
    private final long windowPositionInPeriodUs;
    private final long windowDefaultStartPositionUs;
    private final boolean isSeekable;
    private final boolean isDynamic;
    private final boolean isLive;
    @Nullable private final Object manifest;
    @Nullable private final Object tag;

    /** A timeline whose window is the whole period, starting at the period start. */
    public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic,
            boolean isLive, @Nullable Object manifest, @Nullable Object tag) {
        this(durationUs, durationUs, 0, 0, isSeekable, isDynamic, isLive, manifest, tag);
    }

    public SinglePeriodTimeline(long periodDurationUs, long windowDurationUs,
            long windowPositionInPeriodUs, long windowDefaultStartPositionUs, boolean isSeekable,
            boolean isDynamic, boolean isLive, @Nullable Object manifest, @Nullable Object tag) {
        this(C.TIME_UNSET, C.TIME_UNSET, periodDurationUs, windowDurationUs,
                windowPositionInPeriodUs, windowDefaultStartPositionUs, isSeekable, isDynamic, isLive,
                manifest, tag);
    }

    public SinglePeriodTimeline(long presentationStartTimeMs, long windowStartTimeMs,
            long periodDurationUs, long windowDurationUs, long windowPositionInPeriodUs,
            long windowDefaultStartPositionUs, boolean isSeekable, boolean isDynamic,
            boolean isLive, @Nullable Object manifest, @Nullable Object tag) {
        this.presentationStartTimeMs = presentationStartTimeMs;
        this.windowStartTimeMs = windowStartTimeMs;
        this.periodDurationUs = periodDurationUs;
        this.windowDurationUs = windowDurationUs;
        this.windowPositionInPeriodUs = windowPositionInPeriodUs;
        this.windowDefaultStartPositionUs = windowDefaultStartPositionUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
        this.isLive = isLive;
        this.manifest = manifest;
        this.tag = tag;
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
        checkIndex(windowIndex);
        long defaultPositionUs = windowDefaultStartPositionUs;
        if (isDynamic && defaultPositionProjectionUs != 0) {
            if (windowDurationUs == C.TIME_UNSET) {
                defaultPositionUs = C.TIME_UNSET;
            } else {
                defaultPositionUs += defaultPositionProjectionUs;
                if (defaultPositionUs > windowDurationUs) {
                    defaultPositionUs = C.TIME_UNSET;
                }
            }
        }
        window.uid = UID;
        window.tag = tag;
        window.manifest = manifest;
        window.presentationStartTimeMs = presentationStartTimeMs;
        window.windowStartTimeMs = windowStartTimeMs;
        window.isSeekable = isSeekable;
        window.isDynamic = isDynamic;
        window.isLive = isLive;
        window.defaultPositionUs = defaultPositionUs;
        window.durationUs = windowDurationUs;
        window.firstPeriodIndex = 0;
        window.lastPeriodIndex = 0;
        window.positionInFirstPeriodUs = windowPositionInPeriodUs;
        return window;
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        checkIndex(periodIndex);
        Object uid = setIds ? UID : null;
        return period.set(uid, uid, 0, periodDurationUs, -windowPositionInPeriodUs);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return UID.equals(uid) ? 0 : C.INDEX_UNSET;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        checkIndex(periodIndex);
        return UID;
    }

    private static void checkIndex(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("index " + index);
        }
    }
}
