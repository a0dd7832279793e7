// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads a resource from the {@link Cache} when the cache holds it whole, otherwise from the
 * upstream source. Data read from upstream is also written to the sink, if one is given.
 */
public final class CacheDataSource implements DataSource {

    /**
     * Never read here, so reads never wait; in ExoPlayer this flag makes a read wait while another
     * source holds the cache lock on the same data, rather than reading upstream uncached.
     */
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;
    public static final int FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS = 1 << 2;

    public static final int CACHE_IGNORED_REASON_ERROR = 0;
    public static final int CACHE_IGNORED_REASON_UNSET_LENGTH = 1;

    /** Told about reads served by the cache and about the cache being bypassed. */
    public interface EventListener {

        void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead);

        void onCacheIgnored(int reason);
    }

    private final Cache cache;
    private final DataSource upstreamDataSource;
    private final DataSource cacheReadDataSource;
    @Nullable private final DataSink cacheWriteDataSink;
    private final int flags;
    @Nullable private final EventListener eventListener;

    @Nullable private DataSource currentDataSource;
    @Nullable private Uri uri;
    private boolean writingToSink;
    private long cachedBytesRead;

    public CacheDataSource(Cache cache, DataSource upstreamDataSource, DataSource cacheReadDataSource,
            @Nullable DataSink cacheWriteDataSink, int flags, @Nullable EventListener eventListener) {
        this.cache = cache;
        this.upstreamDataSource = upstreamDataSource;
        this.cacheReadDataSource = cacheReadDataSource;
        this.cacheWriteDataSink = cacheWriteDataSink;
        this.flags = flags;
        this.eventListener = eventListener;
    }

    @Override
    public void addTransferListener(TransferListener<?> transferListener) {
        upstreamDataSource.addTransferListener(transferListener);
        cacheReadDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        cachedBytesRead = 0;
        String key = dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();
        boolean ignoreCache = (flags & FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS) != 0
                && dataSpec.length == C.LENGTH_UNSET;
        if (ignoreCache && eventListener != null) {
            eventListener.onCacheIgnored(CACHE_IGNORED_REASON_UNSET_LENGTH);
        }
        File cachedFile = null;
        if (!ignoreCache) {
            try {
                cachedFile = cache.getCachedFile(key);
            } catch (RuntimeException e) {
                // An error bypasses the cache for this open only; ExoPlayer, after seeing a cache
                // error with this flag, ignores the cache for all later requests too.
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                    throw e;
                }
                notifyCacheError();
            }
        }
        // Only whole cached resources are read from the cache; ExoPlayer also serves partly cached
        // data, switching between cached spans and upstream.
        if (cachedFile != null) {
            DataSpec cacheSpec = new DataSpec(Uri.fromFile(cachedFile), dataSpec.absoluteStreamPosition,
                    dataSpec.position, dataSpec.length, key, dataSpec.flags);
            try {
                currentDataSource = cacheReadDataSource;
                return cacheReadDataSource.open(cacheSpec);
            } catch (IOException e) {
                closeQuietly(cacheReadDataSource);
                currentDataSource = null;
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                    throw e;
                }
                notifyCacheError();
            }
        }
        currentDataSource = upstreamDataSource;
        long length = upstreamDataSource.open(dataSpec);
        // The sink is written even when this request ignored the cache; in ExoPlayer such requests
        // read upstream without writing to the cache sink.
        if (cacheWriteDataSink != null) {
            cacheWriteDataSink.open(dataSpec);
            writingToSink = true;
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        DataSource source = currentDataSource;
        if (source == null) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesRead = source.read(buffer, offset, readLength);
        if (bytesRead > 0) {
            if (source == cacheReadDataSource) {
                cachedBytesRead += bytesRead;
            } else if (writingToSink) {
                cacheWriteDataSink.write(buffer, offset, bytesRead);
            }
        }
        return bytesRead;
    }

    @Override
    @Nullable
    public Uri getUri() {
        DataSource source = currentDataSource;
        if (source == upstreamDataSource) {
            Uri upstreamUri = upstreamDataSource.getUri();
            return upstreamUri != null ? upstreamUri : uri;
        }
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return currentDataSource == upstreamDataSource
                ? upstreamDataSource.getResponseHeaders() : Collections.emptyMap();
    }

    @Override
    public void close() throws IOException {
        DataSource source = currentDataSource;
        currentDataSource = null;
        uri = null;
        try {
            if (source != null) {
                source.close();
            }
        } finally {
            if (writingToSink) {
                writingToSink = false;
                cacheWriteDataSink.close();
            }
            if (source == cacheReadDataSource && eventListener != null && cachedBytesRead > 0) {
                eventListener.onCachedBytesRead(cache.getCacheSpace(), cachedBytesRead);
            }
        }
    }

    private void notifyCacheError() {
        if (eventListener != null) {
            eventListener.onCacheIgnored(CACHE_IGNORED_REASON_ERROR);
        }
    }

    private static void closeQuietly(DataSource source) {
        try {
            source.close();
        } catch (IOException ignored) {
            // Falling back to upstream.
        }
    }
}
