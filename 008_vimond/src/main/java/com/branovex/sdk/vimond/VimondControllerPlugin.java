/*
 * Plugin factory that gives each PlayerController its own VimondComponent, which registers itself
 * as that controller's player listener.
 */
package com.branovex.sdk.vimond;

import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

/**
 * Internal Vimond controller plugin
 */
class VimondControllerPlugin implements PlayerControllerPlugin {
    @Nullable
    @Override
    public Component create(PlayerController controller) {
        return new VimondComponent(controller);
    }
}
