package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Implemented by DRM callbacks that must follow updates of the DRM configuration, e.g. new tokens
 * handed in by a {@link ConfigurationProvider} for a license renewal.
 */
interface DrmConfigurationListener {

    /**
     * @param drmConfiguration the configuration used for license requests from now on
     */
    void onDrmConfigurationChanged(@NonNull DrmConfiguration drmConfiguration);
}
