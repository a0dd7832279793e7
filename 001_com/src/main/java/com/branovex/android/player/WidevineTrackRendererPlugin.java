package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Plugin for Widevine-protected audio and video. Every create() call returns a new
 * {@link WidevineTrackRendererBuilder}.
 */
public class WidevineTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    @NonNull
    public TrackRendererBuilder create() {
        return new WidevineTrackRendererBuilder();
    }
}
