// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/** Reads the sections a {@link SectionReader} assembles. */
public interface SectionPayloadReader {

    void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
              TsPayloadReader.TrackIdGenerator idGenerator);

    /** One whole section. */
    void consume(ParsableByteArray sectionData);
}
