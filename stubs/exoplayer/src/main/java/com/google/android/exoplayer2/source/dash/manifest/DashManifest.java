// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.FilterableManifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A parsed DASH media presentation description (MPD). Times are in milliseconds. */
public class DashManifest implements FilterableManifest<DashManifest> {

    /** Wall-clock time of the start of the presentation, or C.TIME_UNSET. */
    public final long availabilityStartTimeMs;
    /** The presentation duration, or C.TIME_UNSET. */
    public final long durationMs;
    public final long minBufferTimeMs;
    /** Whether the manifest is of type "dynamic" (live). */
    public final boolean dynamic;
    public final long minUpdatePeriodMs;
    public final long timeShiftBufferDepthMs;
    public final long suggestedPresentationDelayMs;
    public final long publishTimeMs;
    @Nullable public final UtcTimingElement utcTiming;
    @Nullable public final Uri location;
    /** Fork: whether the manifest is a live stream that has been joined into a finished one. */
    public final boolean joined;

    private final List<Period> periods;

    public DashManifest(long availabilityStartTimeMs, long durationMs, long minBufferTimeMs,
            boolean dynamic, long minUpdatePeriodMs, long timeShiftBufferDepthMs,
            long suggestedPresentationDelayMs, long publishTimeMs,
            @Nullable UtcTimingElement utcTiming, @Nullable Uri location,
            @Nullable List<Period> periods) {
        this(availabilityStartTimeMs, durationMs, minBufferTimeMs, dynamic, minUpdatePeriodMs,
                timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, utcTiming,
                location, periods, false);
    }

    public DashManifest(long availabilityStartTimeMs, long durationMs, long minBufferTimeMs,
            boolean dynamic, long minUpdatePeriodMs, long timeShiftBufferDepthMs,
            long suggestedPresentationDelayMs, long publishTimeMs,
            @Nullable UtcTimingElement utcTiming, @Nullable Uri location,
            @Nullable List<Period> periods, boolean joined) {
        this.availabilityStartTimeMs = availabilityStartTimeMs;
        this.durationMs = durationMs;
        this.minBufferTimeMs = minBufferTimeMs;
        this.dynamic = dynamic;
        this.minUpdatePeriodMs = minUpdatePeriodMs;
        this.timeShiftBufferDepthMs = timeShiftBufferDepthMs;
        this.suggestedPresentationDelayMs = suggestedPresentationDelayMs;
        this.publishTimeMs = publishTimeMs;
        this.utcTiming = utcTiming;
        this.location = location;
        this.periods = periods == null ? Collections.<Period>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(periods));
        this.joined = joined;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }

    /** The duration of a period in milliseconds, or C.TIME_UNSET if unknown. */
    public final long getPeriodDurationMs(int index) {
        if (index == periods.size() - 1) {
            return durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs - periods.get(index).startMs;
        }
        return periods.get(index + 1).startMs - periods.get(index).startMs;
    }

    /** The duration of a period in microseconds, or C.TIME_UNSET if unknown. */
    public final long getPeriodDurationUs(int index) {
        long durationMs = getPeriodDurationMs(index);
        return durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs * 1000;
    }
}
