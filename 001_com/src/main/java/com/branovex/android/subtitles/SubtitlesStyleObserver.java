package com.branovex.android.subtitles;

import androidx.annotation.Nullable;


/**
 * Generic interface for observing subtitle style changes.
 */
public interface SubtitlesStyleObserver {
    /**
     * Null may be passed; the ExoPlayer observer then restores the default caption style.
     */
    void onStyleChange(@Nullable SubtitlesStyle style);
}
