package com.branovex.android.subtitles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Allows you to register custom implementations for previewing subtitles
 * from settings menus.
 */
public interface SubtitlesPreview extends SubtitlesStyleObserver {

    /**
     * Called once the initialization process is done and the preview should display the
     * effect of the given subtitle style.
     * The method should return the UI representing the subtitle preview.
     *
     * @param context The context with which this preview is associated.
     *                This can be used to initialize the view.
     */
    @NonNull
    View getView(@NonNull Context context);

    /**
     * Called if the text of the preview should change. The text can be used for UI testing
     * purposes and is chosen by the preview view owner.
     *
     * @param text The new text which should be displayed by the preview.
     */
    void setText(@NonNull String text);
}
