// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.io.IOException;

/** The samples of one selected track, read by a renderer. */
public interface SampleStream {

    boolean isReady();

    void maybeThrowError() throws IOException;

    /** Returns one of C.RESULT_NOTHING_READ, C.RESULT_FORMAT_READ or C.RESULT_BUFFER_READ. */
    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired);

    int skipData(long positionUs);

    /** Fork: stops any load running for this stream (used when a selection is switched). */
    default void cancelLoading() {
    }
}
