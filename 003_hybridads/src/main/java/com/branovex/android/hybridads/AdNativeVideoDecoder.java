/*
 * Video counterpart of the audio decoder shell: a SimpleDecoder whose pools hold ExoPlayer video
 * input and output buffers. Its decode step writes no frame and reports no error. Output buffers
 * go back to this decoder's pool through an owner callback, and unexpected errors are wrapped in
 * this package's video decoder exception.
 */
package com.branovex.android.hybridads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.video.VideoDecoderInputBuffer;
import com.google.android.exoplayer2.video.VideoDecoderOutputBuffer;

public class AdNativeVideoDecoder extends SimpleDecoder<VideoDecoderInputBuffer, VideoDecoderOutputBuffer, AdNativeVideoDecoderException> {

  private final String TAG = "AmlNativeVideoDecoder";


  /**
   * Buffer counts and the starting input capacity are fixed for the decoder's life.
   */
  protected AdNativeVideoDecoder(int numInputBuffers, int numOutputBuffers, int initialInputBufferSize) throws AdNativeVideoDecoderException {
    super(new VideoDecoderInputBuffer[numInputBuffers], new VideoDecoderOutputBuffer[numOutputBuffers]);
    setInitialInputBufferSize(initialInputBufferSize);
  }

  @Override
  public void release() {
    super.release();
  }

  @NonNull
  @Override
  protected VideoDecoderInputBuffer createInputBuffer() {
    return new VideoDecoderInputBuffer();
  }

  @NonNull
  @Override
  protected VideoDecoderOutputBuffer createOutputBuffer() {
    // The anonymous owner forwards to SimpleDecoder's releaseOutputBuffer, so a released frame
    // buffer returns to this pool.
    return new VideoDecoderOutputBuffer(new VideoDecoderOutputBuffer.Owner() {
      @Override
      public void releaseOutputBuffer(VideoDecoderOutputBuffer outputBuffer) {
        AdNativeVideoDecoder.this.releaseOutputBuffer(outputBuffer);
      }
    });
  }

  @NonNull
  @Override
  protected AdNativeVideoDecoderException createUnexpectedDecodeException(Throwable error) {
    return new AdNativeVideoDecoderException("Unexpected decode error", error);
  }

  @Nullable
  @Override
  protected AdNativeVideoDecoderException decode(VideoDecoderInputBuffer inputBuffer, VideoDecoderOutputBuffer outputBuffer, boolean reset) {
    // Returning null tells SimpleDecoder the call succeeded, though no frame was written.
    return null;
  }

  @NonNull
  public String getName() {
    return "AmlNativeVideoDecoder";
  }

}
