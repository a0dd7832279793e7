package com.branovex.android.player;

/**
 * Reports when the load control switches between filling and draining the buffer. Callbacks
 * arrive on the main thread.
 */
public interface LoadControlListener {

    /**
     * @param loading             {@code true} if the buffer is being filled, {@code false} if it drains
     * @param bufferedDurationUs  the buffered duration in microseconds
     * @param audioBufferUs       the buffered audio duration in microseconds, or C.TIME_UNSET
     * @param videoBufferUs       the buffered video duration in microseconds, or C.TIME_UNSET
     * @param belowLowWatermark   {@code true} if the buffered duration is below the low watermark
     * @param bufferLoad          allocated bytes relative to the target buffer size; may exceed 1
     */
    void onLoadingChanged(boolean loading, long bufferedDurationUs, long audioBufferUs,
                          long videoBufferUs, boolean belowLowWatermark, float bufferLoad);
}
