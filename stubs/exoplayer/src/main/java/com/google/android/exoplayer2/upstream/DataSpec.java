// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Describes a region of data to read: where, which part, and how the request is made. */
public final class DataSpec {

    public static final int FLAG_ALLOW_GZIP = 1;
    public static final int FLAG_ALLOW_ICY_METADATA = 1 << 1;
    public static final int FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN = 1 << 2;
    public static final int FLAG_ALLOW_CACHE_FRAGMENTATION = 1 << 3;

    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public static final int HTTP_METHOD_HEAD = 3;

    public final Uri uri;
    public final int httpMethod;
    @Nullable public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long absoluteStreamPosition;
    public final long position;
    public final long length;
    @Nullable public final String key;
    public final int flags;

    /** Fork: the spec this one was derived from (set by wrapping data sources), or null. */
    @Nullable private DataSpec originalDataSpec;

    public DataSpec(Uri uri) {
        this(uri, 0);
    }

    public DataSpec(Uri uri, int flags) {
        this(uri, 0, C.LENGTH_UNSET, null, flags);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, @Nullable String key) {
        this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key, 0);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, @Nullable String key, int flags) {
        this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key, flags);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long position, long length,
            @Nullable String key, int flags) {
        this(uri, null, absoluteStreamPosition, position, length, key, flags);
    }

    public DataSpec(Uri uri, @Nullable byte[] httpBody, long absoluteStreamPosition, long position,
            long length, @Nullable String key, int flags) {
        this(uri, httpBody != null ? HTTP_METHOD_POST : HTTP_METHOD_GET, httpBody,
                absoluteStreamPosition, position, length, key, flags, Collections.emptyMap());
    }

    public DataSpec(Uri uri, int httpMethod, @Nullable byte[] httpBody, long absoluteStreamPosition,
            long position, long length, @Nullable String key, int flags,
            Map<String, String> httpRequestHeaders) {
        // A length of zero passes this check, whereas ExoPlayer's DataSpec only accepts a positive
        // length or C.LENGTH_UNSET.
        if (absoluteStreamPosition < 0 || position < 0 || (length < 0 && length != C.LENGTH_UNSET)) {
            throw new IllegalArgumentException("Invalid range: position " + position + ", length " + length);
        }
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody != null && httpBody.length != 0 ? httpBody : null;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
        this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }

    public String getHttpMethodString() {
        return getStringForHttpMethod(httpMethod);
    }

    public static String getStringForHttpMethod(int httpMethod) {
        switch (httpMethod) {
            case HTTP_METHOD_POST:
                return "POST";
            case HTTP_METHOD_HEAD:
                return "HEAD";
            case HTTP_METHOD_GET:
            // Any unknown method value falls back to "GET" here, whereas ExoPlayer throws an
            // IllegalStateException for it.
            default:
                return "GET";
        }
    }

    @Nullable
    public DataSpec getOriginalDataSpec() {
        return originalDataSpec;
    }

    public void setOriginalDataSpec(@Nullable DataSpec originalDataSpec) {
        this.originalDataSpec = originalDataSpec;
    }

    /** Returns the part of this spec that starts offset bytes in. */
    public DataSpec subrange(long offset) {
        return subrange(offset, length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - offset);
    }

    public DataSpec subrange(long offset, long length) {
        if (offset == 0 && this.length == length) {
            return this;
        }
        return copy(uri, absoluteStreamPosition + offset, position + offset, length, httpRequestHeaders);
    }

    public DataSpec withUri(Uri uri) {
        return copy(uri, absoluteStreamPosition, position, length, httpRequestHeaders);
    }

    public DataSpec withRequestHeaders(Map<String, String> httpRequestHeaders) {
        return copy(uri, absoluteStreamPosition, position, length, httpRequestHeaders);
    }

    private DataSpec copy(Uri uri, long absoluteStreamPosition, long position, long length,
            Map<String, String> headers) {
        DataSpec copy = new DataSpec(uri, httpMethod, httpBody, absoluteStreamPosition, position,
                length, key, flags, headers);
        copy.originalDataSpec = originalDataSpec;
        return copy;
    }

    @Override
    public String toString() {
        return "DataSpec[" + getHttpMethodString() + " " + uri + ", " + absoluteStreamPosition + ", "
                + position + ", " + length + ", " + key + ", " + flags + "]";
    }
}
