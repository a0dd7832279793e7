// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

/** An {@link ExtractorInput} over an opened {@link DataSource}. */
public final class DefaultExtractorInput implements ExtractorInput {

    private final DataSource dataSource;
    private final long streamLength;

    private long position;
    /** Bytes read from the source ahead of {@link #position}: peeked, not yet consumed. */
    private byte[] peekBuffer = new byte[4096];
    private int peekBufferLength;
    private int peekBufferPosition;

    /**
     * @param dataSource an opened source.
     * @param position the position in the stream the source is at.
     * @param length the length of the stream, {@code C.LENGTH_UNSET} when unknown.
     */
    public DefaultExtractorInput(DataSource dataSource, long position, long length) {
        this.dataSource = dataSource;
        this.position = position;
        this.streamLength = length;
    }

    @Override
    public int read(byte[] target, int offset, int length)
            throws IOException, InterruptedException {
        int count = readFromPeekBuffer(target, offset, length);
        if (count == 0) {
            count = readFromSource(target, offset, length, true);
        }
        commit(count);
        return count;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int done = readFromPeekBuffer(target, offset, length);
        while (done < length) {
            int count = readFromSource(target, offset + done, length - done, done == 0
                    && allowEndOfInput);
            if (count == C.RESULT_END_OF_INPUT) {
                return false;
            }
            done += count;
        }
        commit(done);
        return true;
    }

    @Override
    public void readFully(byte[] target, int offset, int length)
            throws IOException, InterruptedException {
        readFully(target, offset, length, false);
    }

    @Override
    public int skip(int length) throws IOException, InterruptedException {
        int count = skipFromPeekBuffer(length);
        if (count == 0) {
            byte[] scratch = new byte[Math.min(length, 4096)];
            count = readFromSource(scratch, 0, scratch.length, true);
        }
        commit(count);
        return count;
    }

    @Override
    public boolean skipFully(int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int done = skipFromPeekBuffer(length);
        byte[] scratch = new byte[Math.min(Math.max(length - done, 1), 4096)];
        while (done < length) {
            int count = readFromSource(scratch, 0, Math.min(scratch.length, length - done),
                    done == 0 && allowEndOfInput);
            if (count == C.RESULT_END_OF_INPUT) {
                return false;
            }
            done += count;
        }
        commit(done);
        return true;
    }

    @Override
    public void skipFully(int length) throws IOException, InterruptedException {
        skipFully(length, false);
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int needed = peekBufferPosition + length;
        if (peekBuffer.length < needed) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(needed, peekBuffer.length * 2));
        }
        while (peekBufferLength < needed) {
            int count = readFromSource(peekBuffer, peekBufferLength, needed - peekBufferLength,
                    allowEndOfInput && peekBufferLength == peekBufferPosition);
            if (count == C.RESULT_END_OF_INPUT) {
                return false;
            }
            peekBufferLength += count;
        }
        System.arraycopy(peekBuffer, peekBufferPosition, target, offset, length);
        peekBufferPosition += length;
        return true;
    }

    @Override
    public void peekFully(byte[] target, int offset, int length)
            throws IOException, InterruptedException {
        peekFully(target, offset, length, false);
    }

    @Override
    public void resetPeekPosition() {
        peekBufferPosition = 0;
    }

    @Override
    public long getPeekPosition() {
        return position + peekBufferPosition;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return streamLength;
    }

    /** Takes up to {@code length} bytes from the front of the peek buffer. */
    private int readFromPeekBuffer(byte[] target, int offset, int length) {
        int count = Math.min(peekBufferLength, length);
        if (count > 0) {
            System.arraycopy(peekBuffer, 0, target, offset, count);
            dropFromPeekBuffer(count);
        }
        return count;
    }

    private int skipFromPeekBuffer(int length) {
        int count = Math.min(peekBufferLength, length);
        dropFromPeekBuffer(count);
        return count;
    }

    private void dropFromPeekBuffer(int count) {
        peekBufferLength -= count;
        // Unlike ExoPlayer, whose reads and skips reset the peek position to the read position,
        // this stub keeps the peek position at the same place in the stream: peeking 10 bytes and
        // then reading 4 leaves it 6 bytes ahead.
        peekBufferPosition = Math.max(0, peekBufferPosition - count);
        // The peek buffer is only ever enlarged, in peekFully, and never shrunk after a large peek
        // as ExoPlayer's is.
        System.arraycopy(peekBuffer, count, peekBuffer, 0, peekBufferLength);
    }

    private int readFromSource(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (length == 0) {
            return 0;
        }
        int count;
        try {
            count = dataSource.read(target, offset, length);
        } catch (InterruptedIOException e) {
            throw new InterruptedException();
        }
        if (count == C.RESULT_END_OF_INPUT) {
            if (allowEndOfInput) {
                return C.RESULT_END_OF_INPUT;
            }
            throw new EOFException();
        }
        return count;
    }

    private void commit(int count) {
        if (count != C.RESULT_END_OF_INPUT) {
            position += count;
        }
    }
}
