package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.DrmKeyStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used in order to store the Offline DRM keys.
 */
public abstract class KeyStore {

    private static final String TAG = "KeyStore";

    /**
     * Internal constructor.
     */
    protected KeyStore() {
    }

    /**
     * Adds an Offline DRM key id for a specific media uri.
     *
     * @param mediaUri     the media uri
     * @param drmKeyStorage the acquired Offline DRM key id
     */
    public final void add(@NonNull final String mediaUri, @NonNull final DrmKeyStorage drmKeyStorage) {
        // Subclasses only ever see raw bytes. get() rebuilds the DrmKeyStorage from exactly these
        // encoded bytes.
        addInternal(mediaUri, drmKeyStorage.encode());
    }

    /**
     * Adds an Offline DRM key id for a specific media uri.
     *
     * @param mediaUri the media uri
     * @param offlineKeyBytes the acquired Offline DRM key id
     */
    protected abstract void addInternal(@NonNull final String mediaUri, @NonNull final byte[] offlineKeyBytes);


    /**
     * Retrieves the {@link DrmKeyStorage} identified by the provided media uri.
     *
     * @param mediaUri the media Uri
     * @return the key id stored for provided media Uri or {@code null} if not available.
     */
    @Nullable
    public final DrmKeyStorage get(@NonNull final String mediaUri) {
        byte[] offlineKeyBytes = getInternal(mediaUri);
        // A null from the subclass means there is no entry for this URI, and no DrmKeyStorage is
        // built.
        if(offlineKeyBytes==null) {
            return null;
        }

        return new DrmKeyStorage(offlineKeyBytes);
    }

    /**
     * Retrieves the raw key id identified by the provided media uri.
     *
     * @param mediaUri the media Uri
     * @return the key id stored for provided media Uri or {@code null} if not available.
     */
    @Nullable
    protected abstract byte[] getInternal(@NonNull String mediaUri);

    /**
     * Retrieves a map of all the key ids stored in this store, mapped by the respective media Uris.
     *
     * @return a map of all the keys stored in this store, mapped by the respective media Uris.
     */
    @NonNull
    public final Map<String, DrmKeyStorage> getAll() {
        // A null from the subclass is turned into an empty map, so callers never receive null.
        Map<String, byte[]> rawKeySetIds = getAllInternal();
        // The result is a new HashMap, so callers can change it without touching the store.
        Map<String, DrmKeyStorage> ret = new HashMap<>();
        if(rawKeySetIds != null) {
            for(String uri:rawKeySetIds.keySet()) {
                DrmKeyStorage keySetId = new DrmKeyStorage(rawKeySetIds.get(uri));
                ret.put(uri,keySetId);
            }
        }

        return ret;
    }

    /**
     * Retrieves a map of all the key ids stored in this store, mapped by the respective media Uris.
     *
     * @return a map of all the keys stored in this store, mapped by the respective media Uris,
     *              or {@code null}.
     */
    @Nullable
    protected abstract Map<String, byte[]> getAllInternal();

    /**
     * Deletes all Offline DRM key ids from the key store and returns the deleted Offline DRM key ids.
     *
     * @return the Offline DRM key ids that were deleted, mapped by the respective media Uris
     */
    @NonNull
    public final Map<String, DrmKeyStorage> deleteAll() {
        // This uses the same conversion as getAll(). The entries returned are the ones the
        // subclass reports as removed, and it returns an empty map when that report is null.
        Map<String, byte[]> offlineKeyBytes = deleteAllInternal();
        Map<String, DrmKeyStorage> ret = new HashMap<>();
        if(offlineKeyBytes != null) {
            for(String k:offlineKeyBytes.keySet()) {
                ret.put(k,new DrmKeyStorage(offlineKeyBytes.get(k)));
            }
        }
        return ret;
    }

    /**
     * Delete all key ids from store.
     * It is possible to return null.
     *
     * @return A map containing the uris for the downloads together with their key set ID that have been deleted.
     */
    @Nullable
    protected abstract Map<String, byte[]> deleteAllInternal();

    /**
     * Deletes the Offline DRM key id identified by the provided media uri and returns
     * <i>true</i> if it was deleted otherwise <i>false</i>.
     *
     * @param mediaUri the media uri
     * @return <i>true</i> if it was deleted, otherwise <i>false</i>
     */
    public final boolean delete(@NonNull final String mediaUri) {
        // The result is true only when an entry for this URI existed before the call.
        return deleteInternal(mediaUri);
    }

    /**
     * Deletes the Offline DRM key id identified by the provided media uri and returns
     * <i>true</i> if it was deleted otherwise <i>false</i>.
     *
     * @param mediaUri the media uri
     * @return <i>true</i> if it was deleted, otherwise <i>false</i>
     */
    protected abstract boolean deleteInternal(@NonNull final String mediaUri);

    /**
     * Retrieves the number of stored License Keys.
     *
     * @return the number of stored License Keys.
     */
    public abstract int getLicenseKeysCount();

}
