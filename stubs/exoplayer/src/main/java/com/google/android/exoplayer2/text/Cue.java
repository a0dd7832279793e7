// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text;

import android.text.Layout;

import androidx.annotation.Nullable;

/** One piece of subtitle text to show. */
public class Cue {

    /** An unset position, line or size value. */
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    /** An unset type or anchor value. */
    public static final int TYPE_UNSET = Integer.MIN_VALUE;

    @Nullable
    public final CharSequence text;
    @Nullable
    public final Layout.Alignment textAlignment;
    /** Line position as a fraction of the viewport height, or {@link #DIMEN_UNSET}. */
    public final float line;
    /** Horizontal position as a fraction of the viewport width, or {@link #DIMEN_UNSET}. */
    public final float position;
    /** Width as a fraction of the viewport width, or {@link #DIMEN_UNSET}. */
    public final float size;

    public Cue(CharSequence text) {
        this(text, null, DIMEN_UNSET, DIMEN_UNSET, DIMEN_UNSET);
    }

    public Cue(CharSequence text, @Nullable Layout.Alignment textAlignment, float line,
               float position, float size) {
        this.text = text;
        this.textAlignment = textAlignment;
        this.line = line;
        this.position = position;
        this.size = size;
    }
}
