/*
 * Adapts the library's VideoRendererEventListener and the MediaTrackEventListener interface to one
 * PlayerListeners instance, which is fixed at construction. Each callback makes a single fire call
 * and keeps no state between calls. The two error callbacks first wrap the library exception.
 */
package com.branovex.android.player;

import android.media.MediaCodec;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * Forwards video renderer events to PlayerListeners unchanged, and turns decoder and crypto
 * failures into BranovexPlayerException errors.
 */
public class VideoTrackListener implements VideoRendererEventListener, MediaTrackEventListener {

    /**
     * Shared text for decryption failures, kept as a package-private constant so code in this
     * package can refer to the same message.
     */
    static final String MSG_VIDEO_CRYPTO_ERROR = "Error decrypting video data";

    @NonNull
    private final PlayerListeners playerListeners;

    public VideoTrackListener(@NonNull PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    @Override
    public void onVideoEnabled(DecoderCounters decoderCounters) {
        playerListeners.fireVideoEnabled(decoderCounters);
    }


    @Override
    public void onVideoDecoderInitialized(String decoderName,
                                          long initializedTimestampMs,
                                          long initializationDurationMs) {
        playerListeners.fireVideoDecoderInitialized(decoderName, initializedTimestampMs,
                initializationDurationMs);
    }

    @Override
    public void onVideoDecoderReleased(@NonNull String decoderName, long releasedTimestampMs,
                                       long releaseDurationMs) {
        playerListeners.fireVideoDecoderReleased(decoderName, releasedTimestampMs, releaseDurationMs);
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        playerListeners.fireDroppedFrames(count, elapsed);
    }

    /**
     * The unapplied rotation angle is dropped; listeners receive only the width, the height and
     * the pixel aspect ratio.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        playerListeners.fireVideoSizeChanged(width, height, pixelWidthHeightRatio);
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        playerListeners.fireRenderedFirstFrame(surface);
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        playerListeners.fireOnVideoInputFormatChanged(format);
    }

    @Override
    public void onVideoDisabled(DecoderCounters decoderCounters) {
        playerListeners.fireVideoDisabled(decoderCounters);
    }

    @Override
    public void onDecoderInitializationError(@NonNull MediaCodecRenderer.DecoderInitializationException exception) {
        // Decoder setup failures are reported to listeners as errors rather than thrown, with the
        // library exception kept as the cause.
        BranovexPlayerException playerException =
                new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION,
                        "Error while initializing the video decoder", exception);
        playerListeners.fireError(playerException);
    }

    @Override
    public void onCryptoError(@NonNull MediaCodec.CryptoException cryptoException) {
        // The extra detail joins the exception message and its error code with a space. For
        // example, message "key expired" with code 2 gives "key expired 2". When the message is
        // null the detail is null, and the error code then appears only in the wrapped cause.
        BranovexPlayerException playerException =
                new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECRYPTION_ERROR, MSG_VIDEO_CRYPTO_ERROR,
                        cryptoException,
                        null != cryptoException.getMessage() ? (cryptoException.getMessage() + " " + cryptoException.getErrorCode()) : null);
        playerListeners.fireError(playerException);
    }
}
