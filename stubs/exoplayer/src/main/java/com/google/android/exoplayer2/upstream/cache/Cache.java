// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream.cache;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/** A store of whole resources, each under a key. */
public interface Cache {

    Set<String> getKeys();

    /** The file holding the complete resource for key, or null when it is not cached. */
    @Nullable
    File getCachedFile(String key);

    boolean isCached(String key);

    /** Stores the whole resource read from data under key, replacing any earlier one. */
    void putResource(String key, InputStream data) throws IOException;

    void removeResource(String key);

    /** The bytes taken by all cached resources. */
    long getCacheSpace();

    /** Releases the cache folder; the cache must not be used afterwards. */
    void release();
}
