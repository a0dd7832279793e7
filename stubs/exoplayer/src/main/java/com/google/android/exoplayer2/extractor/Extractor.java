// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.IOException;

/** Reads a container format from an {@link ExtractorInput} and reports tracks and samples. */
public interface Extractor {

    /** Reading may continue. */
    int RESULT_CONTINUE = 0;
    /** Reading continues at the position put in the {@link PositionHolder}. */
    int RESULT_SEEK = 1;
    /** The input has ended. */
    int RESULT_END_OF_INPUT = C.RESULT_END_OF_INPUT;

    /** Whether the input looks like this extractor's format. */
    boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

    void init(ExtractorOutput output);

    /** Reads some of the input; returns one of the {@code RESULT_*} values. */
    int read(ExtractorInput input, @Nullable PositionHolder seekPosition)
            throws IOException, InterruptedException;

    /** Tells the extractor that reading restarts at byte {@code position} (time {@code timeUs}). */
    void seek(long position, long timeUs);

    void release();
}
