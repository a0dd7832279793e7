// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text.webvtt;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;

/** WebVTT decoder (created by name). */
public final class WebvttDecoder extends SimpleSubtitleDecoder {

    public WebvttDecoder() {
        super("WebvttDecoder");
    }
}
