package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoDecoderInputBuffer;
import com.google.android.exoplayer2.video.VideoDecoderOutputBuffer;

import java.nio.ByteBuffer;

/**
 * Video decoder stub for the AML native player; decoding itself produces no output here.
 */
final class AmlNativeVideoDecoder extends
        SimpleDecoder<VideoDecoderInputBuffer,
                VideoDecoderOutputBuffer,
                AmlNativeVideoDecoderException> {

    /**
     * Logging tag; it holds the same value that getName() returns.
     */
    private String TAG = AmlNativeVideoDecoder.class.getSimpleName();

    private AmlNativeDecoder amlNativeDecoder;
    private Format inputFormat;

    /**
     * Creates an AML native video decoder.
     *
     * @param inputFormat The format of the input.
     * @param numInputBuffers  The number of input buffers.
     * @param numOutputBuffers The number of output buffers.
     * @param initialInputBufferSize The initial size of each input buffer, in bytes.
     * @throws AmlNativeVideoDecoderException Thrown if an exception occurs when initializing the decoder.
     */
    protected AmlNativeVideoDecoder(Format inputFormat,
            int numInputBuffers, int numOutputBuffers,
            int initialInputBufferSize) throws AmlNativeVideoDecoderException {
        // The array lengths set how many buffers the base class creates through createInputBuffer
        // and createOutputBuffer.
        super(new VideoDecoderInputBuffer[numInputBuffers],
                new VideoDecoderOutputBuffer[numOutputBuffers]);
        this.inputFormat = inputFormat;
        // This must follow super(), because the base class resizes input buffers it has already
        // created. Each one starts at initialInputBufferSize bytes.
        setInitialInputBufferSize(initialInputBufferSize);
    }
    

    public void setSurface(Surface mSurface) {
        Log.d(TAG, "setSurface");
    }


    @Override
    public void release()
    {
        super.release();
    }

    @Override
    protected VideoDecoderInputBuffer createInputBuffer() {
        return new VideoDecoderInputBuffer();
    }

    @Override
    protected VideoDecoderOutputBuffer createOutputBuffer() {
        // The owner callback returns the buffer to this decoder's pool when the consumer releases
        // it. Without it, output buffers would never come back for reuse.
        return new VideoDecoderOutputBuffer(new VideoDecoderOutputBuffer.Owner() {
            @Override
            public void releaseOutputBuffer(VideoDecoderOutputBuffer outputBuffer) {
                AmlNativeVideoDecoder.this.releaseOutputBuffer(outputBuffer);
            }
        });
    }

    @Override
    protected AmlNativeVideoDecoderException createUnexpectedDecodeException(Throwable error) {
        return new AmlNativeVideoDecoderException("Unexpected decode error", error);
    }

    @Nullable
    @Override
    protected AmlNativeVideoDecoderException decode(
            VideoDecoderInputBuffer inputBuffer,
            VideoDecoderOutputBuffer outputBuffer,
            boolean reset) {
        // Returning null reports success to the base class. Every input is accepted and nothing is
        // written into the output buffer.
        return null;
    }

    public void renderToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
            throws AmlNativeVideoDecoderException {
        // castNonNull does no runtime check, so a null data field surfaces on the next line.
        ByteBuffer outputData = Util.castNonNull(outputBuffer.data);
        outputData.limit();
    }

    public String getName() {
        return AmlNativeVideoDecoder.class.getSimpleName();
    }
}
