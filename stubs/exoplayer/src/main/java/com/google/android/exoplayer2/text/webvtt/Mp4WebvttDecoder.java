// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text.webvtt;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;

/** WebVTT-in-MP4 decoder (created by name). */
public final class Mp4WebvttDecoder extends SimpleSubtitleDecoder {

    public Mp4WebvttDecoder() {
        super("Mp4WebvttDecoder");
    }
}
