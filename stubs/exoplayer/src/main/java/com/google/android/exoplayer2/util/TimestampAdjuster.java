// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

/**
 * Offsets sample timestamps so that the first one becomes the given first-sample time, and undoes
 * the wraparound of 33-bit MPEG-TS timestamps (90 kHz).
 */
public final class TimestampAdjuster {

    /** A first-sample time that means: no offset. */
    public static final long DO_NOT_OFFSET = Long.MAX_VALUE;

    private static final long MAX_PTS_PLUS_ONE = 0x200000000L;

    private long firstSampleTimestampUs;
    private long timestampOffsetUs;
    private volatile long lastSampleTimestampUs = C.TIME_UNSET;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        reset(firstSampleTimestampUs);
    }

    public synchronized void reset(long firstSampleTimestampUs) {
        this.firstSampleTimestampUs = firstSampleTimestampUs;
        this.timestampOffsetUs = 0;
        this.lastSampleTimestampUs = C.TIME_UNSET;
    }

    public long getFirstSampleTimestampUs() {
        return firstSampleTimestampUs;
    }

    public long getLastAdjustedTimestampUs() {
        return lastSampleTimestampUs != C.TIME_UNSET
                ? lastSampleTimestampUs + timestampOffsetUs
                : firstSampleTimestampUs != DO_NOT_OFFSET ? firstSampleTimestampUs : C.TIME_UNSET;
    }

    public long getTimestampOffsetUs() {
        return firstSampleTimestampUs == DO_NOT_OFFSET ? 0
                : lastSampleTimestampUs == C.TIME_UNSET ? C.TIME_UNSET : timestampOffsetUs;
    }

    /** Adjusts a 90 kHz MPEG-TS timestamp, choosing the wrap closest to the last one seen. */
    public long adjustTsTimestamp(long pts90Khz) {
        if (pts90Khz == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        if (lastSampleTimestampUs != C.TIME_UNSET) {
            long lastPts = usToPts(lastSampleTimestampUs);
            long closestWrapCount = (lastPts + (MAX_PTS_PLUS_ONE / 2)) / MAX_PTS_PLUS_ONE;
            long ptsWrapBelow = pts90Khz + (MAX_PTS_PLUS_ONE * (closestWrapCount - 1));
            long ptsWrapAbove = pts90Khz + (MAX_PTS_PLUS_ONE * closestWrapCount);
            pts90Khz = Math.abs(ptsWrapBelow - lastPts) < Math.abs(ptsWrapAbove - lastPts)
                    ? ptsWrapBelow : ptsWrapAbove;
        }
        return adjustSampleTimestamp(ptsToUs(pts90Khz));
    }

    public synchronized long adjustSampleTimestamp(long timeUs) {
        if (timeUs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        if (lastSampleTimestampUs == C.TIME_UNSET) {
            if (firstSampleTimestampUs != DO_NOT_OFFSET) {
                timestampOffsetUs = firstSampleTimestampUs - timeUs;
            }
            notifyAll();
        }
        lastSampleTimestampUs = timeUs;
        return timeUs + timestampOffsetUs;
    }

    public synchronized void waitUntilInitialized() throws InterruptedException {
        while (lastSampleTimestampUs == C.TIME_UNSET) {
            wait();
        }
    }

    public static long ptsToUs(long pts) {
        return (pts * C.MICROS_PER_SECOND) / 90000;
    }

    public static long usToPts(long us) {
        return (us * 90000) / C.MICROS_PER_SECOND;
    }
}
