package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Plugin for Clearkey-protected audio and video. Every create() call returns a new
 * {@link ClearkeyTrackRendererBuilder}.
 */
public class ClearkeyTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    @NonNull
    public TrackRendererBuilder create() {
        return new ClearkeyTrackRendererBuilder();
    }
}
