package com.branovex.android.subtitles;

import androidx.annotation.NonNull;

/**
 * Builds the {@link ExoSubtitlesPreview}, the default preview based on ExoPlayer's SubtitleView.
 * Every call returns a new preview.
 */
public class ExoSubtitlesPreviewBuilder implements SubtitlesPreviewBuilder {

    @NonNull
    @Override
    public SubtitlesPreview build() {
        return new ExoSubtitlesPreview();
    }
}
