/*
 * Persists offline key bytes in a SharedPreferences file, with one string entry per media URI
 * holding the Base64 form of the bytes. The constructors chain down to a supplied
 * SharedPreferences: a context alone opens the default file name in private mode. Each write uses
 * apply, so the in-memory preferences change at once and the disk write happens in the background.
 */
package com.branovex.android.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Persists the keys in shared preferences.
 */
public class SharedPreferencesKeyStore extends KeyStore {

    public static final String DEFAULT_PREF_NAME = "branovex.offline.keys";

    /**
     * The field is protected so that subclasses can reach the backing file directly.
     */
    protected final SharedPreferences store;

    public SharedPreferencesKeyStore(@NonNull Context context) {
        this(context, DEFAULT_PREF_NAME);
    }

    public SharedPreferencesKeyStore(@NonNull Context context, @NonNull String prefName) {
        this(context.getSharedPreferences(prefName, Context.MODE_PRIVATE));
    }

    public SharedPreferencesKeyStore(@NonNull SharedPreferences sharedPreferences) {
        store = sharedPreferences;
    }

    @Override
    protected void addInternal(@NonNull String mediaUri, @NonNull byte[] offlineKeyBytes) {
        store.edit().putString(mediaUri, encode(offlineKeyBytes)).apply();
    }

    @Nullable
    @Override
    protected byte[] getInternal(@NonNull String mediaUri) {
        String encoded = store.getString(mediaUri, null);
        if(encoded!=null) {
            return decode(encoded);
        }
        return null;
    }

    @Nullable
    @Override
    protected Map<String, byte[]> getAllInternal() {
        // The cast assumes every entry in the file is a string, as addInternal writes them.
        Map<String, String> rawStorage = (Map<String, String>) store.getAll();
        Map<String, byte[]> ret = new HashMap<>(rawStorage.size());
        for(String keyId : rawStorage.keySet()) {
            String encoded = rawStorage.get(keyId);
            // Null values are skipped so that Base64 decoding never receives null.
            if(encoded!=null) {
                ret.put(keyId,decode(encoded));
            }
        }

        return ret;
    }

    @Nullable
    @Override
    protected Map<String, byte[]> deleteAllInternal() {
        // The entries are read before the clear so they can be returned as the deleted set.
        Map<String, byte[]> allKeys = getAllInternal();

        // This wipes every entry in the preferences file, including any that were not written by
        // this class.
        store.edit().clear().apply();

        return allKeys;
    }

    @Override
    protected boolean deleteInternal(@NonNull String mediaUri) {
        // The contains check lets the method report false for a URI that was never stored.
        if (!store.contains(mediaUri)) {
            return false;
        }
        store.edit().remove(mediaUri).apply();
        return true;
    }

    @Override
    public int getLicenseKeysCount() {
        // The count covers every entry in the file, the same set that getAllInternal reads.
        return store.getAll().size();
    }

    private static String encode(@NonNull byte[] bytes) {
        // Encoding and decoding use the same NO_WRAP flag, so stored strings round-trip to
        // identical bytes.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String encodedName) {
        return Base64.decode(encodedName, Base64.NO_WRAP);
    }
}
