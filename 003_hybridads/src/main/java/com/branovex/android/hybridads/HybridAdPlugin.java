package com.branovex.android.hybridads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

import java.lang.ref.WeakReference;

/**
 * Registers the hybrid ads: the renderer plugin, the player plugin of content type 5 and the
 * controller plugin that gives each controller its {@link HybridAdComponent}.
 */
public class HybridAdPlugin extends Plugin {

    private HybridAdTrackRendererPlugin trackRendererPlugin;
    private HybridAdPlayerPlugin playerPlugin;

    @Override
    protected void register() {
        trackRendererPlugin = new HybridAdTrackRendererPlugin();
        playerPlugin = new HybridAdPlayerPlugin(trackRendererPlugin);
        PlayerSDK.register(trackRendererPlugin);
        PlayerSDK.register(playerPlugin);
        PlayerSDK.register(new ControllerPlugin(playerPlugin, trackRendererPlugin));
    }

    @NonNull
    @Override
    public String getId() {
        return "hybrid-ads";
    }

    /**
     * Holds the plugins weakly; the fields of the enclosing plugin keep them reachable.
     */
    private static final class ControllerPlugin implements PlayerControllerPlugin {
        private final WeakReference<HybridAdPlayerPlugin> playerPlugin;
        private final WeakReference<HybridAdTrackRendererPlugin> trackRendererPlugin;

        ControllerPlugin(HybridAdPlayerPlugin playerPlugin, HybridAdTrackRendererPlugin trackRendererPlugin) {
            this.playerPlugin = new WeakReference<>(playerPlugin);
            this.trackRendererPlugin = new WeakReference<>(trackRendererPlugin);
        }

        @Nullable
        @Override
        public Component create(PlayerController playerController) {
            return new HybridAdComponent(playerPlugin.get(), trackRendererPlugin.get());
        }
    }
}
