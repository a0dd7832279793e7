// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.net.URI;

/** A URI (relative to a base URL) with an optional byte range. */
public final class RangedUri {

    public final long start;
    /** The length of the range, or C.LENGTH_UNSET (-1) for "to the end". */
    public final long length;
    private final String referenceUri;

    public RangedUri(@Nullable String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    public Uri resolveUri(String baseUri) {
        return Uri.parse(resolveUriString(baseUri));
    }

    public String resolveUriString(String baseUri) {
        return resolve(baseUri, referenceUri);
    }

    /** Resolves a reference against a base URL as RFC 3986 does. */
    static String resolve(@Nullable String base, @Nullable String reference) {
        if (reference == null || reference.isEmpty()) {
            return base == null ? "" : base;
        }
        if (base == null || base.isEmpty()) {
            return reference;
        }
        try {
            URI referenceUri = new URI(reference);
            if (referenceUri.isAbsolute()) {
                return reference;
            }
            URI baseUri = new URI(base);
            if (baseUri.isOpaque()) {
                return reference;
            }
            if (baseUri.getPath() == null || baseUri.getRawPath().isEmpty()) {
                baseUri = new URI(base + "/");
            }
            return baseUri.resolve(referenceUri).toString();
        } catch (Exception e) {
            if (reference.contains("://")) {
                return reference;
            }
            if (reference.startsWith("/")) {
                int schemeEnd = base.indexOf("://");
                int pathStart = schemeEnd < 0 ? -1 : base.indexOf('/', schemeEnd + 3);
                return (pathStart < 0 ? base : base.substring(0, pathStart)) + reference;
            }
            int queryStart = base.indexOf('?');
            String basePath = queryStart < 0 ? base : base.substring(0, queryStart);
            return basePath.substring(0, basePath.lastIndexOf('/') + 1) + reference;
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RangedUri other = (RangedUri) obj;
        return start == other.start && length == other.length
                && referenceUri.equals(other.referenceUri);
    }

    @Override
    public int hashCode() {
        int result = 17 + (int) start;
        result = 31 * result + (int) length;
        return 31 * result + referenceUri.hashCode();
    }

    @Override
    public String toString() {
        return "RangedUri(" + referenceUri + ", " + start + ", " + length + ")";
    }
}
