// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Estimates bandwidth as a weighted sliding average of the bitrates of recent network transfer
 * samples. A sample spans the time during which at least one network transfer was open; each
 * sample is weighted by the square root of its bytes, and the oldest samples drop out once the
 * total weight exceeds the sliding window's maximum weight.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<DataSource> {

    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;
    public static final int DEFAULT_SLIDING_WINDOW_MAX_WEIGHT = 2000;

    /** Builds a {@link DefaultBandwidthMeter}. */
    public static final class Builder {

        private long initialBitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
        private int slidingWindowMaxWeight = DEFAULT_SLIDING_WINDOW_MAX_WEIGHT;

        /**
         * The context is ignored in this stub, so the starting estimate stays 1,000,000 bits per
         * second unless it is set. ExoPlayer's builder uses the context to choose a starting
         * estimate for the device's network type and country.
         */
        public Builder(@Nullable Context context) {
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public Builder setSlidingWindowMaxWeight(int slidingWindowMaxWeight) {
            this.slidingWindowMaxWeight = slidingWindowMaxWeight;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate, slidingWindowMaxWeight);
        }
    }

    private static final class Sample {
        final double weight;
        final double bitrate;

        Sample(double weight, double bitrate) {
            this.weight = weight;
            this.bitrate = bitrate;
        }
    }

    private static final class ListenerEntry {
        final Handler handler;
        final EventListener listener;

        ListenerEntry(Handler handler, EventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    private final long initialBitrateEstimate;
    private final int slidingWindowMaxWeight;
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private final CopyOnWriteArrayList<ListenerEntry> listeners = new CopyOnWriteArrayList<>();

    private double totalWeight;
    private int streamCount;
    private long sampleStartTimeMs;
    private long sampleBytes;
    private long bitrateEstimate;

    public DefaultBandwidthMeter() {
        this(DEFAULT_INITIAL_BITRATE_ESTIMATE, DEFAULT_SLIDING_WINDOW_MAX_WEIGHT);
    }

    private DefaultBandwidthMeter(long initialBitrateEstimate, int slidingWindowMaxWeight) {
        this.initialBitrateEstimate = initialBitrateEstimate;
        this.slidingWindowMaxWeight = Math.max(1, slidingWindowMaxWeight);
        this.bitrateEstimate = initialBitrateEstimate;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public TransferListener<DataSource> getTransferListener() {
        return this;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        listeners.add(new ListenerEntry(eventHandler, eventListener));
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        for (ListenerEntry entry : listeners) {
            if (entry.listener == eventListener) {
                listeners.remove(entry);
            }
        }
    }

    @Override
    public synchronized void resetEstimation() {
        samples.clear();
        totalWeight = 0;
        sampleBytes = 0;
        sampleStartTimeMs = SystemClock.elapsedRealtime();
        bitrateEstimate = initialBitrateEstimate;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) {
            return;
        }
        if (streamCount == 0) {
            sampleStartTimeMs = SystemClock.elapsedRealtime();
        }
        streamCount++;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork,
            int bytesTransferred) {
        if (isNetwork) {
            sampleBytes += bytesTransferred;
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) {
            return;
        }
        int elapsedMs;
        long bytes;
        long estimate;
        synchronized (this) {
            // This stub silently drops an end that arrives while no network transfer is open.
            // ExoPlayer checks this state and throws an IllegalStateException instead.
            if (streamCount == 0) {
                return;
            }
            streamCount--;
            long nowMs = SystemClock.elapsedRealtime();
            elapsedMs = (int) (nowMs - sampleStartTimeMs);
            bytes = sampleBytes;
            if (elapsedMs <= 0 || bytes <= 0) {
                return;
            }
            addSample(bytes, elapsedMs);
            estimate = bitrateEstimate;
            sampleStartTimeMs = nowMs;
            sampleBytes = 0;
        }
        notifySample(elapsedMs, bytes, estimate);
    }

    private void addSample(long bytes, int elapsedMs) {
        double weight = Math.sqrt(bytes);
        double bitrate = bytes * 8000.0 / elapsedMs;
        samples.addLast(new Sample(weight, bitrate));
        totalWeight += weight;
        while (totalWeight > slidingWindowMaxWeight && samples.size() > 1) {
            totalWeight -= samples.removeFirst().weight;
        }
        double weightedSum = 0;
        for (Sample sample : samples) {
            weightedSum += sample.weight * sample.bitrate;
        }
        // Here the estimate is the weighted mean of the window and changes after every sample.
        // ExoPlayer takes the weighted median of the window and publishes it only once enough
        // elapsed time or bytes have been seen.
        bitrateEstimate = totalWeight > 0 ? (long) (weightedSum / totalWeight) : initialBitrateEstimate;
    }

    private void notifySample(int elapsedMs, long bytes, long estimate) {
        for (ListenerEntry entry : listeners) {
            entry.handler.post(() -> {
                if (listeners.contains(entry)) {
                    entry.listener.onBandwidthSample(elapsedMs, bytes, estimate);
                }
            });
        }
    }
}
