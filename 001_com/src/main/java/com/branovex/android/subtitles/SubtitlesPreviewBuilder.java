package com.branovex.android.subtitles;

import android.support.annotation.NonNull;

/**
 * Allows you to register a custom builder for creating subtitle preview implementations.
 * This is used by the {@link SubtitlesPreviewView}.
 */
public interface SubtitlesPreviewBuilder {

    /**
     * Called to create a new instance of the subtitle preview implementation.
     *
     * @return The subtitle preview.
     */
    @NonNull
    SubtitlesPreview build();

}
