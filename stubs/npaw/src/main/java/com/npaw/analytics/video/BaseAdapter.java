// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.analytics.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the player and ad adapters share: the player they watch, the VideoAdapter they are built
 * into, the events they keep and the fire methods of a view that both follow.
 * <p>
 * The fire methods keep the events in order, each as its name with its params: start opens the
 * view, join needs a start, pause needs a join, resume needs a pause, buffer begin needs a start
 * and buffer end its begin, and stop (which needs a start) closes the view. An event that does
 * not fit is dropped. The no-argument forms go through the Map forms with null params.
 * <p>
 * Subclasses check and change the state, and keep their own events, only while they hold
 * {@link #getLock()}.
 */
public abstract class BaseAdapter<T> {

    @Nullable
    private T player;
    @Nullable
    private VideoAdapter videoAdapter;

    private final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();
    private boolean started;
    private boolean joined;
    private boolean paused;
    private boolean buffering;

    /**
     * Only keeps the player; subclasses register their listeners themselves.
     */
    protected BaseAdapter(@Nullable T player) {
        this.player = player;
    }

    @Nullable
    public T getPlayer() {
        return player;
    }

    /**
     * Unregisters the listeners from the previous player, keeps the new one and, if it is not
     * null, registers the listeners on it.
     */
    public void setPlayer(@Nullable T player) {
        if (this.player != null) {
            unregisterListeners();
        }
        this.player = player;
        if (player != null) {
            registerListeners();
        }
    }

    @Nullable
    public VideoAdapter getVideoAdapter() {
        return videoAdapter;
    }

    /**
     * Set by the VideoAdapter this adapter is built into.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setVideoAdapter(@Nullable VideoAdapter videoAdapter) {
        this.videoAdapter = videoAdapter;
    }

    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    public void fireStart() {
        fireStart(null);
    }

    public void fireStart(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (!started) {
                started = true;
                record("start", params);
            }
        }
    }

    public void fireJoin() {
        fireJoin(null);
    }

    public void fireJoin(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (started && !joined) {
                joined = true;
                record("join", params);
            }
        }
    }

    public void firePause() {
        firePause(null);
    }

    public void firePause(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (joined && !paused) {
                paused = true;
                record("pause", params);
            }
        }
    }

    public void fireResume() {
        fireResume(null);
    }

    public void fireResume(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (paused) {
                paused = false;
                record("resume", params);
            }
        }
    }

    public void fireBufferBegin() {
        fireBufferBegin(null);
    }

    public void fireBufferBegin(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (started && !buffering) {
                buffering = true;
                record("bufferBegin", params);
            }
        }
    }

    public void fireBufferEnd() {
        fireBufferEnd(null);
    }

    public void fireBufferEnd(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (buffering) {
                buffering = false;
                record("bufferEnd", params);
            }
        }
    }

    public void fireStop() {
        fireStop(null);
    }

    public void fireStop(@Nullable Map<String, String> params) {
        synchronized (events) {
            recordClose("stop", params);
        }
    }

    /**
     * The kept events in the order they were fired: the event name, and its params (empty when
     * none were given).
     */
    @NonNull
    public List<Map.Entry<String, Map<String, String>>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * The lock every fire method holds while it checks the state and keeps its event.
     */
    @NonNull
    protected final Object getLock() {
        return events;
    }

    /**
     * Whether the view is open: started and not closed since. Read while holding the lock.
     */
    protected final boolean isStarted() {
        return started;
    }

    /**
     * Clears the view's state; subclasses with more of it clear theirs too. Called while holding
     * the lock.
     */
    protected void closeView() {
        started = false;
        joined = false;
        paused = false;
        buffering = false;
    }

    /**
     * If the view is open, closes it and keeps the event that closed it. Called while holding the
     * lock.
     */
    protected final void recordClose(@NonNull String name, @Nullable Map<String, String> params) {
        if (started) {
            closeView();
            record(name, params);
        }
    }

    /**
     * Keeps the event with a copy of its params. Called while holding the lock.
     */
    protected final void record(@NonNull String name, @Nullable Map<String, String> params) {
        Map<String, String> copy = params == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(params));
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, copy));
    }
}
