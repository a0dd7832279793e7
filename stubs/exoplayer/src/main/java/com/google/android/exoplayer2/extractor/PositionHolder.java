// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

/** Where an {@link Extractor} asks to continue reading after {@link Extractor#RESULT_SEEK}. */
public final class PositionHolder {

    public long position;
}
