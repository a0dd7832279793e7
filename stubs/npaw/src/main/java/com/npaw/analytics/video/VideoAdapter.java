// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.analytics.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;

/**
 * One video of a plugin: its options and its player and ad adapters, which it points back to
 * itself.
 */
public class VideoAdapter {

    @NonNull
    private final VideoOptions options;
    @Nullable
    private final PlayerAdapter<?> playerAdapter;
    @Nullable
    private final AdAdapter<?> adAdapter;
    @Nullable
    private final Runnable onDestroy;
    private boolean destroyed;

    /**
     * Built by the plugin's video builder; onDestroy tells the plugin when this video is destroyed.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public VideoAdapter(@NonNull VideoOptions options, @Nullable PlayerAdapter<?> playerAdapter,
                        @Nullable AdAdapter<?> adAdapter, @Nullable Runnable onDestroy) {
        this.options = options;
        this.playerAdapter = playerAdapter;
        this.adAdapter = adAdapter;
        this.onDestroy = onDestroy;
        if (playerAdapter != null) {
            playerAdapter.setVideoAdapter(this);
        }
        if (adAdapter != null) {
            adAdapter.setVideoAdapter(this);
        }
    }

    /**
     * The options this video was built with (the same object), or new empty ones if it was built
     * without.
     */
    @NonNull
    public VideoOptions getOptions() {
        return options;
    }

    @Nullable
    public AdAdapter<?> getAdAdapter() {
        return adAdapter;
    }

    /**
     * Unregisters the listeners of both adapters and tells the plugin, once. The adapters keep
     * their player and their events.
     */
    public void destroy() {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
        }
        if (playerAdapter != null) {
            playerAdapter.unregisterListeners();
        }
        if (adAdapter != null) {
            adAdapter.unregisterListeners();
        }
        if (onDestroy != null) {
            onDestroy.run();
        }
    }
}
