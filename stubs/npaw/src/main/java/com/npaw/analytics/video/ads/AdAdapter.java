// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.analytics.video.ads;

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
 * Watches one player for the ads of its video. Every getter returns null unless a subclass knows
 * better.
 * <p>
 * The fire methods keep the events in order, each as its name with its params, and follow a
 * simple view: an ad break opens and closes once; start opens an ad, join needs a start, pause
 * needs a join, resume needs a pause, buffer begin needs a start and buffer end its begin,
 * quartiles need a start, and stop or skip (which need a start) close the ad. An event that does
 * not fit is dropped. Clicks and errors are always kept. The no-argument forms go through the Map
 * forms with null params.
 */
public class AdAdapter<T> {

    public enum AdPosition {
        UNKNOWN,
        PRE,
        MID,
        POST
    }

    @Nullable
    private T player;
    @Nullable
    private VideoAdapter videoAdapter;

    private final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();
    private boolean inAdBreak;
    private boolean started;
    private boolean joined;
    private boolean paused;
    private boolean buffering;

    /**
     * Only keeps the player; subclasses register their listeners themselves.
     */
    public AdAdapter(@Nullable T player) {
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
    public AdPosition getPosition() {
        return null;
    }

    @Nullable
    public Boolean getIsAdSkippable() {
        return null;
    }

    @Nullable
    public String getResource() {
        return null;
    }

    @Nullable
    public Double getDuration() {
        return null;
    }

    @Nullable
    public String getTitle() {
        return null;
    }

    @Nullable
    public String getAdCreativeId() {
        return null;
    }

    @Nullable
    public Integer getGivenAds() {
        return null;
    }

    @Nullable
    public Boolean getIsAudioEnabled() {
        return null;
    }

    @Nullable
    public String getAdapterVersion() {
        return null;
    }

    @Nullable
    public String getPlayerVersion() {
        return null;
    }

    public void fireAdBreakStart() {
        fireAdBreakStart(null);
    }

    public void fireAdBreakStart(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (!inAdBreak) {
                inAdBreak = true;
                record("adBreakStart", params);
            }
        }
    }

    public void fireAdBreakStop() {
        fireAdBreakStop(null);
    }

    public void fireAdBreakStop(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (inAdBreak) {
                inAdBreak = false;
                record("adBreakStop", params);
            }
        }
    }

    public void fireStart() {
        fireStart((Map<String, String>) null);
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
            if (started) {
                closeAd();
                record("stop", params);
            }
        }
    }

    public void fireSkip() {
        fireSkip(null);
    }

    public void fireSkip(@Nullable Map<String, String> params) {
        synchronized (events) {
            if (started) {
                closeAd();
                record("skip", params);
            }
        }
    }

    /**
     * Kept with the url as the "url" param.
     */
    public void fireClick(@Nullable String url) {
        synchronized (events) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("url", url);
            record("click", params);
        }
    }

    /**
     * Kept with the quartile as the "quartile" param.
     */
    public void fireQuartile(int quartile) {
        synchronized (events) {
            if (started) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("quartile", Integer.toString(quartile));
                record("quartile", params);
            }
        }
    }

    public void fireError() {
        fireError(null);
    }

    public void fireError(@Nullable Map<String, String> params) {
        synchronized (events) {
            record("error", params);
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

    private void closeAd() {
        started = false;
        joined = false;
        paused = false;
        buffering = false;
    }

    private void record(String name, @Nullable Map<String, String> params) {
        Map<String, String> copy = params == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(params));
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, copy));
    }
}
