// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.analytics.video.ads;

import androidx.annotation.Nullable;

import com.npaw.analytics.video.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches one player for the ads of its video. Every getter returns null unless a subclass knows
 * better.
 * <p>
 * The view that {@link BaseAdapter} keeps is one ad here. Besides it, an ad break opens and
 * closes once, quartiles need a start, and skip (which needs a start) closes the ad like stop
 * does. Clicks and errors are always kept. The no-argument forms go through the Map forms with
 * null params.
 */
public class AdAdapter<T> extends BaseAdapter<T> {

    public enum AdPosition {
        UNKNOWN,
        PRE,
        MID,
        POST
    }

    private boolean inAdBreak;

    /**
     * Only keeps the player; subclasses register their listeners themselves.
     */
    public AdAdapter(@Nullable T player) {
        super(player);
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
        synchronized (getLock()) {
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
        synchronized (getLock()) {
            if (inAdBreak) {
                inAdBreak = false;
                record("adBreakStop", params);
            }
        }
    }

    public void fireSkip() {
        fireSkip(null);
    }

    public void fireSkip(@Nullable Map<String, String> params) {
        synchronized (getLock()) {
            recordClose("skip", params);
        }
    }

    /**
     * Kept with the url as the "url" param.
     */
    public void fireClick(@Nullable String url) {
        synchronized (getLock()) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("url", url);
            record("click", params);
        }
    }

    /**
     * Kept with the quartile as the "quartile" param.
     */
    public void fireQuartile(int quartile) {
        synchronized (getLock()) {
            if (isStarted()) {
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
        synchronized (getLock()) {
            record("error", params);
        }
    }
}
