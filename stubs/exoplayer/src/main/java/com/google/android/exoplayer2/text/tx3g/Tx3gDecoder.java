// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text.tx3g;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;

/** 3GPP timed text (tx3g) decoder (created by name). */
public final class Tx3gDecoder extends SimpleSubtitleDecoder {

    public Tx3gDecoder() {
        super("Tx3gDecoder");
    }
}
