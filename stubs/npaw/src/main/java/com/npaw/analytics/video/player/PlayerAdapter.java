// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.analytics.video.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.npaw.analytics.video.VideoAdapter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches one player for its video. Every getter returns null unless a subclass knows better.
 * <p>
 * The fire methods keep the events in order, each as its name with its params, and follow a
 * simple view: start opens it, join needs a start, pause needs a join, resume needs a pause,
 * buffer and seek begin need a start and their end needs their begin, and stop (which needs a
 * start) or a fatal error closes it. An event that does not fit is dropped. Errors are always
 * kept. The no-argument forms go through the Map forms with null params.
 */
public class PlayerAdapter<T> {

    @Nullable
    private T player;
    @Nullable
    private VideoAdapter videoAdapter;

    private final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();
    private boolean started;
    private boolean joined;
    private boolean paused;
    private boolean buffering;
    private boolean seeking;

    /**
     * Only keeps the player; subclasses register their listeners themselves.
     */
    public PlayerAdapter(@Nullable T player) {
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

    @Nullable
    public Long getBitrate() {
        return null;
    }

    @Nullable
    public Double getDuration() {
        return null;
    }

    @Nullable
    public String getResource() {
        return null;
    }

    @Nullable
    public Double getPlayhead() {
        return null;
    }

    @Nullable
    public Boolean isLive() {
        return null;
    }

    @Nullable
    public Long getThroughput() {
        return null;
    }

    @Nullable
    public String getRendition() {
        return null;
    }

    @Nullable
    public Double getFramesPerSecond() {
        return null;
    }

    @Nullable
    public Double getPlayRate() {
        return null;
    }

    @Nullable
    public Integer getDroppedFrames() {
        return null;
    }

    @Nullable
    public String getUrlToParse() {
        return null;
    }

    @Nullable
    public Double getLatency() {
        return null;
    }

    @Nullable
    public String getPlayerVersion() {
        return null;
    }

    @Nullable
    public String getPlayerName() {
        return null;
    }

    @Nullable
    public String getVideoCodec() {
        return null;
    }

    @Nullable
    public String getAudioCodec() {
        return null;
    }

    @Nullable
    public String getAdapterVersion() {
        return null;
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

    public void fireSeekBegin() {
        fireSeekBegin(null);
    }

    public void fireSeekBegin(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (started && !seeking) {
                seeking = true;
                record("seekBegin", params);
            }
        }
    }

    public void fireSeekEnd() {
        fireSeekEnd(null);
    }

    public void fireSeekEnd(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (seeking) {
                seeking = false;
                record("seekEnd", params);
            }
        }
    }

    public void fireStop() {
        fireStop(null);
    }

    public void fireStop(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (started) {
                closeView();
                record("stop", params);
            }
        }
    }

    public void fireError(@Nullable String code, @Nullable String message, @Nullable String metadata) {
        fireError(code, message, metadata, null);
    }

    public void fireError(@Nullable String code, @Nullable String message, @Nullable String metadata,
                          @Nullable Throwable exception) {
        synchronized (events) {
            record("error", errorParams(code, message, metadata, exception));
        }
    }

    /**
     * Kept like an error, and it also closes the view.
     */
    public void fireFatalError(@Nullable String code, @Nullable String message, @Nullable String metadata,
                               @Nullable Throwable exception) {
        synchronized (events) {
            record("fatalError", errorParams(code, message, metadata, exception));
            closeView();
        }
    }

    /**
     * The kept events in the order they were fired: the event name, and its params (empty when
     * none were given). Error params hold "code", "message", "metadata" and, when there is one,
     * "exception" with the throwable's text.
     */
    @NonNull
    public List<Map.Entry<String, Map<String, String>>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void closeView() {
        started = false;
        joined = false;
        paused = false;
        buffering = false;
        seeking = false;
    }

    private static Map<String, String> errorParams(@Nullable String code, @Nullable String message,
                                                   @Nullable String metadata, @Nullable Throwable exception) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("code", code);
        params.put("message", message);
        params.put("metadata", metadata);
        if (exception != null) {
            params.put("exception", exception.toString());
        }
        return params;
    }

    private void record(String name, @Nullable Map<String, String> params) {
        Map<String, String> copy = params == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(params));
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, copy));
    }
}
