/*
 * Checked audio decoder error carrying a message and cause; its package-private constructor limits
 * creation to this package.
 */
package com.branovex.android.hybridads;

import com.google.android.exoplayer2.audio.AudioDecoderException;

public class AdNativeAudioDecoderException extends AudioDecoderException {

    AdNativeAudioDecoderException(String message, Throwable cause){ super(message,cause); }



}
