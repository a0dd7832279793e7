/*
 * Controller component that passes analytics and transfer listeners to an IPTVPlayerPlugin. The
 * lifecycle callbacks do nothing. The two setters look up the plugin through a weak reference and
 * forward the value, or drop it silently once the plugin is gone.
 */
package com.branovex.android.player;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.lang.ref.WeakReference;

public class IPTVComponent implements PlayerControllerPlugin.Component {

    @NonNull
    @Override
    public Class id() {
        // The runtime class is the id, so a subclass gets an id of its own.
        return getClass();
    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {

    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {

    }

    @Override
    public void onOpenState(@NonNull PlayerController controller, @NonNull PlayerConfig playerConfig) {

    }

    /**
     * Weak, so the component does not keep the plugin alive.
     */
    private final WeakReference<IPTVPlayerPlugin> iptvPlayerPluginWeakReference;

    public IPTVComponent(@NonNull IPTVPlayerPlugin iptvPlayerPlugin) {
        this.iptvPlayerPluginWeakReference = new WeakReference<>(iptvPlayerPlugin);
    }

    public void setEventDispatcher(@Nullable final IptvAnalyticsListener.EventDispatcher dispatcher) {

        final IPTVPlayerPlugin plugin = iptvPlayerPluginWeakReference.get();
        if (plugin != null) {
            plugin.setDispatcher(dispatcher);
        }

    }

    public void setTransferListener(@Nullable final TransferListener transferListener) {

        final IPTVPlayerPlugin plugin = iptvPlayerPluginWeakReference.get();
        if (plugin != null) {
            plugin.setTransferListener(transferListener);
        }

    }
}
