// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text;

/** Decodes subtitle samples into cues. In this stand-in no sample reaches a decoder. */
public interface SubtitleDecoder {

    String getName();

    /** Tells the decoder the current playback position. */
    void setPositionUs(long positionUs);

    void release();
}
