package com.branovex.android.player;

import androidx.annotation.Nullable;

import com.branovex.android.player.models.Timeline;

/**
 * Receives the period that is now playing; the period passed may be null.
 */
public interface PeriodChangedListener {

    /**
     * Period Change Callback
     *
     * @param period current playing period
     */
    void onPeriodChanged(@Nullable Timeline.Period period);
}
