/*
 * Callback contract for two media codec failures: a decoder that fails to initialize, and a
 * decryption error.
 */
package com.branovex.android.player;

import android.media.MediaCodec;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

public interface MediaTrackEventListener  {
    void onDecoderInitializationError(MediaCodecRenderer.DecoderInitializationException e);
    /**
     * Receives the platform codec's exception for failures in handling encrypted input.
     */
    void onCryptoError(MediaCodec.CryptoException e);
}
