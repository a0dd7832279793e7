// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * What the stand-in readers share: each creates its track on {@link #createTracks}, gives it a
 * format with the stream's MIME type and language, and then passes over the payload bytes without
 * parsing the stream (no samples are output).
 */
abstract class PlainElementaryStreamReader implements ElementaryStreamReader {

    private final int trackType;
    private final String sampleMimeType;
    @Nullable
    private final String language;
    @Nullable
    protected TrackOutput output;
    @Nullable
    protected String formatId;
    protected long pesTimeUs;

    PlainElementaryStreamReader(int trackType, String sampleMimeType, @Nullable String language) {
        this.trackType = trackType;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }

    @Override
    public void seek() {
        pesTimeUs = C.TIME_UNSET;
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput,
                             TsPayloadReader.TrackIdGenerator idGenerator) {
        idGenerator.generateNewId();
        formatId = idGenerator.getFormatId();
        output = extractorOutput.track(idGenerator.getTrackId(), trackType);
        output.format(Format.createContainerFormat(formatId, null, null, sampleMimeType, null,
                Format.NO_VALUE, 0, 0, language), TrackOutput.Origin.MediaSegment);
    }

    @Override
    public void packetStarted(long pesTimeUs, int flags) {
        this.pesTimeUs = pesTimeUs;
    }

    @Override
    public void consume(ParsableByteArray data) {
        data.skipBytes(data.bytesLeft());
    }

    @Override
    public void packetFinished() {
    }
}
