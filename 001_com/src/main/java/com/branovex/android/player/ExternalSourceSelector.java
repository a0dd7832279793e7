package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.Map;

/**
 * A policy that decides which source URL is used when loading a source fails. Install it with
 * {@link PlayerController#setExternalSourceSelector(ExternalSourceSelector)}.
 */
public interface ExternalSourceSelector {

    /**
     * A source URL to switch to, with the request headers to send with it.
     */
    final class SourceData {
        @NonNull
        public final String url;
        @Nullable
        public final Map<String, String> requestHeaders;

        public SourceData(@NonNull String url) {
            this(url, null);
        }

        public SourceData(@NonNull String url, @Nullable Map<String, String> requestHeaders) {
            this.url = url;
            this.requestHeaders = requestHeaders;
        }

        @NonNull
        MediaSource.SourceErrorListener.SourceData convert() {
            return new MediaSource.SourceErrorListener.SourceData(url, requestHeaders);
        }
    }

    /**
     * Called when loading from the given URL failed.
     *
     * @param url the URL that failed
     * @param e   the error
     * @return the source to load instead, or {@code null} to fail as usual
     */
    @Nullable
    SourceData onError(@NonNull String url, @NonNull Exception e);

    /**
     * Called when the playback must be restarted because the manifest at the given URL can no
     * longer be used.
     *
     * @param manifestUrl  the URL of the manifest that failed
     * @param playerConfig the config of the current playback
     * @return the config to restart the playback with, or {@code null} to fail with an error
     */
    @Nullable
    PlayerConfig onRestart(@NonNull String manifestUrl, @NonNull PlayerConfig playerConfig);
}
