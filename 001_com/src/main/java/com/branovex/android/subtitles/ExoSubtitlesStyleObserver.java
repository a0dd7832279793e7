/*
 * Applies subtitle style changes to the SubtitleView given at construction, converting each
 * SubtitlesStyle into ExoPlayer's CaptionStyleCompat.
 */
package com.branovex.android.subtitles;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * Glue class to bridge android-subtitles calls to ExoPlayer's {@link SubtitleView}
 */
public class ExoSubtitlesStyleObserver implements SubtitlesStyleObserver {
    private final SubtitleView view;

    public ExoSubtitlesStyleObserver(@NonNull SubtitleView view) {
        this.view = view;
    }

    @Override
    public void onStyleChange(@Nullable SubtitlesStyle style) {
        // A null style resets the view to ExoPlayer's default caption style instead of keeping the
        // previous one.
        view.setStyle(style != null ? new CaptionStyleCompat(
                        style.foregroundColor,
                        style.backgroundColor,
                        style.windowColor,
                        style.edgeType,
                        style.edgeColor,
                        style.typeface)
                : CaptionStyleCompat.DEFAULT);
    }
}
