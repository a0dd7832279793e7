/*
 * Hosts a caption preview that fills this FrameLayout, built by PlayerSDK.SUBTITLE_PREVIEW_BUILDER
 * and seeded with sample text. If no builder is set when the view is constructed, the layout stays
 * empty, and setSubtitlesStyle and setText do nothing for the life of this view.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;

public class SubtitlesPreviewView extends FrameLayout {
    private final SubtitlesPreview subtitlesPreview;

    public SubtitlesPreviewView(Context context) {
        this(context, null, 0);
    }

    public SubtitlesPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitlesPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        // The builder is read only here, so setting it later has no effect on views already
        // created.
        if (PlayerSDK.SUBTITLE_PREVIEW_BUILDER != null) {
            subtitlesPreview = PlayerSDK.SUBTITLE_PREVIEW_BUILDER.build();
            // Index 0 places the preview beneath any children added later; it is centred and fills
            // the layout.
            addView(subtitlesPreview.getView(context), 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            subtitlesPreview.setText("Captions will look like this");
        } else {
            subtitlesPreview = null;
        }
    }

    public void setSubtitlesStyle(@NonNull SubtitlesStyle subtitleStyle) {
        if (subtitlesPreview != null) {
            subtitlesPreview.onStyleChange(subtitleStyle);
        }
    }

    public void setText(@NonNull String text) {
        if (subtitlesPreview != null) {
            subtitlesPreview.setText(text);
        }
    }
}
