// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Fork: a manifest could not be used (it did not parse, or the source has to be restarted) and the
 * player may fall back to another manifest URL.
 */
public class ManifestFallbackException extends IOException {

    public enum Type {
        Parsing,
        Restarting
    }

    public final Type type;
    @Nullable public final String manifestUrl;

    public ManifestFallbackException(Type type, @Nullable String manifestUrl) {
        this(type, manifestUrl, null);
    }

    public ManifestFallbackException(Type type, @Nullable String manifestUrl,
            @Nullable Throwable cause) {
        super(cause);
        this.type = type;
        this.manifestUrl = manifestUrl;
    }

    @Override
    public String getMessage() {
        Throwable cause = getCause();
        return "Manifest fallback (" + type + ") for " + manifestUrl
                + (cause != null ? ": " + cause.getMessage() : "");
    }
}
