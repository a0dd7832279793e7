package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;

/**
 * Tells the player which periods of a multi-period stream are ads. Install it with
 * {@link PlayerController#setPeriodInfoProvider(PeriodInfoProvider)}.
 */
public interface PeriodInfoProvider {

    /**
     * Information about one period.
     */
    final class PeriodInfo {
        /**
         * Whether the period is an ad.
         */
        public final boolean isAd;

        public PeriodInfo(boolean isAd) {
            this.isAd = isAd;
        }
    }

    /**
     * @param period the period, with its id set
     * @return the information about the period, or {@code null} if nothing is known about it
     */
    @Nullable
    PeriodInfo getPeriodInfo(@NonNull Timeline.Period period);
}
