// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls.playlist;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An HLS media playlist: its segments, keys and date ranges. */
public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final int PLAYLIST_TYPE_UNKNOWN = 0;
    public static final int PLAYLIST_TYPE_VOD = 1;
    public static final int PLAYLIST_TYPE_EVENT = 2;

    /** One EXTINF segment (or, as {@link #initializationSegment}, an EXT-X-MAP). */
    public static final class Segment {

        public final String url;
        @Nullable public final Segment initializationSegment;
        public final long durationUs;
        public final String title;
        public final int relativeDiscontinuitySequence;
        /** Start of the segment from the start of the playlist. */
        public final long relativeStartTimeUs;
        /** EXT-X-PROGRAM-DATE-TIME of the segment (given or carried on), or C.TIME_UNSET. */
        public final long programDateTimeUs;
        /** Key URI of METHOD=AES-128, or null. */
        @Nullable public final String fullSegmentEncryptionKeyUri;
        @Nullable public final String encryptionIV;
        /** DrmInitData of METHOD=SAMPLE-AES*, or null. */
        @Nullable public final DrmInitData drmInitData;
        public final long byterangeOffset;
        public final long byterangeLength;
        public final boolean hasGapTag;

        public Segment(String url, @Nullable Segment initializationSegment, long durationUs,
                String title, int relativeDiscontinuitySequence, long relativeStartTimeUs,
                long programDateTimeUs, @Nullable String fullSegmentEncryptionKeyUri,
                @Nullable String encryptionIV, @Nullable DrmInitData drmInitData,
                long byterangeOffset, long byterangeLength, boolean hasGapTag) {
            this.url = url;
            this.initializationSegment = initializationSegment;
            this.durationUs = durationUs;
            this.title = title;
            this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.programDateTimeUs = programDateTimeUs;
            this.fullSegmentEncryptionKeyUri = fullSegmentEncryptionKeyUri;
            this.encryptionIV = encryptionIV;
            this.drmInitData = drmInitData;
            this.byterangeOffset = byterangeOffset;
            this.byterangeLength = byterangeLength;
            this.hasGapTag = hasGapTag;
        }
    }

    /** Fork: an EXT-X-DATERANGE tag. Times are wall-clock (epoch) microseconds. */
    public static final class DateRange {

        public final String id;
        @Nullable public final String className;
        /** START-DATE. */
        public final long startTimeUs;
        /** END-DATE, else START-DATE + DURATION, else null. */
        @Nullable public final Long endTimeUs;
        /** DURATION in seconds, or null. */
        @Nullable public final Float durationSec;
        /** PLANNED-DURATION in seconds, or null. */
        @Nullable public final Float plannedDuration;
        @Nullable public final String cue;
        @Nullable public final String scte35cmd;
        @Nullable public final String scte35out;
        @Nullable public final String scte35in;
        public final boolean endOnNext;
        /** The X- attributes, names as written, values unquoted. */
        public final Map<String, String> clientAttributes;

        public DateRange(String id, @Nullable String className, long startTimeUs,
                @Nullable Long endTimeUs, @Nullable Float durationSec,
                @Nullable Float plannedDuration, @Nullable String cue, @Nullable String scte35cmd,
                @Nullable String scte35out, @Nullable String scte35in, boolean endOnNext,
                Map<String, String> clientAttributes) {
            this.id = id;
            this.className = className;
            this.startTimeUs = startTimeUs;
            this.endTimeUs = endTimeUs;
            this.durationSec = durationSec;
            this.plannedDuration = plannedDuration;
            this.cue = cue;
            this.scte35cmd = scte35cmd;
            this.scte35out = scte35out;
            this.scte35in = scte35in;
            this.endOnNext = endOnNext;
            this.clientAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(clientAttributes));
        }

        @Override
        public String toString() {
            return "DateRange(" + id + ", " + className + ", " + startTimeUs + ")";
        }
    }

    public final int playlistType;
    /** EXT-X-START TIME-OFFSET, or C.TIME_UNSET. */
    public final long startOffsetUs;
    /** Wall-clock start of the playlist from EXT-X-PROGRAM-DATE-TIME, or 0 without one. */
    public final long startTimeUs;
    public final boolean hasDiscontinuitySequence;
    public final int discontinuitySequence;
    public final long mediaSequence;
    public final int version;
    public final long targetDurationUs;
    public final boolean hasEndTag;
    public final boolean hasProgramDateTime;
    /** DrmInitData of the first SAMPLE-AES key, or null. */
    @Nullable public final DrmInitData protectionSchemes;
    public final List<Segment> segments;
    /** Fork: the EXT-X-DATERANGE tags in playlist order. */
    public final List<DateRange> dateRanges;
    /** Sum of the segment durations. */
    public final long durationUs;

    public HlsMediaPlaylist(int playlistType, String baseUri, List<String> tags, long startOffsetUs,
            long startTimeUs, boolean hasDiscontinuitySequence, int discontinuitySequence,
            long mediaSequence, int version, long targetDurationUs, boolean hasIndependentSegments,
            boolean hasEndTag, boolean hasProgramDateTime, @Nullable DrmInitData protectionSchemes,
            List<Segment> segments, List<DateRange> dateRanges) {
        super(baseUri, tags, hasIndependentSegments);
        this.playlistType = playlistType;
        this.startTimeUs = startTimeUs;
        this.hasDiscontinuitySequence = hasDiscontinuitySequence;
        this.discontinuitySequence = discontinuitySequence;
        this.mediaSequence = mediaSequence;
        this.version = version;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.hasProgramDateTime = hasProgramDateTime;
        this.protectionSchemes = protectionSchemes;
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
        this.dateRanges = Collections.unmodifiableList(new ArrayList<>(dateRanges));
        if (!segments.isEmpty()) {
            Segment last = segments.get(segments.size() - 1);
            durationUs = last.relativeStartTimeUs + last.durationUs;
        } else {
            durationUs = 0;
        }
        this.startOffsetUs = startOffsetUs == C.TIME_UNSET ? C.TIME_UNSET
                : startOffsetUs >= 0 ? startOffsetUs : durationUs + startOffsetUs;
    }

    /** Wall-clock end of the playlist (start + duration). */
    public long getEndTimeUs() {
        return startTimeUs + durationUs;
    }

    /** Whether this playlist is newer than the other one (higher media sequence or more segments). */
    public boolean isNewerThan(@Nullable HlsMediaPlaylist other) {
        if (other == null || mediaSequence > other.mediaSequence) {
            return true;
        }
        if (mediaSequence < other.mediaSequence) {
            return false;
        }
        return segments.size() > other.segments.size()
                || (segments.size() == other.segments.size() && hasEndTag && !other.hasEndTag);
    }
}
