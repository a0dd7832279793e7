// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Fork: reads CENC-encrypted AAC audio in ADTS. Stand-in: creates its track, does not parse the
 * stream.
 */
public final class AdtsCencReader extends PlainElementaryStreamReader {

    @Nullable
    private final String language;
    private final boolean exposeId3;
    private final CencEncryptionInfo encryptionInfo;

    public AdtsCencReader(boolean exposeId3, @Nullable String language,
                          CencEncryptionInfo encryptionInfo) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AAC, language);
        this.exposeId3 = exposeId3;
        this.language = language;
        this.encryptionInfo = encryptionInfo;
    }
}
