// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

/**
 * Stand-in helper (not an ExoPlayer type): a period over a fixed set of track groups. It is
 * prepared at once, hands out streams that deliver the selected format and (unless a subclass
 * gives other streams) no samples, and reports the whole duration as buffered. The stand-in's
 * sources use it for their periods.
 */
public class PlainMediaPeriod implements MediaPeriod {

    /** How far ahead of the playback position a period of unknown duration says it buffered. */
    private static final long UNKNOWN_DURATION_BUFFER_US = 30_000_000L;

    private final TrackGroupArray trackGroups;
    private final long durationUs;
    @Nullable private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private long positionUs;
    private boolean released;

    public PlainMediaPeriod(TrackGroupArray trackGroups, long durationUs,
            @Nullable MediaSourceEventListener.EventDispatcher eventDispatcher) {
        this.trackGroups = trackGroups;
        this.durationUs = durationUs;
        this.eventDispatcher = eventDispatcher;
        if (eventDispatcher != null) {
            eventDispatcher.mediaPeriodCreated();
        }
    }

    /** The duration of the period in microseconds, or C.TIME_UNSET. */
    public long getDurationUs() {
        return durationUs;
    }

    public void release() {
        if (!released && eventDispatcher != null) {
            eventDispatcher.mediaPeriodReleased();
        }
        released = true;
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        this.positionUs = positionUs;
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags,
            SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        boolean firstSelection = true;
        for (int i = 0; i < selections.length; i++) {
            TrackSelection selection = selections[i];
            if (streams[i] != null && (selection == null || !mayRetainStreamFlags[i])) {
                streams[i] = null;
            }
            if (selection != null && streams[i] == null) {
                Format format = selection.getSelectedFormat();
                streams[i] = createSampleStream(format, positionUs);
                streamResetFlags[i] = true;
                if (eventDispatcher != null && format != null) {
                    if (firstSelection) {
                        eventDispatcher.readingStarted();
                        firstSelection = false;
                    }
                    eventDispatcher.downstreamFormatChanged(trackTypeOf(format), format,
                            selection.getSelectionReason(), null, positionUs);
                }
            }
        }
        this.positionUs = positionUs;
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        this.positionUs = Math.max(this.positionUs, positionUs);
    }

    @Override
    public long readDiscontinuity() {
        return C.TIME_UNSET;
    }

    @Override
    public long seekToUs(long positionUs) {
        this.positionUs = positionUs;
        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        if (durationUs != C.TIME_UNSET) {
            return durationUs;
        }
        return positionUs + UNKNOWN_DURATION_BUFFER_US;
    }

    @Override
    public long getNextLoadPositionUs() {
        return getBufferedPositionUs();
    }

    @Override
    public boolean continueLoading(long positionUs) {
        this.positionUs = Math.max(this.positionUs, positionUs);
        return false;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    /** The stream of a newly selected format: by default one that gives the format only. */
    protected SampleStream createSampleStream(@Nullable Format format, long positionUs) {
        return new FormatSampleStream(format);
    }

    static int trackTypeOf(Format format) {
        int type = MimeTypes.getTrackType(format.sampleMimeType);
        if (type == C.TRACK_TYPE_UNKNOWN && format.containerMimeType != null) {
            type = MimeTypes.getTrackType(format.containerMimeType);
        }
        return type;
    }

    /** A stream that hands the renderer its format and never any sample. */
    public static final class FormatSampleStream implements SampleStream {

        @Nullable private final Format format;
        private boolean formatSent;

        public FormatSampleStream(@Nullable Format format) {
            this.format = format;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void maybeThrowError() throws IOException {
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer,
                boolean formatRequired) {
            if (format != null && (formatRequired || !formatSent)) {
                formatHolder.format = format;
                formatSent = true;
                return C.RESULT_FORMAT_READ;
            }
            return C.RESULT_NOTHING_READ;
        }

        @Override
        public int skipData(long positionUs) {
            return 0;
        }
    }
}
