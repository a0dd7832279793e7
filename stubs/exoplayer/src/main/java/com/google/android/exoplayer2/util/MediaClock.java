// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.PlaybackParameters;

/** A clock giving the media position, usually kept by an audio renderer. */
public interface MediaClock {

    long getPositionUs();

    /** Tries to apply the parameters; returns those that are in use afterwards. */
    PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();
}
