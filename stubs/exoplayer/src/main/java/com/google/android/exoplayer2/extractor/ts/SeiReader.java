// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.List;

/**
 * Outputs the closed captions carried in the SEI of a video stream: one text track per caption
 * format. Stand-in: the tracks get their formats, the SEI bytes are passed over.
 */
public final class SeiReader {

    private final List<Format> closedCaptionFormats;
    private final TrackOutput[] outputs;

    public SeiReader(List<Format> closedCaptionFormats) {
        this.closedCaptionFormats = closedCaptionFormats;
        this.outputs = new TrackOutput[closedCaptionFormats.size()];
    }

    public void createTracks(ExtractorOutput extractorOutput,
                             TsPayloadReader.TrackIdGenerator idGenerator) {
        for (int i = 0; i < outputs.length; i++) {
            idGenerator.generateNewId();
            outputs[i] = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_TEXT);
            outputs[i].format(closedCaptionFormats.get(i), TrackOutput.Origin.MediaSegment);
        }
    }

    public void consume(long pesTimeUs, ParsableByteArray seiBuffer) {
        seiBuffer.skipBytes(seiBuffer.bytesLeft());
    }
}
