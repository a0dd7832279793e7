/*
 * Implements the KeyStore hooks with a per-instance HashMap keyed by media URI. Keys are lost when
 * the instance goes away. No access is synchronized.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores all the keys in memory.
 */
public class MemoryKeyStore extends KeyStore {

    private final Map<String, byte[]> STORE = new HashMap<>();

    @Override
    protected void addInternal(@NonNull String mediaUri, @NonNull byte[] offlineKeyBytes) {
        // A second add for the same URI replaces the earlier bytes.
        STORE.put(mediaUri, offlineKeyBytes);
    }

    @Nullable
    @Override
    protected byte[] getInternal(@NonNull String mediaUri) {
        return STORE.get(mediaUri);
    }

    @Nullable
    @Override
    protected Map<String, byte[]> getAllInternal() {
        // This is a read-only live view, not a copy; KeyStore.getAll wraps each entry into a new
        // map.
        return Collections.unmodifiableMap(STORE);
    }

    @Nullable
    @Override
    protected Map<String, byte[]> deleteAllInternal() {
        // The map is copied before clearing so the caller still receives the removed entries.
        Map<String, byte[]> ret = new HashMap<>(STORE);
        STORE.clear();
        return ret;
    }

    @Override
    protected boolean deleteInternal(@NonNull String mediaUri) {
        if (!STORE.containsKey(mediaUri)) {
            return false;
        }
        STORE.remove(mediaUri);
        return true;
    }

    @Override
    public int getLicenseKeysCount() {
        return STORE.size();
    }
}
