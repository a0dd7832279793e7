/*
 * Audio decoder error for the native Aml path, carrying a message and, optionally, the underlying
 * cause.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import com.google.android.exoplayer2.audio.AudioDecoderException;

class AmlNativeAudioDecoderException extends AudioDecoderException {

    AmlNativeAudioDecoderException(String message) {
        super(message);
    }

    AmlNativeAudioDecoderException(String message, Throwable cause) {
        super(message, cause);
    }

}
