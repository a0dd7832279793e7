package com.branovex.abr.gen;

/**
 * A snapshot of a {@link DefaultBandwidthMeter} estimate. While isDefault is true no sample has
 * been taken into the estimate yet, and the bitrate is the configured default estimate.
 */
public class BitrateInfo {

    private final long bitrateBps;
    private final long meanBps;
    private final double varianceBps;
    private final int sampleCount;
    private final boolean isDefault;

    public BitrateInfo(long bitrateBps, long meanBps, double varianceBps, int sampleCount, boolean isDefault) {
        this.bitrateBps = bitrateBps;
        this.meanBps = meanBps;
        this.varianceBps = varianceBps;
        this.sampleCount = sampleCount;
        this.isDefault = isDefault;
    }

    /**
     * @return the estimate in bits per second, the same value getEstimateBps returned
     */
    public long getBitrateBps() {
        return bitrateBps;
    }

    /**
     * @return the exponentially weighted mean of the samples, 0 without samples
     */
    public long getMeanBps() {
        return meanBps;
    }

    /**
     * @return the exponentially weighted variance of the samples in (bits per second)^2
     */
    public double getVarianceBps() {
        return varianceBps;
    }

    /**
     * @return the number of samples taken into the estimate since the meter was created
     */
    public int getSampleCount() {
        return sampleCount;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return "BitrateInfo{bitrate=" + bitrateBps + ", mean=" + meanBps + ", stdDev=" + (long) Math.sqrt(varianceBps)
                + ", samples=" + sampleCount + ", default=" + isDefault + "}";
    }
}
