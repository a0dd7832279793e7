// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

/** Reads DVB subtitles. Stand-in: creates its track, does not parse the stream. */
public final class DvbSubtitleReader extends PlainElementaryStreamReader {

    private final List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos;

    public DvbSubtitleReader(List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos) {
        super(C.TRACK_TYPE_TEXT, MimeTypes.APPLICATION_DVBSUBS, null);
        this.subtitleInfos = subtitleInfos;
    }
}
