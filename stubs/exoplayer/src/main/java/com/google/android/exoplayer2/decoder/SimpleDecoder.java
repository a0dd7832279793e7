// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.decoder;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.util.ArrayDeque;

/**
 * A decoder with fixed pools of input and output buffers that decodes each queued input buffer
 * at once, on the calling thread, through {@link #decode}.
 */
public abstract class SimpleDecoder<I extends DecoderInputBuffer, O extends OutputBuffer,
        E extends Exception> {

    private final ArrayDeque<I> availableInputBuffers = new ArrayDeque<>();
    private final ArrayDeque<O> availableOutputBuffers = new ArrayDeque<>();
    private final ArrayDeque<O> queuedOutputBuffers = new ArrayDeque<>();
    private final I[] inputBuffers;

    @Nullable
    private I dequeuedInputBuffer;
    @Nullable
    private E exception;
    private boolean flushed;
    private boolean released;
    private int skippedOutputBufferCount;

    protected SimpleDecoder(I[] inputBuffers, O[] outputBuffers) {
        this.inputBuffers = inputBuffers;
        for (int i = 0; i < inputBuffers.length; i++) {
            inputBuffers[i] = createInputBuffer();
            availableInputBuffers.add(inputBuffers[i]);
        }
        for (int i = 0; i < outputBuffers.length; i++) {
            outputBuffers[i] = createOutputBuffer();
            availableOutputBuffers.add(outputBuffers[i]);
        }
    }

    /** Gives every input buffer room for {@code initialInputBufferSize} bytes. */
    protected final void setInitialInputBufferSize(int initialInputBufferSize) {
        for (I inputBuffer : inputBuffers) {
            inputBuffer.ensureSpaceForWrite(initialInputBufferSize);
        }
    }

    @Nullable
    public final synchronized I dequeueInputBuffer() throws E {
        maybeThrowException();
        if (dequeuedInputBuffer != null || availableInputBuffers.isEmpty()) {
            return null;
        }
        dequeuedInputBuffer = availableInputBuffers.poll();
        return dequeuedInputBuffer;
    }

    /** Decodes {@code inputBuffer} at once into a free output buffer. */
    public final synchronized void queueInputBuffer(I inputBuffer) throws E {
        maybeThrowException();
        if (inputBuffer != dequeuedInputBuffer) {
            throw new IllegalArgumentException("Not the dequeued input buffer");
        }
        dequeuedInputBuffer = null;
        O outputBuffer = availableOutputBuffers.poll();
        if (outputBuffer == null) {
            // No room for output: the input is dropped as a skipped buffer.
            skippedOutputBufferCount++;
        } else if (inputBuffer.isEndOfStream()) {
            outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
            queuedOutputBuffers.add(outputBuffer);
        } else {
            boolean resetDecoder = flushed;
            flushed = false;
            E error;
            try {
                error = decode(inputBuffer, outputBuffer, resetDecoder);
            } catch (RuntimeException | OutOfMemoryError e) {
                error = createUnexpectedDecodeException(e);
            }
            if (error != null) {
                exception = error;
                releaseOutputBufferInternal(outputBuffer);
            } else {
                outputBuffer.skippedOutputBufferCount = skippedOutputBufferCount;
                skippedOutputBufferCount = 0;
                queuedOutputBuffers.add(outputBuffer);
            }
        }
        releaseInputBufferInternal(inputBuffer);
    }

    @Nullable
    public final synchronized O dequeueOutputBuffer() throws E {
        maybeThrowException();
        return queuedOutputBuffers.poll();
    }

    /** Takes back an output buffer the caller is done with. */
    protected synchronized void releaseOutputBuffer(O outputBuffer) {
        releaseOutputBufferInternal(outputBuffer);
    }

    public final synchronized void flush() {
        flushed = true;
        skippedOutputBufferCount = 0;
        if (dequeuedInputBuffer != null) {
            releaseInputBufferInternal(dequeuedInputBuffer);
            dequeuedInputBuffer = null;
        }
        while (!queuedOutputBuffers.isEmpty()) {
            releaseOutputBufferInternal(queuedOutputBuffers.poll());
        }
        exception = null;
    }

    public synchronized void release() {
        released = true;
        availableInputBuffers.clear();
        availableOutputBuffers.clear();
        queuedOutputBuffers.clear();
        dequeuedInputBuffer = null;
    }

    private void maybeThrowException() throws E {
        if (exception != null) {
            throw exception;
        }
        if (released) {
            throw new IllegalStateException("Decoder released");
        }
    }

    private void releaseInputBufferInternal(I inputBuffer) {
        inputBuffer.clear();
        if (!released) {
            availableInputBuffers.add(inputBuffer);
        }
    }

    private void releaseOutputBufferInternal(O outputBuffer) {
        outputBuffer.clear();
        if (!released) {
            availableOutputBuffers.add(outputBuffer);
        }
    }

    protected abstract I createInputBuffer();

    protected abstract O createOutputBuffer();

    protected abstract E createUnexpectedDecodeException(Throwable error);

    /**
     * Decodes {@code inputBuffer} into {@code outputBuffer}.
     *
     * @param reset whether the decoder was flushed since the last call.
     * @return an exception when decoding failed, otherwise null.
     */
    @Nullable
    protected abstract E decode(I inputBuffer, O outputBuffer, boolean reset);
}
