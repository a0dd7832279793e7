// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash.manifest;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.util.List;

/** How the segments of a representation are addressed (SegmentBase, SegmentList, SegmentTemplate). */
public abstract class SegmentBase {

    /** The segment count of an index whose number of segments is unbounded (live). */
    public static final int INDEX_UNBOUNDED = -1;

    @Nullable final RangedUri initialization;
    final long timescale;
    final long presentationTimeOffset;

    public SegmentBase(@Nullable RangedUri initialization, long timescale,
            long presentationTimeOffset) {
        this.initialization = initialization;
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
    }

    @Nullable
    public RangedUri getInitialization(Representation representation) {
        return initialization;
    }

    public long getPresentationTimeOffsetUs() {
        return scaleToUs(presentationTimeOffset, timescale);
    }

    /** Fork: how long before its nominal time a segment is available, in microseconds. */
    public long getAvailabilityTimeOffsetUs() {
        return 0;
    }

    static long scaleToUs(long value, long timescale) {
        if (timescale <= 0) {
            return value;
        }
        if (timescale == 1_000_000L) {
            return value;
        }
        return (long) ((double) value * 1_000_000d / timescale);
    }

    /** One media file, with an optional byte range for its segment index. */
    public static class SingleSegmentBase extends SegmentBase {

        final long indexStart;
        final long indexLength;

        public SingleSegmentBase(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long indexStart, long indexLength) {
            super(initialization, timescale, presentationTimeOffset);
            this.indexStart = indexStart;
            this.indexLength = indexLength;
        }

        public SingleSegmentBase() {
            this(null, 1, 0, 0, 0);
        }

        @Nullable
        public RangedUri getIndex() {
            return indexLength <= 0 ? null : new RangedUri(null, indexStart, indexLength);
        }
    }

    /** Numbered segments, either listed or from a template, timed by a duration or a timeline. */
    public abstract static class MultiSegmentBase extends SegmentBase {

        final long startNumber;
        final long duration;
        @Nullable final List<SegmentTimelineElement> segmentTimeline;
        final double availabilityTimeOffset;

        public MultiSegmentBase(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long startNumber, long duration,
                @Nullable List<SegmentTimelineElement> segmentTimeline) {
            this(initialization, timescale, presentationTimeOffset, 0, startNumber, duration,
                    segmentTimeline);
        }

        public MultiSegmentBase(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, double availabilityTimeOffset, long startNumber,
                long duration, @Nullable List<SegmentTimelineElement> segmentTimeline) {
            super(initialization, timescale, presentationTimeOffset);
            this.startNumber = startNumber;
            this.duration = duration;
            this.segmentTimeline = segmentTimeline;
            this.availabilityTimeOffset = availabilityTimeOffset;
        }

        public long getFirstSegmentNum() {
            return startNumber;
        }

        /** The number of segments, or INDEX_UNBOUNDED. */
        public abstract int getSegmentCount(long periodDurationUs);

        public abstract RangedUri getSegmentUrl(Representation representation, long sequenceNumber);

        public boolean isExplicit() {
            return segmentTimeline != null;
        }

        @Override
        public long getAvailabilityTimeOffsetUs() {
            if (Double.isInfinite(availabilityTimeOffset)) {
                return Long.MAX_VALUE;
            }
            return (long) (availabilityTimeOffset * 1_000_000d);
        }

        public final long getSegmentTimeUs(long sequenceNumber) {
            long unscaledTime;
            if (segmentTimeline != null) {
                int index = (int) (sequenceNumber - startNumber);
                index = Math.max(0, Math.min(index, segmentTimeline.size() - 1));
                unscaledTime = segmentTimeline.get(index).startTime - presentationTimeOffset;
            } else {
                unscaledTime = (sequenceNumber - startNumber) * duration;
            }
            return scaleToUs(unscaledTime, timescale);
        }

        public final long getSegmentDurationUs(long sequenceNumber, long periodDurationUs) {
            if (segmentTimeline != null) {
                int index = (int) (sequenceNumber - startNumber);
                if (index < 0 || index >= segmentTimeline.size()) {
                    return 0;
                }
                return scaleToUs(segmentTimeline.get(index).duration, timescale);
            }
            int count = getSegmentCount(periodDurationUs);
            if (count != INDEX_UNBOUNDED && periodDurationUs != C.TIME_UNSET
                    && sequenceNumber == startNumber + count - 1) {
                return periodDurationUs - getSegmentTimeUs(sequenceNumber);
            }
            return scaleToUs(duration, timescale);
        }

        public long getSegmentNum(long timeUs, long periodDurationUs) {
            long first = getFirstSegmentNum();
            int count = getSegmentCount(periodDurationUs);
            if (count == 0) {
                return first;
            }
            if (segmentTimeline == null) {
                long durationUs = scaleToUs(duration, timescale);
                long number = durationUs <= 0 ? first : startNumber + timeUs / durationUs;
                if (number < first) {
                    return first;
                }
                return count == INDEX_UNBOUNDED ? number : Math.min(number, first + count - 1);
            }
            long low = first;
            long high = first + count - 1;
            while (low <= high) {
                long mid = low + (high - low) / 2;
                long midTimeUs = getSegmentTimeUs(mid);
                if (midTimeUs < timeUs) {
                    low = mid + 1;
                } else if (midTimeUs > timeUs) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
            return low == first ? low : high;
        }
    }

    /** Segments listed one by one (SegmentList / SegmentURL). */
    public static class SegmentList extends MultiSegmentBase {

        @Nullable final List<RangedUri> mediaSegments;

        public SegmentList(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long startNumber, long duration,
                @Nullable List<SegmentTimelineElement> segmentTimeline,
                @Nullable List<RangedUri> mediaSegments) {
            super(initialization, timescale, presentationTimeOffset, startNumber, duration,
                    segmentTimeline);
            this.mediaSegments = mediaSegments;
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, long sequenceNumber) {
            return mediaSegments.get((int) (sequenceNumber - startNumber));
        }

        @Override
        public int getSegmentCount(long periodDurationUs) {
            return mediaSegments == null ? 0 : mediaSegments.size();
        }

        @Override
        public boolean isExplicit() {
            return true;
        }
    }

    /** Segments whose URLs come from a template. */
    public static class SegmentTemplate extends MultiSegmentBase {

        @Nullable final UrlTemplate initializationTemplate;
        @Nullable final UrlTemplate mediaTemplate;
        /** The last segment number, or C.INDEX_UNSET (-1). */
        final long endNumber;

        public SegmentTemplate(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, double availabilityTimeOffset, long startNumber,
                long endNumber, long duration,
                @Nullable List<SegmentTimelineElement> segmentTimeline,
                @Nullable UrlTemplate initializationTemplate, @Nullable UrlTemplate mediaTemplate) {
            super(initialization, timescale, presentationTimeOffset, availabilityTimeOffset,
                    startNumber, duration, segmentTimeline);
            this.initializationTemplate = initializationTemplate;
            this.mediaTemplate = mediaTemplate;
            this.endNumber = endNumber;
        }

        public SegmentTemplate(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long startNumber, long endNumber, long duration,
                @Nullable List<SegmentTimelineElement> segmentTimeline,
                @Nullable UrlTemplate initializationTemplate, @Nullable UrlTemplate mediaTemplate) {
            this(initialization, timescale, presentationTimeOffset, 0, startNumber, endNumber,
                    duration, segmentTimeline, initializationTemplate, mediaTemplate);
        }

        /** The last segment number, or -1 when not given. */
        public long getEndNumber() {
            return endNumber;
        }

        @Override
        @Nullable
        public RangedUri getInitialization(Representation representation) {
            if (initializationTemplate != null) {
                String url = initializationTemplate.buildUri(representation.format.id, 0,
                        representation.format.bitrate, 0);
                return new RangedUri(url, 0, -1);
            }
            return super.getInitialization(representation);
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, long sequenceNumber) {
            long time;
            if (segmentTimeline != null) {
                time = segmentTimeline.get((int) (sequenceNumber - startNumber)).startTime;
            } else {
                time = (sequenceNumber - startNumber) * duration;
            }
            String url = mediaTemplate == null ? "" : mediaTemplate.buildUri(
                    representation.format.id, sequenceNumber, representation.format.bitrate, time);
            return new RangedUri(url, 0, -1);
        }

        @Override
        public int getSegmentCount(long periodDurationUs) {
            if (segmentTimeline != null) {
                return segmentTimeline.size();
            }
            if (endNumber != -1) {
                return (int) (endNumber - startNumber + 1);
            }
            if (periodDurationUs != C.TIME_UNSET && duration > 0) {
                long durationUs = scaleToUs(duration, timescale);
                if (durationUs <= 0) {
                    return INDEX_UNBOUNDED;
                }
                return (int) ((periodDurationUs + durationUs - 1) / durationUs);
            }
            return INDEX_UNBOUNDED;
        }
    }

    /** One S element of a SegmentTimeline (repeats already expanded). */
    public static class SegmentTimelineElement {

        final long startTime;
        final long duration;

        public SegmentTimelineElement(long startTime, long duration) {
            this.startTime = startTime;
            this.duration = duration;
        }
    }
}
