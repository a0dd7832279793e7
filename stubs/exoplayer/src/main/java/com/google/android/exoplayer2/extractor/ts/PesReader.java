// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Reads PES packets for an {@link ElementaryStreamReader}. Stand-in: a packet starts at each
 * payload unit start and its bytes (header included) go to the reader as they come; no PES
 * header is parsed, so no presentation time is known.
 */
public final class PesReader implements TsPayloadReader {

    private final ElementaryStreamReader reader;
    private boolean packetStarted;

    public PesReader(ElementaryStreamReader reader) {
        this.reader = reader;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                     TrackIdGenerator idGenerator) {
        reader.createTracks(extractorOutput, idGenerator);
        seek();
    }

    @Override
    public void seek() {
        packetStarted = false;
        reader.seek();
    }

    @Override
    public void consume(ParsableByteArray data, int flags) throws ParserException {
        if ((flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0) {
            if (packetStarted) {
                reader.packetFinished();
            }
            packetStarted = true;
            reader.packetStarted(C.TIME_UNSET, flags);
        }
        if (packetStarted) {
            reader.consume(data);
        }
    }

    @Override
    public long getFirstPresentationTimeStamp() {
        return C.TIME_UNSET;
    }
}
