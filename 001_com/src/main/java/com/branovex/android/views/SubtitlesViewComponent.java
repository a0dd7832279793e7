package com.branovex.android.views;

import android.view.View;

import com.branovex.android.player.PlayerViewPlugin;

/**
 * Extension of {@link PlayerViewPlugin.PlayerViewComponent} that should display subtitles.
 * <p>
 * Clients can use {@link #setSubtitlesMargins(int, int, int, int)} to position the view.
 */
public abstract class SubtitlesViewComponent<V extends View> extends PlayerViewPlugin.SingleViewPlayerViewComponent<V> {

    /**
     * Sets the margins for the subtitles external view.
     *
     * @param left   left size in pixels,
     * @param top    top size in pixels,
     * @param right  right size in pixels,
     * @param bottom bottom size in pixels.
     */
    public abstract void setSubtitlesMargins(int left, int top, int right, int bottom);
}
