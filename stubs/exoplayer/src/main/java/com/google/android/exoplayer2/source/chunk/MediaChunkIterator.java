// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.chunk;

import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.NoSuchElementException;

/** Walks over the chunks that follow a position; starts before the first one. */
public interface MediaChunkIterator {

    MediaChunkIterator EMPTY = new MediaChunkIterator() {
        @Override
        public boolean isEnded() {
            return true;
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public DataSpec getDataSpec() {
            throw new NoSuchElementException();
        }

        @Override
        public long getChunkStartTimeUs() {
            throw new NoSuchElementException();
        }

        @Override
        public long getChunkEndTimeUs() {
            throw new NoSuchElementException();
        }
    };

    boolean isEnded();

    /** Moves to the next chunk; returns false when there is none. */
    boolean next();

    DataSpec getDataSpec();

    long getChunkStartTimeUs();

    long getChunkEndTimeUs();
}
