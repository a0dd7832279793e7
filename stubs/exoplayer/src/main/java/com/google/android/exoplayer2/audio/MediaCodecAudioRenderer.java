// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MediaClock;

/**
 * Audio renderer over {@link android.media.MediaCodec}. In this stand-in it decodes and plays
 * nothing: it keeps its configuration, passes the volume and audio attributes messages to
 * its {@link DefaultAudioSink}, and reports the input format to the event listener. It offers no
 * media clock ({@link #getMediaClock()} is null), so the player keeps its own clock.
 */
public class MediaCodecAudioRenderer extends MediaCodecRenderer implements MediaClock {

    private final Context context;
    @Nullable
    private final Object extraArgument;
    private final AudioRendererEventListener.EventDispatcher eventDispatcher;
    private final DefaultAudioSink audioSink;

    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;

    /**
     * Fork: mixes the codec adapter factory (later stock lines) with the DRM session manager of
     * this line.
     *
     * @param extraArgument a fork argument both callers pass as null; its meaning cannot be told
     *     from them, it is kept and otherwise unused.
     */
    public MediaCodecAudioRenderer(Context context,
                                   @Nullable MediaCodecAdapter.Factory codecAdapterFactory,
                                   MediaCodecSelector mediaCodecSelector,
                                   @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   @Nullable Object extraArgument,
                                   boolean playClearSamplesWithoutKeys,
                                   boolean enableDecoderFallback,
                                   @Nullable Handler eventHandler,
                                   @Nullable AudioRendererEventListener eventListener,
                                   DefaultAudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO, codecAdapterFactory, mediaCodecSelector, drmSessionManager,
                playClearSamplesWithoutKeys, enableDecoderFallback);
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.extraArgument = extraArgument;
        this.eventDispatcher = new AudioRendererEventListener.EventDispatcher(eventHandler,
                eventListener);
        this.audioSink = audioSink;
    }

    public DefaultAudioSink getAudioSink() {
        return audioSink;
    }

    @Nullable
    public Object getExtraArgument() {
        return extraArgument;
    }

    protected final Context getContext() {
        return context;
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
        super.onEnabled(joining);
        eventDispatcher.enabled(decoderCounters);
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        audioSink.reset();
        eventDispatcher.disabled(decoderCounters);
    }

    @Override
    protected void onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
        super.onInputFormatChanged(formatHolder);
        if (formatHolder.format != null) {
            eventDispatcher.inputFormatChanged(formatHolder.format);
        }
    }

    /** No clock: nothing is played, so the player's own clock is used. */
    @Nullable
    @Override
    public MediaClock getMediaClock() {
        return null;
    }

    @Override
    public long getPositionUs() {
        return 0;
    }

    @Override
    public PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        return playbackParameters;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }
}
