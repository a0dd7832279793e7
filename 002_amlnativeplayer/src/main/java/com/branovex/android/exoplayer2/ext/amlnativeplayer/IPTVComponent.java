/*
 * A per-controller component that forwards an event dispatcher and a transfer listener to an
 * IPTVPlayerPlugin held by weak reference; when the plugin is null or has been collected, both
 * calls do nothing. Its lifecycle callbacks are empty, and id() returns the runtime class.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPTVPlayerPlugin;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.lang.ref.WeakReference;

public class IPTVComponent implements PlayerControllerPlugin.Component {
    /**
     * Weak so this component does not keep the plugin alive; a null constructor argument is also
     * accepted and simply makes get() return null.
     */
    private final WeakReference<IPTVPlayerPlugin> iptvPlayerPluginWeakReference;

    public IPTVComponent(IPTVPlayerPlugin iptvPlayerPluginWeakReference) {
        this.iptvPlayerPluginWeakReference = new WeakReference<>(iptvPlayerPluginWeakReference);
    }

    public void setEventDispatcher(@Nullable IptvAnalyticsListener.EventDispatcher eventDispatcher) {
        IPTVPlayerPlugin onCreatePlugin = iptvPlayerPluginWeakReference.get();
        if (onCreatePlugin != null) {
            onCreatePlugin.setDispatcher(eventDispatcher);
        }
    }

    @Override
    public void setTransferListener(@Nullable TransferListener transferListener)
    {
        IPTVPlayerPlugin onCreatePlugin = iptvPlayerPluginWeakReference.get();
        if (onCreatePlugin != null) {
            onCreatePlugin.setTransferListener(transferListener);
        }

    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {

    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {

    }

    @NonNull
    @Override
    public Class id() {
        // Uses getClass() rather than a fixed class literal, so a subclass reports its own class
        // as its id.
        return this.getClass();
    }
}
