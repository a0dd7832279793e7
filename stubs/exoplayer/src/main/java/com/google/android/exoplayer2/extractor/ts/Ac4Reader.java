// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

/** Reads AC-4 audio. Stand-in: creates its track, does not parse the stream. */
public final class Ac4Reader extends PlainElementaryStreamReader {

    @Nullable
    private final String language;

    public Ac4Reader(@Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AC4, language);
        this.language = language;
    }
}
