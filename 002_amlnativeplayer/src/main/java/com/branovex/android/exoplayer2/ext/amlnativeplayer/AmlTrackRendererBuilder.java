/*
 * Builds AML renderers for audio and video tracks. The support checks accept only those two types,
 * refusing any DRM configuration but taking any CAS configuration. The CAS form of createRenderer
 * lazily opens one AmlNativeDecoder and passes it to whichever video or audio renderer it builds,
 * together with the matching shared-memory flag and size from the constructor. Two private helpers
 * build ExoPlayer MediaCodec renderers whose fallback and feed-yield settings come from the
 * controller's PlayerConfig, with PlayerSDK defaults used when no config is available.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.PlayerSDK;
import com.branovex.android.cas.CasConfiguration;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.AudioCapabilitiesManager;
import com.branovex.android.player.AudioTrackListener;
import com.branovex.android.player.ExtendedMediaCodecVideoTrackRenderer;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.VideoTrackListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Codecs;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public class AmlTrackRendererBuilder implements TrackRendererPlugin.TrackRendererBuilder {
    /**
     * May be null; it is passed unchanged to the AmlNativeDecoder when that decoder is first
     * created.
     */
    @Nullable
    private final IptvAnalyticsListener.EventDispatcher dispatcher;

    private boolean doesAudioUseSharedMemory = false;
    private boolean doesVideoUseSharedMemory = true;
    private int videoSharedMemorySizeInBytes = 2097152;
    private int audioSharedMemorySizeInBytes = 524288;

    /**
     * Created on the first CAS createRenderer call and reused by every later call on this builder,
     * so audio and video renderers from one builder share one decoder; it stays null if creation
     * throws, so the next call tries again.
     */
    @Nullable
    private AmlNativeDecoder decoder = null;

    public AmlTrackRendererBuilder(@Nullable IptvAnalyticsListener.EventDispatcher dispatcher,
                                   boolean doesVideoUseSharedMemory, boolean doesAudioUseSharedMemory,
                                   int videoSharedMemorySizeInBytes, int audioSharedMemorySizeInBytes) {
        this.dispatcher = dispatcher;

        this.doesAudioUseSharedMemory = doesAudioUseSharedMemory;
        this.doesVideoUseSharedMemory = doesVideoUseSharedMemory;

        this.videoSharedMemorySizeInBytes = videoSharedMemorySizeInBytes;
        this.audioSharedMemorySizeInBytes = audioSharedMemorySizeInBytes;
    }

    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        // True only for Audio or Video with no DRM configuration; for example, Video with a
        // non-null DrmConfiguration gives false.
        return (type == TrackRendererPlugin.Type.Audio || type == TrackRendererPlugin.Type.Video) &&
                drmConfiguration == null;
    }

    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable CasConfiguration casConfiguration) {
        // Unlike the DRM form, the CAS configuration is not inspected, so any CAS setup, including
        // null, is accepted for Audio and Video.
        return type == TrackRendererPlugin.Type.Audio || type == TrackRendererPlugin.Type.Video;
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Nullable
    @Override
    public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        return null;
    }

    @Nullable
    @Override
    public TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull TrackRendererPlugin.Type type, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // The DRM form builds no renderer and always returns null.
        return null;
    }

    @RequiresApi(api = 26)
    @Nullable
    @Override
    public TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull TrackRendererPlugin.Type type, @NonNull PlayerController playerController, @Nullable CasConfiguration casConfiguration) throws BranovexPlayerException {
        BaseRenderer renderer = null;
        // Lazy creation: only the first call on this builder opens the decoder, using the
        // controller's context and the dispatcher.
        if (decoder == null) {
            try {
                decoder = new AmlNativeDecoder(playerController.getContext(), dispatcher);
            } catch (Exception e) {
                // On failure only the stack trace is printed; the thrown exception carries a fixed
                // message and marks a video decoder initialisation error with error severity, even
                // when an audio renderer was requested.
                e.printStackTrace();
                throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION, "Cannot initialize AmlNativeDecoder");
            }
        }
        if (type == TrackRendererPlugin.Type.Video) {
            // The video renderer receives the shared decoder, the video shared-memory flag and
            // size, the controller's main handler and a VideoTrackListener built over the player
            // listeners.
            renderer =
                    new LibAmlNativeVideoRenderer(decoder, doesVideoUseSharedMemory,
                            videoSharedMemorySizeInBytes,
                            0L,
                            playerController.getMainHandler(),
                            new VideoTrackListener(playerController.getPlayerListeners()),
                            0);
        } else if (type == TrackRendererPlugin.Type.Audio) {
            renderer = new LibAmlNativeAudioRenderer(decoder,
                    doesAudioUseSharedMemory,
                    audioSharedMemorySizeInBytes,
                    playerController.getMainHandler(),
                    new AudioTrackListener(playerController.getPlayerListeners()));
        }
        // Reached for any type other than Video or Audio, which gets no container.
        if (renderer == null) {
            return null;
        }
        // Wraps the renderer, passing null as the container's second argument.
        return new TrackRendererPlugin.TrackRendererContainer(renderer, null);
    }

    @NonNull
    private MediaCodecAudioRenderer createAudioRenderer(@NonNull Context context, @NonNull MediaCodecSelector mediaCodecSelector,
                                                        @Nullable Handler eventHandler,
                                                        @Nullable AudioRendererEventListener eventListener, @Nullable PlayerController playerController) {

        // Feed yield defaults to on and is overridden only when both a PlayerConfig and its
        // bufferConfiguration exist.
        boolean useAudioFeedYield = true;
        PlayerConfig playerConfig = null;
        if (playerController != null) {
            playerConfig = playerController.getPlayerConfig();
            if (playerConfig != null && playerConfig.bufferConfiguration != null) {
                useAudioFeedYield = playerConfig.bufferConfiguration.audioFeedYieldEnabled;
            }

        }

        // Decoder fallback comes from the config, or from PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK
        // when there is none; the sink is built from the capabilities AudioCapabilitiesManager
        // reports for this context and an empty processor array.
        final MediaCodecAudioRenderer mediaCodecAudioRenderer = new MediaCodecAudioRenderer(context,
                Codecs.createAudioCodecAdapterFactory(), mediaCodecSelector, null, null,
                true, playerConfig == null ? PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK :
                playerConfig.audioDecoderFallback,
                eventHandler,
                eventListener, new DefaultAudioSink(
                AudioCapabilitiesManager
                        .getInstance(context)
                        .getAudioCapabilities(),
                new AudioProcessor[0]));
        mediaCodecAudioRenderer.experimental_setFeedYieldEnabled(useAudioFeedYield);
        return mediaCodecAudioRenderer;
    }

    @NonNull
    private ExtendedMediaCodecVideoTrackRenderer createVideoRenderer(@NonNull Context context,
                                                                     @NonNull MediaCodecSelector mediaCodecSelector,
                                                                     @Nullable Handler eventHandler,
                                                                     @Nullable VideoRendererEventListener eventListener, @Nullable PlayerController playerController) {
        // Joining time is fixed at 0 ms; useForHDR is taken from pushBlackScreenOnDispose and feed
        // yield from bufferConfiguration, each keeping its default here when that part of the
        // config is missing.
        long allowedVideoJoiningTimeMs = 0;
        boolean useForHDR = false;
        boolean useVideoFeedYield = true;
        PlayerConfig playerConfig = null;
        if (playerController != null) {
            playerConfig = playerController.getPlayerConfig();
            if (playerConfig != null) {
                useForHDR = playerConfig.pushBlackScreenOnDispose;
                if (playerConfig.bufferConfiguration != null) {
                    useVideoFeedYield = playerConfig.bufferConfiguration.videoFeedYieldEnabled;
                }
            }
        }
        // Both decoder fallback flags use PlayerSDK defaults when there is no PlayerConfig, while
        // the dropped-frame notify count always comes from PlayerSDK.
        final ExtendedMediaCodecVideoTrackRenderer mediaCodecVideoRenderer = new ExtendedMediaCodecVideoTrackRenderer(
                context, Codecs.createVideoCodecAdapterFactory(), mediaCodecSelector, allowedVideoJoiningTimeMs, null,
                true,
                eventHandler,
                eventListener,
                PlayerSDK.DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
                useForHDR,
                playerConfig == null ? PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK : playerConfig.videoDecoderFallback,
                playerConfig == null ? PlayerSDK.ENABLE_UNSECURE_DECODER_FALLBACK
                        : playerConfig.unsecureDecoderFallback
        );
        mediaCodecVideoRenderer.experimental_setFeedYieldEnabled(useVideoFeedYield);
        return mediaCodecVideoRenderer;

    }
}
