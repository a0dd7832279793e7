/*
 * Turns audio renderer and media codec callbacks into calls on one shared PlayerListeners
 * instance, and holds no other state. Each failure callback wraps the incoming exception as the
 * cause of a new BranovexPlayerException. That exception has a fixed severity, type and message
 * and is reported through fireError. The remaining callbacks pass their arguments straight to a
 * matching fire method. Nothing is buffered or reordered, so listeners see events in the order the
 * renderer calls in.
 */
package com.branovex.android.player;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

/**
 * Bridges audio renderer callbacks to PlayerListeners. Failures become a BranovexPlayerException
 * passed to fireError, and every other callback forwards its arguments unchanged.
 */
public class AudioTrackListener implements AudioRendererEventListener, MediaTrackEventListener {

    /**
     * Receives every event; set once in the constructor and never replaced.
     */
    @NonNull
    private final PlayerListeners playerListeners;

    /**
     * Package-visible texts used as the exception message; the track initialization text also
     * serves configuration failures.
     */
    static final String MSG_AUDIO_TRACK_INITIALIZATION = "Error while initializing the audio track";

    static final String MSG_AUDIO_DECODER_INITIALIZATION = "Error while initializing the audio decoder";

    static final String MSG_AUDIO_WRITE = "Error while writing data to the audio track";

    static final String MSG_AUDIO_CRYPTO_ERROR = "Error decrypting audio data";

    public AudioTrackListener(@NonNull PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    public void onAudioTrackInitializationError(@NonNull final AudioSink.InitializationException e) {
        BranovexPlayerException exception = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_AUDIO_TRACK_INITIALIZATION,
                MSG_AUDIO_TRACK_INITIALIZATION,
                e);
        playerListeners.fireError(exception);
    }


    /**
     * Reported with the same severity, type and message as an initialization failure, so listeners
     * can tell the two apart only by the wrapped cause.
     */
    public void onAudioTrackConfigurationError(@NonNull final AudioSink.ConfigurationException e) {
        BranovexPlayerException exception = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_AUDIO_TRACK_INITIALIZATION,
                MSG_AUDIO_TRACK_INITIALIZATION,
                e);
        playerListeners.fireError(exception);
    }


    /**
     * Unlike the other failure callbacks here, this one is raised with warning severity rather
     * than error severity.
     */
    public void onAudioTrackWriteError(@NonNull final AudioSink.WriteException e) {
        BranovexPlayerException exception = new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING,
                BranovexPlayerException.TYPE_AUDIO_DECODER_INITIALIZATION,
                MSG_AUDIO_WRITE,
                e);
        playerListeners.fireError(exception);
    }

    /**
     * Forwards the buffer size in bytes and in milliseconds, plus the time since the last feed,
     * with no threshold or filtering applied here.
     */
    public void onAudioSinkUnderrun(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
        playerListeners.fireAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    public void onAudioEnabled(final DecoderCounters counters) {
        playerListeners.fireAudioEnabled(counters);
    }

    public void onAudioSessionId(final int audioSessionId) {
        playerListeners.fireAudioSessionId(audioSessionId);
    }

    public void onAudioInputFormatChanged(final Format format) {
        playerListeners.fireOnAudioInputFormatChanged(format);

    }

    public void onAudioDisabled(final DecoderCounters counters) {
        playerListeners.fireAudioDisabled(counters);
    }

    @Override
    public void onDecoderInitializationError(@NonNull final MediaCodecRenderer.DecoderInitializationException e) {
        BranovexPlayerException exception = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_AUDIO_DECODER_INITIALIZATION,
                MSG_AUDIO_DECODER_INITIALIZATION,
                e);

        playerListeners.fireError(exception);
    }

    @Override
    public void onCryptoError(@NonNull final MediaCodec.CryptoException e) {
        // Extra detail is built only when the exception has a message. A message "msg" with error
        // code 2 gives "msg 2". With no message the detail is null and the error code is not
        // included.
        String stateOfPlay = e.getMessage() != null ? e.getMessage() + " " + e.getErrorCode() : null;
        BranovexPlayerException exception = new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_AUDIO_DECRYPTION_ERROR,
                MSG_AUDIO_CRYPTO_ERROR, e, stateOfPlay);
        playerListeners.fireError(exception);
    }

    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        playerListeners.fireAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
    }
}
