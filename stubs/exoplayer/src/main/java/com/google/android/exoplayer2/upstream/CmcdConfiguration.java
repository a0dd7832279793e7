// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

/** Settings for Common Media Client Data (CTA-5004) sent with media requests. */
public final class CmcdConfiguration {

    /** Creates the configuration for a playback; the tag is the media source's tag. */
    public interface Factory {
        @Nullable
        CmcdConfiguration createCmcdConfiguration(@Nullable Object tag);
    }

    /** Per-request choices; the defaults send every key. */
    public interface RequestConfig {

        default boolean isKeyAllowed(String key) {
            return true;
        }
    }

    public static final int MAX_ID_LENGTH = 64;

    @Nullable public final String sessionId;
    @Nullable public final String contentId;
    public final RequestConfig requestConfig;

    public CmcdConfiguration(@Nullable String sessionId, @Nullable String contentId, RequestConfig requestConfig) {
        if (sessionId != null && sessionId.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException("Session id longer than " + MAX_ID_LENGTH);
        }
        if (contentId != null && contentId.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException("Content id longer than " + MAX_ID_LENGTH);
        }
        this.sessionId = sessionId;
        this.contentId = contentId;
        this.requestConfig = requestConfig;
    }
}
