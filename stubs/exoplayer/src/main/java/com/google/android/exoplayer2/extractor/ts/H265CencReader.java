// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

/**
 * Fork: reads CENC-encrypted H.265 video. Stand-in: creates its track and the caption tracks of its
 * SeiReader, does not parse the stream.
 */
public final class H265CencReader extends PlainElementaryStreamReader {

    private final SeiReader seiReader;
    private final CencEncryptionInfo encryptionInfo;

    public H265CencReader(SeiReader seiReader, CencEncryptionInfo encryptionInfo) {
        super(C.TRACK_TYPE_VIDEO, MimeTypes.VIDEO_H265, null);
        this.seiReader = seiReader;
        this.encryptionInfo = encryptionInfo;
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput,
                             TsPayloadReader.TrackIdGenerator idGenerator) {
        super.createTracks(extractorOutput, idGenerator);
        seiReader.createTracks(extractorOutput, idGenerator);
    }
}
