package com.branovex.android.adverts;

import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Base class for {@link AdLoader} implementations that operate on server-side
 * inserted ads. This class assumes that no modification is needed for the
 * source stream and lets subclasses implement functions in terms of the
 * content stream.
 */
public abstract class ServerAdLoader implements AdLoader {

    // A reference to the player controller
    @Nullable
    private PlayerController playerController;

    /**
     * Create a new ad loader operating on existing content streams.
     */
    protected ServerAdLoader() {
    }

    @Nullable
    @Override
    public ViewGroup getAdContainer() {
        return null;
    }

    /**
     * Overrides must call this, otherwise getPlayerController keeps returning the previous
     * controller.
     */
    @CallSuper
    @Override
    public void setPlayerController(@Nullable final PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    @CallSuper
    public void release() {
        // After release, getPlayerController returns null. Subclasses must call super so this
        // reset happens.
        this.playerController = null;
    }

    @Nullable
    protected PlayerController getPlayerController() {
        return playerController;
    }

    /**
     * Final and fixed to false, and createMediaSource throws. Together these keep subclasses from
     * building their own media source; they work on the content source instead.
     */
    @Override
    public final boolean requiresMediaSourceHook() {
        return false;
    }

    @Override
    public final void createMediaSource(@NonNull PlayerConfig playerConfig, @NonNull PlayerPlugin playerPlugin, @NonNull Listener listener) {
        throw new UnsupportedOperationException("Server-side ad loaders operate on existing content media sources.");
    }

    /**
     * Ads here are part of the content stream, so scheduling always throws. Subclasses may
     * override this.
     */
    @Override
    public void scheduleAd(@NonNull AdRequest adRequest) {
        // Server-side ad loaders don't allow scheduling
        // ad requests as the ads are part of the content stream
        throw new UnsupportedOperationException("Server-side ad loaders do not support scheduling ad requests.");
    }

    @Override
    public void onContentMediaSource(@NonNull PlayerConfig playerConfig, @NonNull MediaSource mediaSource) {
        // No extra action for media source as we don't alter it
    }
}
