package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.Timeline;

/**
 * Receives the player's {@link Timeline} whenever it changes. Callbacks arrive on the main thread.
 */
public interface TimelineChangedListener {

    /**
     * @param timeline the new timeline, as also returned by {@link PlayerController#getTimeline()}
     */
    void onTimelineChanged(@NonNull Timeline timeline);
}
