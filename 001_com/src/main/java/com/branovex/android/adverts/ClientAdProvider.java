package com.branovex.android.adverts;

import androidx.annotation.Nullable;

/**
 * Implement this interface to add support for client-side inserted ads.
 */
public interface ClientAdProvider extends AdProvider {
    /**
     * Return an AdLoader for the given request, or null if no ad playback is needed
     *
     * @param adRequest The request to interact with the configured AdLoader
     * @return AdLoader if the configuration is appropriate or null
     */
    @Nullable
    AdLoader createAdLoader(@Nullable final AdRequest adRequest);
}
