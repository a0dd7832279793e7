// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;

/** What an extractor tells about seeking in its stream. */
public interface SeekMap {

    /** A stream that cannot be seeked in. */
    final class Unseekable implements SeekMap {

        private final long durationUs;

        public Unseekable(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }
    }

    /** An unseekable map of unknown duration. */
    SeekMap UNSEEKABLE_UNKNOWN_DURATION = new Unseekable(C.TIME_UNSET);

    boolean isSeekable();

    /** Duration in microseconds, {@code C.TIME_UNSET} when unknown. */
    long getDurationUs();
}
