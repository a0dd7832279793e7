// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

/** Fork: tells media sources where playback of a window should start by default. */
public interface DefaultPositionProvider {

    /** The default start position in microseconds within the first window of the timeline. */
    long getDefaultPosition(Timeline timeline);

    /** Whether the default position is moved back to the start of the segment holding it. */
    default boolean snapToSegmentStart() {
        return false;
    }
}
