/*
 * Callbacks for a new timeline with its manifest, if any, and for period changes, which may report
 * null.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;

public interface TimelineListener {
    void onTimelineChanged(@NonNull Timeline timeline, @Nullable Object manifest);

    void onPeriodChanged(@Nullable Timeline.Period period);
}
