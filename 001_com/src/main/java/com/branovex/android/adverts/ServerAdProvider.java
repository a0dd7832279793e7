package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;

/**
 * Implement this interface to add support for server-side inserted ads.
 * For client-side inserted ads, implement {@link ClientAdProvider} instead.
 */
public interface ServerAdProvider extends AdProvider {
    /**
     * Process a configuration and return an AdLoader if the configuration is appropriate.
     * If the configuration does not require ad playback, just return null.
     *
     * @param configuration The configuration to match by
     * @return AdLoader if the configuration is appropriate or null
     */
    @Nullable
    AdLoader createAdLoader(@NonNull final PlayerConfig configuration);
}
