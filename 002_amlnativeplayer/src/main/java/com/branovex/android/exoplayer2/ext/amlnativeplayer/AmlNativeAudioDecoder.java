/*
 * Configures ExoPlayer's SimpleDecoder buffer pools for audio: direct input buffers, simple output
 * buffers owned by this decoder, and a starting input size taken from the constructor.
 * SimpleDecoder calls decode once per queued input buffer. decode only reads the input size and
 * returns null, which SimpleDecoder treats as success.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.decoder.SimpleOutputBuffer;
import com.google.android.exoplayer2.util.Util;

import java.nio.ByteBuffer;

final class AmlNativeAudioDecoder
        extends SimpleDecoder<DecoderInputBuffer, SimpleOutputBuffer, AmlNativeAudioDecoderException> {

    private AmlNativeDecoder amlNativeDecoder;
    private Format inputFormat;

    private String TAG = "AmlNativeAudioDecoder";

    protected AmlNativeAudioDecoder(
            Format inputFormat, int numInputBuffers, int numOutputBuffers, int initialInputBufferSize)
            throws AmlNativeAudioDecoderException {
        // SimpleDecoder fills these arrays through createInputBuffer and createOutputBuffer, so
        // their lengths fix how many buffers of each kind circulate.
        super(new DecoderInputBuffer[numInputBuffers], new SimpleOutputBuffer[numOutputBuffers]);
        setInitialInputBufferSize(initialInputBufferSize);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected DecoderInputBuffer createInputBuffer() {
        // In direct replacement mode, an input sample too large for the buffer causes a new direct
        // ByteBuffer to be allocated.
        return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @Override
    protected SimpleOutputBuffer createOutputBuffer() {
        // Passing this decoder lets the output buffer return itself to the pool through
        // releaseOutputBuffer once the consumer is done with it.
        return new SimpleOutputBuffer(this);
    }

    @Override
    protected AmlNativeAudioDecoderException createUnexpectedDecodeException(Throwable error) {
        return new AmlNativeAudioDecoderException("Unexpected decode error", error);
    }

    @Nullable
    @Override
    protected AmlNativeAudioDecoderException decode(DecoderInputBuffer inputBuffer,
                                                    SimpleOutputBuffer outputBuffer,
                                                    boolean signalResected) {
        ByteBuffer inputDataBuffer = Util.castNonNull(inputBuffer.data);

        // The renderer flips the input buffer before queueing it, so limit() is the sample size in
        // bytes.
        int inputSize = inputDataBuffer.limit();

        // A null result tells SimpleDecoder that decoding succeeded; a non-null exception would be
        // reported as the decode error.
        return null;
    }

    public String getName() {
        return "AmlNativeAudioDecoder";
    }
}
