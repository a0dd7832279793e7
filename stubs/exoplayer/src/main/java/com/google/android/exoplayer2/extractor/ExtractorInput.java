// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

/**
 * The bytes an {@link Extractor} reads, with a peek window: peeked bytes are read again by the
 * next read or skip.
 */
public interface ExtractorInput {

    /** Reads up to {@code length} bytes; returns the count or {@code C.RESULT_END_OF_INPUT}. */
    int read(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /**
     * Reads exactly {@code length} bytes. Returns false when the input ended before the first
     * byte and {@code allowEndOfInput} is true; throws {@link java.io.EOFException} otherwise.
     */
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException;

    void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /** Skips up to {@code length} bytes; returns the count or {@code C.RESULT_END_OF_INPUT}. */
    int skip(int length) throws IOException, InterruptedException;

    boolean skipFully(int length, boolean allowEndOfInput) throws IOException, InterruptedException;

    void skipFully(int length) throws IOException, InterruptedException;

    /**
     * Peeks exactly {@code length} more bytes, like {@link #readFully(byte[], int, int, boolean)}.
     */
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException;

    void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /** Forgets the peeked position: the next peek starts at the read position again. */
    void resetPeekPosition();

    long getPeekPosition();

    long getPosition();

    /** The length of the input, {@code C.LENGTH_UNSET} when unknown. */
    long getLength();
}
