package com.branovex.android.adverts;

import java.util.Objects;

/**
 * The defaults describe a single-ad pod, position 1 of 1, with -1 marking an unknown max duration
 * and time offset.
 */
public class AdPodData {
    /**
     * The position of this ad in the pod
     */
    public int adPosition = 1;
    /**
     * The total number of ads in the pod
     */
    public int totalAds = 1;
    /**
     * The max duration of the whole pod
     */
    public double maxDuration = -1;
    /**
     * The time offset of the pod
     */
    public double timeOffset = -1;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdPodData adPodData = (AdPodData) o;
        // Double.compare treats NaN as equal to itself, which keeps equals consistent with the
        // Objects.hash below.
        return adPosition == adPodData.adPosition &&
                totalAds == adPodData.totalAds &&
                Double.compare(adPodData.maxDuration, maxDuration) == 0 &&
                Double.compare(adPodData.timeOffset, timeOffset) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(adPosition, totalAds, maxDuration, timeOffset);
    }
}
