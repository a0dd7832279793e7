package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Plugin for Wiseplay-protected audio and video. Every create() call returns a new
 * {@link WiseplayTrackRendererBuilder}.
 */
public class WiseplayTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    @NonNull
    public TrackRendererBuilder create() {
        return new WiseplayTrackRendererBuilder();
    }
}
