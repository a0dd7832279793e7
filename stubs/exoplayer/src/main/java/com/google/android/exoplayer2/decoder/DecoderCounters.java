// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.decoder;

/** Counters a renderer keeps about its decoder. */
public final class DecoderCounters {

    public int decoderInitCount;
    public int decoderReleaseCount;
    public int inputBufferCount;
    public int skippedInputBufferCount;
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedBufferCount;
    public int maxConsecutiveDroppedBufferCount;
    public int droppedToKeyframeCount;

    /**
     * Makes the counters written on the playback thread visible to other threads (the counters are
     * plain fields, the synchronized block is the memory barrier).
     */
    public synchronized void ensureUpdated() {
    }
}
