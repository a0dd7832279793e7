// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.decoder.SimpleOutputBuffer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Audio renderer over a {@link SimpleDecoder} that a subclass creates. In this stand-in the base
 * class decodes nothing: {@link #render} reads the input format and then takes the samples of the
 * stream without decoding them until its end; subclasses (native renderers) replace it. As a
 * {@link MediaClock} it runs on the wall clock while started, from the last position reset.
 */
public abstract class SimpleDecoderAudioRenderer extends BaseRenderer implements MediaClock {

    private final AudioRendererEventListener.EventDispatcher eventDispatcher;
    private final AudioSink audioSink;
    private final DecoderInputBuffer flagsOnlyBuffer;

    protected DecoderCounters decoderCounters;

    @Nullable
    private Format inputFormat;
    private boolean inputStreamEnded;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private long basePositionUs;
    private long startedAtMs = C.TIME_UNSET;

    public SimpleDecoderAudioRenderer(@Nullable Handler eventHandler,
                                      @Nullable AudioRendererEventListener eventListener) {
        this(null, eventHandler, eventListener);
    }

    public SimpleDecoderAudioRenderer(@Nullable AudioCapabilities audioCapabilities,
                                      @Nullable Handler eventHandler,
                                      @Nullable AudioRendererEventListener eventListener,
                                      AudioProcessor... audioProcessors) {
        super(C.TRACK_TYPE_AUDIO);
        this.eventDispatcher = new AudioRendererEventListener.EventDispatcher(eventHandler,
                eventListener);
        this.audioSink = new DefaultAudioSink(audioCapabilities, audioProcessors);
        this.flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
        this.decoderCounters = new DecoderCounters();
    }

    @Override
    public final int supportsFormat(Format format) {
        if (!MimeTypes.isAudio(format.sampleMimeType)) {
            return FORMAT_UNSUPPORTED_TYPE;
        }
        // This stub passes null as the DRM session manager and returns the subclass value as it
        // is, whereas ExoPlayer passes the renderer's own DRM session manager and adds the
        // adaptive and tunneling support bits to a supported result.
        return supportsFormatInternal(null, format);
    }

    /** The support of the subclass for {@code format}, a {@code RendererCapabilities} value. */
    protected abstract int supportsFormatInternal(
            @Nullable DrmSessionManager<ExoMediaCrypto> drmSessionManager, Format format);

    /** Creates the decoder for {@code format}. Never called by this stand-in itself. */
    protected abstract SimpleDecoder<DecoderInputBuffer, ? extends SimpleOutputBuffer,
            ? extends AudioDecoderException> createDecoder(Format format,
                                                           @Nullable ExoMediaCrypto mediaCrypto)
            throws AudioDecoderException;

    /** The PCM format the decoder outputs; here the input format. */
    @Nullable
    protected Format getOutputFormat() {
        return inputFormat;
    }

    /** Takes the new input format from {@code formatHolder} and reports it. */
    protected void onInputFormatChanged(FormatHolder formatHolder) {
        inputFormat = formatHolder.format;
        if (inputFormat != null) {
            eventDispatcher.inputFormatChanged(inputFormat);
        }
    }

    @Nullable
    @Override
    public MediaClock getMediaClock() {
        return this;
    }

    @Override
    public long getPositionUs() {
        if (startedAtMs == C.TIME_UNSET) {
            return basePositionUs;
        }
        // This stands in for the audio sink position that ExoPlayer reads. For example, with a
        // base of 2,000,000 us, 500 ms since start and speed 2, the result is 2,000,000 + 500,000
        // × 2 = 3,000,000 us.
        long elapsedUs = (SystemClock.elapsedRealtime() - startedAtMs) * 1000;
        return basePositionUs + (long) (elapsedUs * playbackParameters.speed);
    }

    @Override
    public PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters) {
        // The time already run at the old speed is folded into the base first, so a speed change
        // rescales only the time after it. ExoPlayer instead hands the parameters to its audio
        // sink and returns what the sink gives back.
        basePositionUs = getPositionUs();
        if (startedAtMs != C.TIME_UNSET) {
            startedAtMs = SystemClock.elapsedRealtime();
        }
        this.playbackParameters = playbackParameters;
        return playbackParameters;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        FormatHolder formatHolder = getFormatHolder();
        while (!inputStreamEnded) {
            flagsOnlyBuffer.clear();
            int result = readSource(formatHolder, flagsOnlyBuffer, inputFormat == null);
            if (result == C.RESULT_FORMAT_READ) {
                onInputFormatChanged(formatHolder);
            } else if (result == C.RESULT_BUFFER_READ) {
                if (flagsOnlyBuffer.isEndOfStream()) {
                    inputStreamEnded = true;
                } else {
                    decoderCounters.inputBufferCount++;
                }
            } else {
                return;
            }
        }
    }

    /** Always ready: nothing is decoded, so nothing is waited for. */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return inputStreamEnded;
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message)
            throws ExoPlaybackException {
        if (messageType == C.MSG_SET_VOLUME) {
            audioSink.setVolume((Float) message);
        } else if (messageType == C.MSG_SET_AUDIO_ATTRIBUTES) {
            audioSink.setAudioAttributes((AudioAttributes) message);
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        decoderCounters = new DecoderCounters();
        eventDispatcher.enabled(decoderCounters);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        basePositionUs = positionUs;
        if (startedAtMs != C.TIME_UNSET) {
            startedAtMs = SystemClock.elapsedRealtime();
        }
        inputStreamEnded = false;
    }

    @Override
    protected void onStarted() {
        startedAtMs = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onStopped() {
        basePositionUs = getPositionUs();
        startedAtMs = C.TIME_UNSET;
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        inputStreamEnded = false;
        startedAtMs = C.TIME_UNSET;
        audioSink.reset();
        eventDispatcher.disabled(decoderCounters);
    }
}
