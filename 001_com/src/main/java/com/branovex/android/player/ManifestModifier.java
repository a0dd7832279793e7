package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Lets the application change a loaded manifest before the player reads it.
 *
 * @param <T> the manifest type
 */
public interface ManifestModifier<T> {

    /**
     * @param manifest the loaded manifest
     * @return the manifest to use; may be the given instance
     */
    @NonNull
    T onManifest(@NonNull T manifest);
}
