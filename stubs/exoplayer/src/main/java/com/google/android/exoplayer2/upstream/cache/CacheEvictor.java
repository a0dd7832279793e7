// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream.cache;

/** Decides which cached resources to remove when resources are added or read. */
public interface CacheEvictor {

    void onCacheInitialized();

    void onResourceAdded(Cache cache, String key, long length);

    void onResourceRemoved(Cache cache, String key, long length);

    void onResourceRead(Cache cache, String key);
}
