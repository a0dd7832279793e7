// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.ts;

import androidx.annotation.Nullable;

/**
 * Fork: how the elementary streams of a transport stream are CENC-encrypted, handed to the Cenc
 * readers. The callers only pass it on; it keeps the scheme, key id and IV it is made with.
 */
public final class CencEncryptionInfo {

    /** Scheme type, a {@code C.CENC_TYPE_*} value. */
    @Nullable
    public final String schemeType;
    @Nullable
    public final byte[] keyId;
    @Nullable
    public final byte[] iv;

    public CencEncryptionInfo(@Nullable String schemeType, @Nullable byte[] keyId,
                              @Nullable byte[] iv) {
        this.schemeType = schemeType;
        this.keyId = keyId;
        this.iv = iv;
    }
}
