// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Fork: reads CENC-encrypted AC-3 audio. Stand-in: creates its track, does not parse the stream.
 */
public final class Ac3CencReader extends PlainElementaryStreamReader {

    @Nullable
    private final String language;
    private final CencEncryptionInfo encryptionInfo;

    public Ac3CencReader(@Nullable String language, CencEncryptionInfo encryptionInfo) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AC3, language);
        this.language = language;
        this.encryptionInfo = encryptionInfo;
    }
}
