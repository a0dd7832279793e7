package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.Timeline;
import com.branovex.android.player.models.mpd.EventStream;

import java.util.List;

/**
 * Receives the complete list of event streams of the playing period, whenever the period changes
 * or its events are updated. Callbacks arrive on the main thread. Register with
 * {@link PlayerController#addEventStreamListListener(EventStreamListListener)}.
 */
public interface EventStreamListListener {

    /**
     * @param eventStreams the event streams of the period; empty if it has none
     * @param period       the period the streams belong to, or {@code null} if no period is playing
     */
    void onEventsUpdated(@NonNull List<EventStream> eventStreams, @Nullable Timeline.Period period);
}
