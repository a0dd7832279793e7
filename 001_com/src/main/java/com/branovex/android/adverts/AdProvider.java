package com.branovex.android.adverts;

import androidx.annotation.NonNull;

/**
 * Plugins that implement this interface can be used to perform ad playback
 */
public interface AdProvider {
    /**
     * Get the unique name of the provider. This needs to be unique with respect to all providers
     *
     * @return The unique name of the adloader
     */
    @NonNull
    String getName();
}
