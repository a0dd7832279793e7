package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Plugin for Playready-protected audio and video. Every create() call returns a new
 * {@link PlayreadyTrackRendererBuilder}.
 */
public class PlayreadyTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    @NonNull
    public TrackRendererBuilder create() {
        return new PlayreadyTrackRendererBuilder();
    }
}
