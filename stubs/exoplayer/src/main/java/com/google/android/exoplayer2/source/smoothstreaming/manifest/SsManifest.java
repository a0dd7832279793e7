// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.smoothstreaming.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.Format;

import java.net.URI;
import java.util.UUID;

/** A Smooth Streaming manifest: its stream elements (StreamIndex) and protection. */
public class SsManifest implements FilterableManifest<SsManifest> {

    public static final int UNSET_LOOKAHEAD = -1;

    /** The Protection element: the DRM system and its data as a 'pssh' box. */
    public static class ProtectionElement {

        public final UUID uuid;
        public final byte[] data;

        public ProtectionElement(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    /** A StreamIndex element: one kind of track with its quality levels and chunks. */
    public static class StreamElement {

        /** C.TRACK_TYPE_VIDEO, _AUDIO, _TEXT or _UNKNOWN. */
        public final int type;
        @Nullable public final String subType;
        public final long timescale;
        @Nullable public final String name;
        public final int maxWidth;
        public final int maxHeight;
        public final int displayWidth;
        public final int displayHeight;
        @Nullable public final String language;
        /** One format per QualityLevel. */
        public final Format[] formats;
        public final int chunkCount;

        private final String baseUri;
        private final String chunkTemplate;
        private final long[] chunkStartTimes;
        private final long[] chunkStartTimesUs;
        private final long lastChunkDurationUs;

        public StreamElement(String baseUri, String chunkTemplate, int type, @Nullable String subType,
                long timescale, @Nullable String name, int maxWidth, int maxHeight, int displayWidth,
                int displayHeight, @Nullable String language, Format[] formats,
                long[] chunkStartTimes, long lastChunkDuration) {
            this.baseUri = baseUri;
            this.chunkTemplate = chunkTemplate;
            this.type = type;
            this.subType = subType;
            this.timescale = timescale;
            this.name = name;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.language = language;
            this.formats = formats;
            this.chunkCount = chunkStartTimes.length;
            this.chunkStartTimes = chunkStartTimes;
            this.chunkStartTimesUs = new long[chunkStartTimes.length];
            for (int i = 0; i < chunkStartTimes.length; i++) {
                chunkStartTimesUs[i] = scale(chunkStartTimes[i], timescale);
            }
            this.lastChunkDurationUs = scale(lastChunkDuration, timescale);
        }

        /** The index of the chunk holding the given time. */
        public int getChunkIndex(long timeUs) {
            int index = 0;
            for (int i = 0; i < chunkStartTimesUs.length && chunkStartTimesUs[i] <= timeUs; i++) {
                index = i;
            }
            return index;
        }

        public long getStartTimeUs(int chunkIndex) {
            return chunkStartTimesUs[chunkIndex];
        }

        public long getChunkDurationUs(int chunkIndex) {
            return chunkIndex == chunkCount - 1 ? lastChunkDurationUs
                    : chunkStartTimesUs[chunkIndex + 1] - chunkStartTimesUs[chunkIndex];
        }

        /** The URI of a chunk of a track: the Url template with bitrate and start time filled in. */
        public Uri buildRequestUri(int track, int chunkIndex) {
            String bitrate = Integer.toString(formats[track].bitrate);
            String startTime = chunkIndex < chunkCount ? Long.toString(chunkStartTimes[chunkIndex]) : "0";
            String chunkUrl = chunkTemplate
                    .replace("{bitrate}", bitrate)
                    .replace("{Bitrate}", bitrate)
                    .replace("{start time}", startTime)
                    .replace("{start_time}", startTime);
            try {
                return Uri.parse(new URI(baseUri).resolve(new URI(chunkUrl.replace(" ", "%20"))).toString());
            } catch (Exception e) {
                int slash = baseUri.lastIndexOf('/');
                return Uri.parse(slash < 0 ? chunkUrl : baseUri.substring(0, slash + 1) + chunkUrl);
            }
        }

        private static long scale(long time, long timescale) {
            return timescale == C.MICROS_PER_SECOND ? time
                    : (long) (time * ((double) C.MICROS_PER_SECOND / timescale));
        }
    }

    public final int majorVersion;
    public final int minorVersion;
    public final int lookAheadCount;
    public final boolean isLive;
    @Nullable public final ProtectionElement protectionElement;
    public final StreamElement[] streamElements;
    /** Duration in microseconds, or C.TIME_UNSET (live, or not given). */
    public final long durationUs;
    /** DVRWindowLength in microseconds, or C.TIME_UNSET. */
    public final long dvrWindowLengthUs;

    public SsManifest(int majorVersion, int minorVersion, long timescale, long duration,
            long dvrWindowLength, int lookAheadCount, boolean isLive,
            @Nullable ProtectionElement protectionElement, StreamElement[] streamElements) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.lookAheadCount = lookAheadCount;
        this.isLive = isLive;
        this.protectionElement = protectionElement;
        this.streamElements = streamElements;
        this.durationUs = duration == 0 ? C.TIME_UNSET : StreamElement.scale(duration, timescale);
        this.dvrWindowLengthUs = dvrWindowLength == 0 ? C.TIME_UNSET
                : StreamElement.scale(dvrWindowLength, timescale);
    }
}
