/*
 * Holds a chapter marker at a playback position, with an optional title and image, a settable end
 * position and a highlight flag; isShown tests a position against the chapter's inclusive range.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.Nullable;

public class Chapter {
    public final long positionMs;
    private long endPositionMs;
    @Nullable
    public final String title;
    @Nullable
    public final Uri imageUrl;

    private boolean highlighted;

    public Chapter(long positionMs) {
        this(positionMs, null);
    }

    public Chapter(long positionMs, String title) {
        this(positionMs, title, null);
    }

    public Chapter(long positionMs, String title, Uri imageUrl) {
        // With no end given, the end is stored as -1, so isShown returns false until
        // setEndPositionMs supplies a non-negative end.
        this(positionMs,-1, title, imageUrl);
    }

    public Chapter(long positionMs, long endPositionMs, String title, Uri imageUrl) {
        this.positionMs = positionMs;
        this.endPositionMs = endPositionMs;
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    public void setEndPositionMs(long endPositionMs) {
        this.endPositionMs = endPositionMs;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isShown(long position) {
        // A negative end counts as unset. Both bounds are inclusive: with start 1000 and end 5000,
        // positions 1000 and 5000 are shown, but 5001 is not.
        if (endPositionMs < 0) {
            return false;
        }
        return position >= positionMs && position <= endPositionMs;
    }
}
