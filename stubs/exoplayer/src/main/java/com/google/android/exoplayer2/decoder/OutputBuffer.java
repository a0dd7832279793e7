// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.decoder;

/** An output buffer of a decoder, handed back to its owner by {@link #release()}. */
public abstract class OutputBuffer extends Buffer {

    /** Presentation time of the buffer in microseconds. */
    public long timeUs;

    /** Output buffers the decoder skipped before this one. */
    public int skippedOutputBufferCount;

    /** Returns the buffer to its owner. */
    public abstract void release();
}
