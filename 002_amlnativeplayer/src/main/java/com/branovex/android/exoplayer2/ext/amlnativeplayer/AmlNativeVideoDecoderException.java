package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import com.google.android.exoplayer2.video.VideoDecoderException;

/**
 * Thrown when an AML native video decoder error occurs.
 */
class AmlNativeVideoDecoderException extends VideoDecoderException {

  AmlNativeVideoDecoderException(String message) {
    super(message);
  }

  /**
   * Used by createUnexpectedDecodeException to wrap errors thrown while decoding.
   */
  AmlNativeVideoDecoderException(String message, Throwable cause) {
    super(message, cause);
  }

}
