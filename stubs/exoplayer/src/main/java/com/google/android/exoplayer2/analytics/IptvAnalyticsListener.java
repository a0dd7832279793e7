// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.analytics;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/** Fork: IPTV and CAS events. Methods are empty; override the ones of interest. */
public class IptvAnalyticsListener {

    public void onCasError(String error) {
    }

    public void onNativePlayerErrorCode(int errorCode) {
    }

    public void onRenderedFirstFrame() {
    }

    /** Passes events to listeners, each on its own handler. */
    public static class EventDispatcher {

        private static final class Entry {
            final Handler handler;
            final IptvAnalyticsListener listener;

            Entry(Handler handler, IptvAnalyticsListener listener) {
                this.handler = handler;
                this.listener = listener;
            }
        }

        private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<>();

        public void addListener(Handler handler, IptvAnalyticsListener listener) {
            entries.add(new Entry(handler, listener));
        }

        public void removeListener(IptvAnalyticsListener listener) {
            for (Entry entry : entries) {
                if (entry.listener == listener) {
                    entries.remove(entry);
                }
            }
        }

        public void onCasError(String error) {
            for (Entry entry : entries) {
                entry.handler.post(() -> entry.listener.onCasError(error));
            }
        }

        public void onNativePlayerErrorCode(int errorCode) {
            for (Entry entry : entries) {
                entry.handler.post(() -> entry.listener.onNativePlayerErrorCode(errorCode));
            }
        }

        public void onRenderedFirstFrame() {
            for (Entry entry : entries) {
                entry.handler.post(entry.listener::onRenderedFirstFrame);
            }
        }
    }
}
