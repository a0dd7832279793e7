package com.branovex.android.player.playlist;

import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerConfig;

import java.util.Collection;

/**
 * Tells a {@link ControllerPool} which configs are loaded into controllers right now, so that it
 * can pick a controller whose config is no longer needed for re-use.
 */
interface LoadedConfigsProvider {

    /**
     * @return the configs that are loaded at the moment; empty if none
     */
    @NonNull
    Collection<PlayerConfig> getLoadedConfigs();
}
