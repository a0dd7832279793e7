/*
 * Gives MultiControllerPlaylist a second name without changing its behavior: each constructor
 * forwards its arguments unchanged to the matching parent constructor.
 */
package com.branovex.android.player.playlist;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerView;

/**
 * A {@link MultiControllerPlaylist} under another name.
 */
public class PlaylistController extends MultiControllerPlaylist {

    /**
     * The view's Context creates the controllers, and each controller that becomes current is set
     * on this view.
     */
    public PlaylistController(@NonNull PlayerView playerView, @Nullable PlaylistListener listener) {
        super(playerView, listener);
    }

    /**
     * Without a view, controllers still play, but none is attached to a PlayerView.
     */
    public PlaylistController(@NonNull Context context, @Nullable PlaylistListener listener) {
        super(context, listener);
    }
}
