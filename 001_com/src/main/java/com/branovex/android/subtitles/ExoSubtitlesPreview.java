/*
 * Shows sample caption text in ExoPlayer's SubtitleView so that a caption style can be previewed.
 * The text is stored first, and the view is created lazily in getView. A setText call before the
 * view exists only updates the stored text, which the new view then shows as a single cue.
 * onStyleChange copies each SubtitlesStyle field into a CaptionStyleCompat.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.Collections;

/**
 * Implementation of {@link SubtitlesPreview} that is based on ExoPlayer's {@link SubtitleView}.
 */
class ExoSubtitlesPreview implements SubtitlesPreview {
    private SubtitleView view;
    private String text;

    public ExoSubtitlesPreview() {
        setText("Captions will look like this");
    }

    @Override
    public void onStyleChange(SubtitlesStyle style) {
        CaptionStyleCompat exoStyle = new CaptionStyleCompat(
                style.foregroundColor,
                style.backgroundColor,
                style.windowColor,
                style.edgeType,
                style.edgeColor,
                style.typeface);

        // view is null until getView has run, so getView must be called before a style is applied.
        view.setStyle(exoStyle);
    }

    @Override
    @NonNull
    public View getView(@NonNull Context context) {
        if (view == null) {
            view = new SubtitleView(context);
            view.setCues(Collections.singletonList(new Cue(text)));
        }
        return view;
    }

    @Override
    public void setText(@NonNull String cationText) {
        text = cationText;
        if (view != null) {
            view.setCues(Collections.singletonList(new Cue(text)));
        }
    }
}
