// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Reads AAC audio in ADTS (with optional ID3 data). Stand-in: creates its track, does not parse the
 * stream.
 */
public final class AdtsReader extends PlainElementaryStreamReader {

    @Nullable
    private final String language;
    private final boolean exposeId3;

    public AdtsReader(boolean exposeId3, @Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AAC, language);
        this.exposeId3 = exposeId3;
        this.language = language;
    }
}
