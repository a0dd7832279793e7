// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;

/** Reads one elementary stream out of the payloads of its PES packets. */
public interface ElementaryStreamReader {

    /** Forgets the data read so far, for a seek. */
    void seek();

    /** Creates the tracks of the stream in {@code extractorOutput}. */
    void createTracks(ExtractorOutput extractorOutput,
                      TsPayloadReader.TrackIdGenerator idGenerator);

    /**
     * A PES packet starts, with presentation time {@code pesTimeUs} ({@code C.TIME_UNSET} if none).
     */
    void packetStarted(long pesTimeUs, int flags);

    /** Payload bytes of the current packet. */
    void consume(ParsableByteArray data) throws ParserException;

    /** The current PES packet has ended. */
    void packetFinished();
}
