// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.util;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/** Calls listeners, each on the handler it was added with. */
public final class EventDispatcher<T> {

    /** An event to send to a listener. */
    public interface Event<T> {
        void sendTo(T listener);
    }

    private static final class HandlerAndListener<T> {
        final Handler handler;
        final T listener;
        boolean released;

        HandlerAndListener(Handler handler, T listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    private final CopyOnWriteArrayList<HandlerAndListener<T>> listeners = new CopyOnWriteArrayList<>();

    /** Adds the listener, replacing an earlier registration of the same listener. */
    public void addListener(Handler handler, T listener) {
        if (handler == null || listener == null) {
            throw new IllegalArgumentException();
        }
        removeListener(listener);
        listeners.add(new HandlerAndListener<>(handler, listener));
    }

    public void removeListener(T listener) {
        for (HandlerAndListener<T> entry : listeners) {
            if (entry.listener == listener) {
                entry.released = true;
                listeners.remove(entry);
            }
        }
    }

    /** Posts the event to every listener; a listener removed before delivery does not get it. */
    public void dispatch(Event<T> event) {
        for (HandlerAndListener<T> entry : listeners) {
            entry.handler.post(() -> {
                if (!entry.released) {
                    event.sendTo(entry.listener);
                }
            });
        }
    }
}
