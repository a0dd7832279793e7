package com.branovex.abr.gen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Estimates the network bitrate from download samples.
 * <p>
 * Samples smaller than minSampledBytes are gathered until together they reach it (or a final
 * sample closes them), so many tiny reads do not flood the window. Each taken sample enters a
 * sliding window weighted by the square root of its bytes; the oldest samples leave once the
 * total weight passes percentileWeight. The estimate is the given percentile of that window,
 * lowered to the exponentially weighted mean (factor alpha) when that mean is lower, so a sudden
 * drop shows within a few samples while single fast samples do not raise it.
 * <p>
 * Keys read from the {@link Configuration}: percentileWeight (default 2000), percentile (0.5),
 * alpha (0.4), minSampledBytes (262144), defaultBitrateEstimate (500000 bps), estimateFraction
 * (1.0, the share of the measured bitrate that getEstimateBps reports).
 */
public class DefaultBandwidthMeter {

    private static final int DEFAULT_PERCENTILE_WEIGHT = 2000;
    private static final double DEFAULT_PERCENTILE = 0.5;
    private static final double DEFAULT_ALPHA = 0.4;
    private static final long DEFAULT_MIN_SAMPLED_BYTES = 256 * 1024;
    private static final long DEFAULT_BITRATE_ESTIMATE = 500_000;
    private static final double DEFAULT_ESTIMATE_FRACTION = 1.0;

    private static final Comparator<Sample> BY_VALUE = new Comparator<Sample>() {
        @Override
        public int compare(Sample a, Sample b) {
            return Double.compare(a.bitrateBps, b.bitrateBps);
        }
    };

    private static final class Sample {
        final double weight;
        final double bitrateBps;

        Sample(double weight, double bitrateBps) {
            this.weight = weight;
            this.bitrateBps = bitrateBps;
        }
    }

    private final double maxWeight;
    private final double percentile;
    private final double alpha;
    private final long minSampledBytes;
    private final long defaultBitrateEstimate;
    private final double estimateFraction;

    /**
     * Samples in arrival order; the oldest is dropped first.
     */
    private final List<Sample> window = new ArrayList<>();
    private double totalWeight;

    private long pendingBytes;
    private long pendingMs;

    private int sampleCount;
    private double meanBps;
    private double varianceBps;
    private long estimateBps;

    public DefaultBandwidthMeter(Configuration configuration) {
        Configuration cfg = configuration != null ? configuration : new Configuration();
        int weight = cfg.getInt("percentileWeight", DEFAULT_PERCENTILE_WEIGHT);
        this.maxWeight = weight > 0 ? weight : DEFAULT_PERCENTILE_WEIGHT;
        this.percentile = clamp(cfg.getDouble("percentile", DEFAULT_PERCENTILE), 0, 1);
        double alphaValue = cfg.getDouble("alpha", DEFAULT_ALPHA);
        this.alpha = alphaValue > 0 && alphaValue <= 1 ? alphaValue : DEFAULT_ALPHA;
        this.minSampledBytes = Math.max(0, cfg.getLong("minSampledBytes", DEFAULT_MIN_SAMPLED_BYTES));
        this.defaultBitrateEstimate = Math.max(0, cfg.getLong("defaultBitrateEstimate", DEFAULT_BITRATE_ESTIMATE));
        double fraction = cfg.getDouble("estimateFraction", DEFAULT_ESTIMATE_FRACTION);
        this.estimateFraction = fraction > 0 ? fraction : DEFAULT_ESTIMATE_FRACTION;
    }

    /**
     * Adds a download sample.
     *
     * @param bytes     the bytes transferred in the sample
     * @param elapsedMs the time the transfer of these bytes took
     * @param isFinal   true for the last sample of a download: bytes still gathered are then
     *                  taken even below minSampledBytes
     */
    public synchronized void push(long bytes, long elapsedMs, boolean isFinal) {
        if (bytes > 0 && elapsedMs > 0) {
            pendingBytes += bytes;
            pendingMs += elapsedMs;
        }
        if (pendingBytes <= 0 || pendingMs <= 0) {
            return;
        }
        if (pendingBytes >= minSampledBytes || isFinal) {
            addSample(pendingBytes, pendingMs);
            pendingBytes = 0;
            pendingMs = 0;
        }
    }

    /**
     * @return the estimate in bits per second scaled by estimateFraction, or the default estimate
     * (unscaled) while no sample has been taken
     */
    public synchronized long getEstimateBps() {
        if (sampleCount == 0) {
            return defaultBitrateEstimate;
        }
        return (long) (estimateBps * estimateFraction);
    }

    public synchronized BitrateInfo getEstimateBitrateInfo() {
        return new BitrateInfo(getEstimateBps(), (long) meanBps, varianceBps, sampleCount, sampleCount == 0);
    }

    /**
     * @return the number of samples taken since this meter was created
     */
    public synchronized int getSampleCount() {
        return sampleCount;
    }

    private void addSample(long bytes, long elapsedMs) {
        double bitrate = bytes * 8000.0 / elapsedMs;
        double weight = Math.sqrt(bytes);

        window.add(new Sample(weight, bitrate));
        totalWeight += weight;
        // The newest sample always stays, even when it alone outweighs the window.
        while (totalWeight > maxWeight && window.size() > 1) {
            totalWeight -= window.remove(0).weight;
        }

        if (sampleCount == 0) {
            meanBps = bitrate;
            varianceBps = 0;
        } else {
            double diff = bitrate - meanBps;
            meanBps += alpha * diff;
            varianceBps = (1 - alpha) * (varianceBps + alpha * diff * diff);
        }
        sampleCount++;

        estimateBps = (long) Math.min(percentileValue(), meanBps);
    }

    /**
     * Walks the window sorted by bitrate until the given share of the total weight is reached.
     */
    private double percentileValue() {
        List<Sample> sorted = new ArrayList<>(window);
        Collections.sort(sorted, BY_VALUE);
        double target = percentile * totalWeight;
        double accumulated = 0;
        for (Sample sample : sorted) {
            accumulated += sample.weight;
            if (accumulated >= target) {
                return sample.bitrateBps;
            }
        }
        return sorted.get(sorted.size() - 1).bitrateBps;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
