// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Reads PSI sections for a {@link SectionPayloadReader}. Stand-in: the payload of each packet is
 * handed on as it comes, without assembling sections.
 */
public final class SectionReader implements TsPayloadReader {

    private final SectionPayloadReader reader;

    public SectionReader(SectionPayloadReader reader) {
        this.reader = reader;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                     TrackIdGenerator idGenerator) {
        reader.init(timestampAdjuster, extractorOutput, idGenerator);
    }

    @Override
    public void seek() {
    }

    @Override
    public void consume(ParsableByteArray data, int flags) {
        reader.consume(data);
    }

    /** Sections carry no presentation time. */
    @Override
    public long getFirstPresentationTimeStamp() {
        return C.TIME_UNSET;
    }
}
