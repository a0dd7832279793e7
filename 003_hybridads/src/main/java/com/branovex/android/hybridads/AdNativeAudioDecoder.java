/*
 * Decoder shell that fits ExoPlayer's SimpleDecoder buffer pools for the ad audio renderer.
 * SimpleDecoder owns both queues and fills them through the two factory methods: direct input
 * buffers and simple output buffers. Its decode step writes no samples and reports no error. The
 * renderer creates it with fixed pool sizes when the base class asks for a decoder.
 */
package com.branovex.android.hybridads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.decoder.SimpleOutputBuffer;
import com.google.android.exoplayer2.util.Util;

import java.nio.ByteBuffer;

public class AdNativeAudioDecoder extends SimpleDecoder<DecoderInputBuffer, SimpleOutputBuffer, AdNativeAudioDecoderException> {

    private String TAG ="AdNativeAudioDecoder";
    /**
     * Pool sizes are fixed for the decoder's life, and setInitialInputBufferSize sets the starting
     * capacity of every pooled input buffer.
     */
    protected AdNativeAudioDecoder(int numInputBuffers, int numOutputBuffers, int initialInputBufferSize) {
        super(new DecoderInputBuffer[numInputBuffers], new SimpleOutputBuffer[numOutputBuffers]);
        setInitialInputBufferSize(initialInputBufferSize);

    }


    @Override
    public void release() {
        super.release();
    }

    @NonNull
    @Override
    protected DecoderInputBuffer createInputBuffer() {
        // Direct replacement mode means a sample larger than the buffer gets a new direct
        // ByteBuffer rather than a heap one.
        return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @NonNull
    @Override
    protected SimpleOutputBuffer createOutputBuffer() {
        // Passing this decoder as owner means release() on the output buffer returns it to this
        // decoder's pool.
        return new SimpleOutputBuffer(this);
    }

    @NonNull
    @Override
    protected AdNativeAudioDecoderException createUnexpectedDecodeException(Throwable error) {
                // SimpleDecoder calls this to wrap an unexpected error thrown while decode runs.
                return new AdNativeAudioDecoderException("Unexpected decode error", error);
    }

    // Decoding happens in the remote player service; nothing is decoded locally.
    @Nullable
    @Override
    protected AdNativeAudioDecoderException decode(DecoderInputBuffer inputBuffer, SimpleOutputBuffer outputBuffer, boolean reset) {

        // The input is read only for its limit. Returning null tells SimpleDecoder the call
        // succeeded, so the output buffer is queued with no samples.
        final ByteBuffer data = Util.castNonNull(inputBuffer.data);
        final int bytesLeft = data.limit();

        return null;

    }

    public String getName() {
        return "AdNativeAudioDecoder";
    }
}
