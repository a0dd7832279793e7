/*
 * Connects the player controller's plugin lifecycle to a track-renderer plugin and a player
 * plugin. Both are held only through weak references, so this component never keeps them alive.
 * The controller's event dispatcher goes to whichever plugins are still reachable, and license
 * removal goes to the player plugin. The destroy, open-state and open-bundle callbacks do nothing
 * here.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.AmLogicPlayerPlugin;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;

import java.lang.ref.WeakReference;

public class AmlComponent implements PlayerControllerPlugin.Component {
    private final WeakReference<AmlTrackRendererPlugin> amlTrackRendererPlugin;
    /**
     * get() on either reference returns null once its plugin has been garbage collected, so each
     * use must read it into a local and check that local.
     */
    private final WeakReference<AmLogicPlayerPlugin> amLogicPlayerPlugin;

    public AmlComponent(AmlTrackRendererPlugin amlTrackRendererPlugin, AmLogicPlayerPlugin amLogicPlayerPlugin) {
        this.amlTrackRendererPlugin = new WeakReference<>(amlTrackRendererPlugin);
        this.amLogicPlayerPlugin = new WeakReference<>(amLogicPlayerPlugin);
    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {

    }

    @Override
    public void setEventDispatcher(@Nullable IptvAnalyticsListener.EventDispatcher eventDispatcher) {
        AmlTrackRendererPlugin rendererPlugin = amlTrackRendererPlugin.get();
        AmLogicPlayerPlugin playerPlugin = amLogicPlayerPlugin.get();

        // Each plugin is checked on its own, so a collected renderer plugin does not stop the
        // dispatcher reaching the player plugin. A null dispatcher is passed on unchanged.
        if (rendererPlugin != null)
            rendererPlugin.setDispatcher(eventDispatcher);
        if (playerPlugin != null)
            playerPlugin.setDispatcher(eventDispatcher);
    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {

    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

    }

    public void removeWVCASLicense(String lic) {
        AmLogicPlayerPlugin playerPlugin = amLogicPlayerPlugin.get();
        playerPlugin.removeWVCASLicense(lic);
    }

    @NonNull
    @Override
    public Class id() {
        // Returns the runtime class, so a subclass reports its own class as its id rather than
        // AmlComponent.
        return getClass();
    }
}
