// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.analytics.video.player;

import androidx.annotation.Nullable;

import com.npaw.analytics.video.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches one player for its video. Every getter returns null unless a subclass knows better.
 * <p>
 * Besides the view that {@link BaseAdapter} keeps, seek begin needs a start and seek end its
 * begin, and a fatal error closes the view like stop does. Errors are always kept; their params
 * hold "code", "message", "metadata" and, when there is one, "exception" with the throwable's
 * text. The no-argument forms go through the Map forms with null params.
 */
public class PlayerAdapter<T> extends BaseAdapter<T> {

    private boolean seeking;

    /**
     * Only keeps the player; subclasses register their listeners themselves.
     */
    public PlayerAdapter(@Nullable T player) {
        super(player);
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

    public void fireSeekBegin() {
        fireSeekBegin(null);
    }

    public void fireSeekBegin(@Nullable Map<String, String> params) {
        synchronized (getLock()) {
            if (isStarted() && !seeking) {
                seeking = true;
                record("seekBegin", params);
            }
        }
    }

    public void fireSeekEnd() {
        fireSeekEnd(null);
    }

    public void fireSeekEnd(@Nullable Map<String, String> params) {
        synchronized (getLock()) {
            if (seeking) {
                seeking = false;
                record("seekEnd", params);
            }
        }
    }

    public void fireError(@Nullable String code, @Nullable String message, @Nullable String metadata) {
        fireError(code, message, metadata, null);
    }

    public void fireError(@Nullable String code, @Nullable String message, @Nullable String metadata,
                          @Nullable Throwable exception) {
        synchronized (getLock()) {
            record("error", errorParams(code, message, metadata, exception));
        }
    }

    /**
     * Kept like an error, and it also closes the view.
     */
    public void fireFatalError(@Nullable String code, @Nullable String message, @Nullable String metadata,
                               @Nullable Throwable exception) {
        synchronized (getLock()) {
            record("fatalError", errorParams(code, message, metadata, exception));
            closeView();
        }
    }

    @Override
    protected void closeView() {
        super.closeView();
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
}
