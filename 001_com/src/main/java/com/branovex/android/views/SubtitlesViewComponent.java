package com.branovex.android.views;

import android.view.View;

import com.branovex.android.player.PlayerViewPlugin;

/**
 * Extension of {@link PlayerViewPlugin.PlayerViewComponent} that should display subtitles.
 * <p>
 * Clients can use {@link #setSubtitlesMargins(int, int, int, int)} to position the view.
 */
public interface SubtitlesViewComponent extends PlayerViewPlugin.PlayerViewComponent {

    /**
     * The overlay view of the subtitles component.
     *
     * @return a View to render the captions.
     */
    View getView();

    /**
     * Sets the margins for the subtitles external view.
     *
     * @param left   left size in pixels,
     * @param top    top size in pixels,
     * @param right  right size in pixels,
     * @param bottom bottom size in pixels.
     */
    void setSubtitlesMargins(int left, int top, int right, int bottom);
}
