package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.Timeline;

/**
 * Decides where playback starts once the timeline of a source is known. When a provider is set
 * with {@link PlayerController#setInitialPositionProvider(InitialPositionProvider)}, it takes
 * precedence over the position of the {@link PlayerConfig}.
 */
public interface InitialPositionProvider {

    /**
     * @param timeline the timeline of the source
     * @return the start position in microseconds, or C.TIME_UNSET for the default position
     */
    long getInitialPositionUs(@NonNull Timeline timeline);

    /**
     * @return {@code true} if the start position shall be moved to the start of the segment that
     * contains it
     */
    boolean snapToSegmentStart();
}
