package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

/**
 * Decides per format whether a track is offered for selection. Filters are applied in order; the
 * first one that marks the format as filtered ends the check.
 */
public interface TrackFilter {

    /**
     * Checks the given format and marks it as filtered, with a reason, if it must not be played.
     * A format that passes is left untouched.
     *
     * @param track the format to check
     */
    void filterTrack(@NonNull FilterFormat track);
}
