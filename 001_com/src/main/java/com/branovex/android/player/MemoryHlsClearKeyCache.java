package com.branovex.android.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link HlsClearKeyCache} which stores all cached keys in memory<br>
 * Default implementation stores the last 4 unique keys.
 */
public class MemoryHlsClearKeyCache extends HlsClearKeyCache implements Parcelable {

    public static final int DEFAULT_CACHE_SIZE = 4;

    @NonNull
    private final HashMap<Uri, byte[]> cache;

    private final int maxCacheSize;


    public static final Creator<MemoryHlsClearKeyCache> CREATOR
            = new Creator<MemoryHlsClearKeyCache>() {
        @Override
        public MemoryHlsClearKeyCache createFromParcel(Parcel in) {
            return new MemoryHlsClearKeyCache(in);
        }

        @Override
        public MemoryHlsClearKeyCache[] newArray(int size) {
            return new MemoryHlsClearKeyCache[size];
        }
    };

    public MemoryHlsClearKeyCache() {
        this(DEFAULT_CACHE_SIZE, null);
    }

    /**
     * Provide keys to initialize cache
     * @param cache the keys to initialize cache
     */
    public MemoryHlsClearKeyCache(@Nullable Map<Uri, byte[]> cache) {
        this(DEFAULT_CACHE_SIZE, cache);
    }

    /**
     * Provide keys to initialize cache
     * @param maxCacheSize the maxCacheSize to use
     * @param cache the keys to initialize cache
     */
    public MemoryHlsClearKeyCache(final int maxCacheSize, @Nullable Map<Uri, byte[]> cache) {
        // The map is insertion-ordered, so eviction drops the key inserted earliest, not the least
        // recently read. Putting an existing key again does not move it. With maxCacheSize 0 or
        // below, every new entry is evicted as soon as it is added.
        this.maxCacheSize = maxCacheSize;
        this.cache = new LinkedHashMap<Uri, byte[]>(){
            @Override
            protected boolean removeEldestEntry(Map.Entry<Uri, byte[]> eldest) {
                return size() > maxCacheSize;
            }
        };
        if(cache != null) {
            // An oversized initial map is rejected instead of being silently trimmed by eviction.
            if(cache.size() > maxCacheSize) {
                throw new IllegalArgumentException(
                        "Provided cache has size of "+cache.size()+" and maxCacheSize is set to "+maxCacheSize);
            }
            // Iteration order of the given map decides which of these keys is evicted first later
            // on.
            for(Map.Entry<Uri, byte[]> entry : cache.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    protected MemoryHlsClearKeyCache(Parcel in) {
        // The saved maxCacheSize is restored first, and the entries are read into the
        // size-limited, insertion-ordered map.
        this(in.readInt(), null);
        in.readMap(this.cache, LinkedHashMap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxCacheSize);
        dest.writeMap(cache);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the encryption key for the given Uri
     * @param keyUri the Uri to fetch the encryption key for
     * @return the associated encryption key or null, if it doesn't exist
     */
    @Nullable
    @Override
    public byte[] get(@Nullable Uri keyUri) {
        // A null Uri returns null directly instead of looking up a null key.
        if(keyUri == null) return null;
        return cache.get(keyUri);
    }

    /**
     * Put the encryptionKey to the cache for given keyUri
     * @param keyUri the Uri to use as key for the cache
     * @param encryptionKey the encryption key
     * @return the previous associated encryptionKey or null, if it didn't exist before
     */
    @Nullable
    @Override
    public byte[] put(@NonNull Uri keyUri, @NonNull byte[] encryptionKey) {
        // Adding a new key may evict the eldest entry. The returned value is only the previous key
        // for this same Uri.
        return cache.put(keyUri, encryptionKey);
    }

    /**
     * Check if the cache contains a key for given keyUri
     * @param keyUri the Uri to check for
     * @return true, if there is a key for given keyUri, false otherwise;
     */
    @Override
    public boolean containsUri(@NonNull Uri keyUri){
        return cache.containsKey(keyUri);
    }

    /**
     * Removes the encryptionKey for the given keyUri
     * @param keyUri the Uri to remove the key for
     * @return the previous associated encryptionKey or null, if it didn't exist before
     */
    @Nullable
    @Override
    public byte[] remove(@NonNull Uri keyUri){
        return cache.remove(keyUri);
    }
}
