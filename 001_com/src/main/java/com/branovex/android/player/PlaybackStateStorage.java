/*
 * Stores and restores PlayerConfig playback state: loads a config per user id, saves, deletes or
 * clears entries, and any call may throw.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

public interface PlaybackStateStorage {
    @NonNull
    PlayerConfig load(@NonNull String userId) throws Exception;

    void save(@NonNull PlayerConfig config) throws Exception;

    void delete(@NonNull PlayerConfig config) throws Exception;

    void clear() throws Exception;
}
