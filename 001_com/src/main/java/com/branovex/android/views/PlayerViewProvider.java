package com.branovex.android.views;

import android.support.annotation.NonNull;

import com.branovex.android.player.IPlayerView;

/**
 * Supplies the view that renders video for a player. It must never return null.
 */
public interface PlayerViewProvider {


    /**
     * Returns the view that renders the video for this player.
     *
     * @return the instance of the video view used by this player.
     */
    @NonNull
    IPlayerView getPlayerView();
}
