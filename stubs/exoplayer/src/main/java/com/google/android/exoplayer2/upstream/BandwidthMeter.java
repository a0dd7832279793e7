// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

import androidx.annotation.Nullable;

/** Estimates the available bandwidth from the transfers it is told about. */
public interface BandwidthMeter {

    /** Receives bandwidth samples. */
    interface EventListener {

        /**
         * Called for each sample: the time it covered, the bytes transferred in it and the
         * estimate after it (bits per second).
         */
        void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate);
    }

    /** The current estimate in bits per second. */
    long getBitrateEstimate();

    /** The listener data sources should report their transfers to, or null if none is needed. */
    @Nullable
    TransferListener<?> getTransferListener();

    void addEventListener(Handler eventHandler, EventListener eventListener);

    void removeEventListener(EventListener eventListener);

    /** Fork: drops the collected samples and starts the estimate over. */
    default void resetEstimation() {
    }
}
