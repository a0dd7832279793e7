/*
 * Turns DASH event messages from a callback scheme into HTTP requests, sent either at once or
 * later on a matching player state change. onMetadata keeps only EventMessage entries whose scheme
 * fits. A payload with a "resume:", "pause:", "rewind:" or "close:" prefix becomes a stored custom
 * event; any other payload is requested as a URL straight away. The listener registered on the
 * PlayerController replays the stored events whose type matches a state change or a backward seek.
 * Requests run one at a time on a single-thread executor. release() shuts that executor down and
 * disconnects the connection in flight.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DashCallbackListener implements MetadataListener {
    private static final String TAG = "DashCallbackListener";
    private final int connectionTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Starts false, so callbacks are on until setEnabled(false); it is checked only in onMetadata,
     * so events already stored still fire on state changes while disabled.
     */
    private boolean disabled;

    /**
     * The request now in flight; the worker sets and clears it under the instance lock so
     * release() on another thread can cut it off.
     */
    @Nullable
    private HttpURLConnection connection;

    @NonNull
    private ExecutorService executor;

    private PlayerController playerController;
    /**
     * Stays null when no PlayerController is given, and onMetadata then drops parsed custom events
     * instead of storing them.
     */
    private List<CustomDashEventListener.CustomEvent> customEvents;
    private PlayerController.State lastPlayerState;
    private PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            // Resume needs the previous state to be Pausing and Pause needs it to be Playing, so
            // Idle to Playing fires nothing; Close fires on any change to Finished, whatever came
            // before.
            if (state == PlayerController.State.Playing && lastPlayerState == PlayerController.State.Pausing) {
                callEvent(CustomDashEventListener.EventType.Resume);

            } else if (state == PlayerController.State.Pausing && lastPlayerState == PlayerController.State.Playing) {
                callEvent(CustomDashEventListener.EventType.Pause);

            } else if (state == PlayerController.State.Finished) {
                callEvent(CustomDashEventListener.EventType.Close);
            }

            // Recorded only after the comparison so the next change is judged against this state.
            lastPlayerState = state;
        }

        @Override
        public void onSeekTo(long newPosition) {
            // Only a backward jump fires Rewind: with the reported position at 30000 and a target
            // of 10000 the event fires, while a seek to 40000 fires nothing.
            if (playerController.getPosition() > newPosition) {
                callEvent(CustomDashEventListener.EventType.Rewind);
            }
        }

        @Override
        public void onPlayerModelChanged() {
            // A new model drops the old stream's stored events, and resetting to Idle keeps its
            // first Playing from counting as a resume.
            customEvents = new ArrayList<CustomDashEventListener.CustomEvent>();
            lastPlayerState = PlayerController.State.Idle;
        }
    };

    DashCallbackListener(int connectionTimeoutMs, int readTimeoutMs) {
        this(connectionTimeoutMs, readTimeoutMs, null);
    }

    DashCallbackListener(int connectionTimeoutMs, int readTimeoutMs, @Nullable PlayerController playerController) {
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.playerController = playerController;
        // One worker thread sends callbacks in submission order, one request at a time.
        this.executor = Executors.newSingleThreadExecutor();

        if (playerController != null) {
            this.customEvents = new ArrayList<CustomDashEventListener.CustomEvent>();
            this.lastPlayerState = PlayerController.State.Idle;
            // Deferred events depend on this registration; without a controller only immediate URL
            // callbacks work.
            playerController.playerListeners.addListener(playerListener);
        }
    }

    void setEnabled(boolean enabled) {
        this.disabled = !enabled;
    }

    void release() {
        // shutdownNow drops queued callbacks and interrupts the worker, and later callUrl calls
        // are logged and skipped; disconnecting under the lock then cuts off a request still
        // waiting on the network.
        this.executor.shutdownNow();
        synchronized (this) {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onMetadata(@NonNull final List<Metadata.Entry> metadata) {
        if (disabled) {
            return;
        }
        for (Metadata.Entry entry : metadata) {
            if (entry instanceof EventMessage) {
                EventMessage eventMessage = (EventMessage)entry;
                // Acceptance depends only on the scheme URI; the event's value plays no part.
                if (!isPlayerCallbackEvent(eventMessage.schemeIdUri, eventMessage.value)) {
                    // Ignore unknown events
                    continue;
                }
                if (eventMessage.messageData == null) {
                    // Ignore empty messages, nothing to call
                    continue;
                }

                final CustomDashEventListener.CustomEvent customEvent = getCustomEvent(eventMessage);
                // A payload with none of the known prefixes is taken whole as a URL and requested
                // right away.
                if (customEvent == null) {
                    String url = Util.fromUtf8Bytes(eventMessage.messageData);
                    callUrl(url);
                } else if (customEvents != null) {
                    // Stored events are never removed or deduplicated, so one received twice is
                    // called twice on each matching change.
                    customEvents.add(customEvent);
                }
            }
        }
    }

    /**
     * Each stored event of this type is called on every matching change, so pausing three times
     * calls a pause URL three times.
     */
    private void callEvent(CustomDashEventListener.EventType eventType) {
        for (CustomDashEventListener.CustomEvent customEvent : customEvents) {
            if (customEvent.getEvent() == eventType) {
                String url = customEvent.getUrl();
                callUrl(url);

                if (playerController != null) {
                    playerController.playerListeners.fireCustomDashEvent(customEvent);
                }
            }
        }
    }

    private void callUrl(final String path) {
        // Only true after release(), which makes late metadata or state changes harmless.
        if (executor.isShutdown()) {
            Log.e(TAG, "Dash callback is ignored, executor was terminated");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);

                    Log.d(TAG, "Executing dash callback to:" + url.toString());

                    synchronized (DashCallbackListener.this) {
                        // Assigned under the lock so a concurrent release() sees the live
                        // connection.
                        connection = (HttpURLConnection) url.openConnection();
                    }
                    connection.setConnectTimeout(connectionTimeoutMs);
                    connection.setReadTimeout(readTimeoutMs);

                    connection.connect();

                    // getResponseCode waits for the server's reply; the body is not read, only the
                    // code is logged.
                    final int responseCode = connection.getResponseCode();
                    Log.d(TAG, "Dash callback response: " + responseCode);

                } catch (Exception e) {
                    Log.e(TAG, "Error while executing dash callback: " + e.toString());
                } finally {
                    // Clearing the field lets release() skip a connection that has already
                    // finished.
                    synchronized (DashCallbackListener.this) {
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                    }
                }
            }
        });
    }


    @Nullable
    private CustomDashEventListener.CustomEvent getCustomEvent(EventMessage eventMessage) {
        final String payload = Util.fromUtf8Bytes(eventMessage.messageData);
        CustomDashEventListener.EventType eventType = null;

        // Prefixes are matched case-sensitively at the very start, so " pause:X" or "Pause:X"
        // become plain URL callbacks.
        if (payload.startsWith("resume:")) {
            eventType = CustomDashEventListener.EventType.Resume;

        } else if (payload.startsWith("pause:")) {
            eventType = CustomDashEventListener.EventType.Pause;

        } else if (payload.startsWith("rewind:")) {
            eventType = CustomDashEventListener.EventType.Rewind;

        } else if (payload.startsWith("close:")) {
            eventType = CustomDashEventListener.EventType.Close;

        }

        if (eventType == null) {
            return null;
        }

        // indexOf finds the prefix's own colon first, so for "close:X" the URL is "X", and colons
        // later in X are kept.
        final String url = payload.substring(payload.indexOf(":") + 1);
        return new CustomDashEventListener.CustomEvent(
                eventMessage.id,
                eventType,
                url);
    }


    private static boolean isPlayerCallbackEvent(@Nullable String schemeIdUri, @Nullable String value) {
        return schemeIdUri != null && schemeIdUri.startsWith("urn:mpeg:dash:event:callback");
    }

}
