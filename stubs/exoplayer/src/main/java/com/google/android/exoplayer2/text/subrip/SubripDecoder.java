// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text.subrip;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;

/** SubRip decoder (created by name). */
public final class SubripDecoder extends SimpleSubtitleDecoder {

    public SubripDecoder() {
        super("SubripDecoder");
    }
}
