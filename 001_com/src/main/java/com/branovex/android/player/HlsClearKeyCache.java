/*
 * Abstract store of HLS clear keys keyed by URI. Subclasses supply get, put, containsUri and
 * remove. getExoCache hands ExoPlayer an EncryptionKeyCache that forwards each call unchanged to
 * those methods, so the player reads and writes keys through the subclass's storage.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.EncryptionKeyCache;

public abstract class HlsClearKeyCache {

    abstract public @Nullable
    byte[] get(@Nullable Uri uri);

    abstract public @Nullable
    byte[] put(@NonNull Uri uri, @NonNull byte[] encryptionKey);

    abstract public boolean containsUri(@NonNull Uri uri);

    abstract public @Nullable
    byte[] remove(@NonNull Uri uri);

    @NonNull
    EncryptionKeyCache getExoCache() {
        return exoCacheProxy;
    }

    /**
     * Created once per instance, so getExoCache always returns the same adapter.
     */
    @NonNull
    private final EncryptionKeyCache exoCacheProxy = new EncryptionKeyCache() {

        @Nullable
        @Override
        public byte[] get(@Nullable Uri uri) {
            return HlsClearKeyCache.this.get(uri);
        }

        @Nullable
        @Override
        public byte[] put(@NonNull Uri uri, @NonNull byte[] encryptionKey) {
            return HlsClearKeyCache.this.put(uri, encryptionKey);
        }

        @Override
        public boolean containsUri(@NonNull Uri uri) {
            return HlsClearKeyCache.this.containsUri(uri);
        }

        @Nullable
        @Override
        public byte[] remove(@NonNull Uri uri) {
            return HlsClearKeyCache.this.remove(uri);
        }
    };
}
