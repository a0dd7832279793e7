// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

/** Something that loads media in sequence and can be told to continue. */
public interface SequenceableLoader {

    interface Callback<T extends SequenceableLoader> {
        void onContinueLoadingRequested(T source);
    }

    long getBufferedPositionUs();

    long getNextLoadPositionUs();

    boolean continueLoading(long positionUs);

    default boolean isLoading() {
        return false;
    }

    void reevaluateBuffer(long positionUs);
}
