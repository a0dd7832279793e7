package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.mpd.EventMessage;

/**
 * Receives in-band and MPD events of the stream when playback reaches them. Callbacks arrive on
 * the main thread. Register with {@link PlayerController#addEventStreamListener(EventStreamListener)}.
 */
public interface EventStreamListener {

    /**
     * The playback position reached the start of the event.
     *
     * @param eventMessage the event
     */
    void onCueStart(@NonNull EventMessage eventMessage);

    /**
     * The duration of the event has elapsed. Not called for events of unknown duration.
     *
     * @param eventMessage the event, the same instance as given to {@link #onCueStart(EventMessage)}
     */
    void onCueEnd(@NonNull EventMessage eventMessage);
}
