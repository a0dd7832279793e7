// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream.cache;

/** Never removes anything: the cache only grows. */
public final class NoOpCacheEvictor implements CacheEvictor {

    public NoOpCacheEvictor() {
    }

    @Override
    public void onCacheInitialized() {
    }

    @Override
    public void onResourceAdded(Cache cache, String key, long length) {
    }

    @Override
    public void onResourceRemoved(Cache cache, String key, long length) {
    }

    @Override
    public void onResourceRead(Cache cache, String key) {
    }
}
