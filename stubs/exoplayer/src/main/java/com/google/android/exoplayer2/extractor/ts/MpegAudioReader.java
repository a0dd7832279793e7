// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

/** Reads MPEG audio (MP1/MP2/MP3). Stand-in: creates its track, does not parse the stream. */
public final class MpegAudioReader extends PlainElementaryStreamReader {

    @Nullable
    private final String language;

    public MpegAudioReader(@Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_MPEG, language);
        this.language = language;
    }
}
