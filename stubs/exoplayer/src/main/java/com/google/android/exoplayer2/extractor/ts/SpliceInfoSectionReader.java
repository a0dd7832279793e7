// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/** Reads SCTE-35 splice info sections into a metadata track. Stand-in: sections are passed over. */
public final class SpliceInfoSectionReader implements SectionPayloadReader {

    @Nullable
    private TimestampAdjuster timestampAdjuster;
    @Nullable
    private TrackOutput output;

    public SpliceInfoSectionReader() {
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                     TsPayloadReader.TrackIdGenerator idGenerator) {
        this.timestampAdjuster = timestampAdjuster;
        idGenerator.generateNewId();
        output = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_METADATA);
    }

    @Override
    public void consume(ParsableByteArray sectionData) {
        sectionData.skipBytes(sectionData.bytesLeft());
    }
}
