// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;

import java.util.List;

/** Fork: reads DVB teletext. Stand-in: creates its track, does not parse the stream. */
public final class DvbTeletextReader extends PlainElementaryStreamReader {

    private final List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos;

    public DvbTeletextReader(List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos) {
        super(C.TRACK_TYPE_TEXT, "application/dvbttx", null);
        this.subtitleInfos = subtitleInfos;
    }
}
