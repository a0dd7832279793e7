// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fork: the cache of HLS AES-128 keys by key URI, public and overridable. This default keeps the
 * most recently used keys in memory.
 */
public class EncryptionKeyCache {

    private static final int DEFAULT_MAX_SIZE = 8;

    private final Map<Uri, byte[]> keys;

    public EncryptionKeyCache() {
        this(DEFAULT_MAX_SIZE);
    }

    public EncryptionKeyCache(final int maxSize) {
        keys = new LinkedHashMap<Uri, byte[]>(maxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Uri, byte[]> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Nullable
    public byte[] get(@Nullable Uri uri) {
        synchronized (keys) {
            return uri == null ? null : keys.get(uri);
        }
    }

    @Nullable
    public byte[] put(Uri uri, byte[] encryptionKey) {
        synchronized (keys) {
            return keys.put(uri, encryptionKey);
        }
    }

    public boolean containsUri(Uri uri) {
        synchronized (keys) {
            return keys.containsKey(uri);
        }
    }

    @Nullable
    public byte[] remove(Uri uri) {
        synchronized (keys) {
            return keys.remove(uri);
        }
    }
}
