package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Lets the application update the configuration of a source before the player uses it again, e.g.
 * with fresh DRM tokens. Install it with
 * {@link PlayerController#setConfigurationProvider(ConfigurationProvider)}.
 */
public interface ConfigurationProvider {

    /**
     * Asked before a DRM license is requested again (license renewal, DRM fallback).
     *
     * @param drmConfiguration the DRM configuration in use
     * @return the DRM configuration to use from now on, or {@code null} to keep the current one
     */
    @Nullable
    DrmConfiguration getDrmConfiguration(@NonNull DrmConfiguration drmConfiguration);

    /**
     * Asked before a playback is opened again from a saved state, e.g. when the HDMI output is
     * connected again.
     *
     * @param playerConfig the config the playback would be opened with
     * @return the config to open instead, or {@code null} to keep the given one
     */
    @Nullable
    PlayerConfig getPlayerConfig(@NonNull PlayerConfig playerConfig);
}
