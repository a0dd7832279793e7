package com.google.android.exoplayer2.source.iptv;

import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;

/**
 * Reader of the PES packets of one elementary stream of an IPTV transport stream. Besides reading
 * the payloads, it tells the extractor which kind of track the stream is and its MIME type, which
 * are known from the stream type in the PMT before any payload arrives.
 */
public abstract class PesReaderScramble implements TsPayloadReader {

    /**
     * @return The C.TRACK_TYPE_* of the stream, C.TRACK_TYPE_UNKNOWN for a stream type no reader
     * handles.
     */
    public abstract int getTrackType();

    /**
     * @return The MIME type of the stream, empty for an unknown stream type.
     */
    public abstract String getMimeType();
}
