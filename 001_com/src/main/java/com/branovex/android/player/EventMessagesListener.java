package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.mpd.EventMessage;

import java.util.Collection;

/**
 * Each call delivers the three event groups together. The config identifies the playback session
 * they belong to, so one listener can serve several sessions.
 */
public interface EventMessagesListener {
    /**
     * Will be called if the events of this session changed. You can use the
     * provided config object to identify the session.
     *
     * @param playerConfig      the session these events belong to
     * @param descriptiveEvents unique events that can help you to identify certain positions in the
     *                          stream, e.g. chapter marks
     * @param advertisementEvents  unique events that describe advertisement information on certain positions in the
     *                          stream
     * @param otherEvents       all other events that we can not handle specifically.
     */
    void onEventsChanged(@NonNull PlayerConfig playerConfig,
                         @NonNull Collection<EventMessage> descriptiveEvents,
                         @NonNull Collection<EventMessage> advertisementEvents,
                         @NonNull Collection<EventMessage> otherEvents);
}
