// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

/** Reads H.262 (MPEG-2) video. Stand-in: creates its track, does not parse the stream. */
public final class H262Reader extends PlainElementaryStreamReader {

    public H262Reader() {
        super(C.TRACK_TYPE_VIDEO, MimeTypes.VIDEO_MPEG2, null);
    }
}
