/*
 * Builds ExoPlayer MediaCodec audio and video renderers for the track-renderer plugin system.
 * Subclasses decide which track types and DRM setups they support and supply the DRM session
 * manager. The same two private factory methods serve two paths. Capability queries get a
 * throwaway renderer with a placeholder DRM manager and no controller, so built-in SDK defaults
 * apply. Playback gets a renderer wired to the controller's codec selector, main handler,
 * listeners and PlayerConfig overrides.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Codecs;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioMismatchListener;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

abstract class MediaCodecTrackRendererBuilder implements TrackRendererPlugin.TrackRendererBuilder {
    @Override
    public abstract boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type,
                                            @Nullable DrmConfiguration drmConfiguration);

    @Override
    public abstract boolean isDefault();

    @Nullable
    @Override
    public RendererCapabilities getRendererCapabilities(@NonNull Context context,
                                                        @NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        // Unsupported type/DRM combinations report no capabilities, so neither renderer is built
        // for them.
        if (!isTypeSupported(type, drmConfiguration)) {
            return null;
        }

        // The renderer itself is returned as the RendererCapabilities. With no controller, handler
        // or listener, decoder fallback comes from the PlayerSDK constants and feed yield stays
        // enabled.
        switch (type) {
            case Audio:
                return createAudioRenderer(
                        context,
                        new DefaultMediaCodecSelector(),
                        new DummyDrmSessionManager(),
                        drmConfiguration,
                        null,
                        null,
                        null);
            case Video:
                return createVideoRenderer(
                        context,
                        new DefaultMediaCodecSelector(),
                        new DummyDrmSessionManager(),
                        drmConfiguration,
                        null,
                        null,
                        null);
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull TrackRendererPlugin.Type type,
                                                 @NonNull PlayerController playerController,
                                                 @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // The support check comes before createSessionManager, so a subclass is never asked for a
        // session manager for a type it rejected.
        if (!isTypeSupported(type, drmConfiguration)) {
            return null;
        }
        // Can throw BranovexPlayerException from the subclass. When it does, no renderer is
        // created.
        DrmSessionManager sessionManager =
                createSessionManager(playerController, drmConfiguration, type);

        switch (type) {
            case Audio:
                // The controller's listeners are wrapped in the track-specific listener and the
                // controller is passed in, so this renderer picks up PlayerConfig overrides. The
                // container's second argument is always null here.
                return new TrackRendererPlugin.TrackRendererContainer(createAudioRenderer(
                        playerController.getContext(),
                        playerController.getMediaCodecSelector(),
                        sessionManager,
                        drmConfiguration,
                        playerController.getMainHandler(),
                        new AudioTrackListener(playerController.getPlayerListeners()),
                        playerController), null);
            case Video:
                return new TrackRendererPlugin.TrackRendererContainer(createVideoRenderer(
                        playerController.getContext(),
                        playerController.getMediaCodecSelector(),
                        sessionManager,
                        drmConfiguration,
                        playerController.getMainHandler(),
                        new VideoTrackListener(playerController.getPlayerListeners()),
                        playerController), null);
            default:
                return null;
        }
    }

    @NonNull
    private BaseRenderer createAudioRenderer(@NonNull Context context,
                                             @NonNull MediaCodecSelector mediaCodecSelector,
                                             @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                             @Nullable DrmConfiguration drmConfiguration,
                                             @Nullable Handler mainHandler,
                                             @Nullable AudioRendererEventListener eventListener,
                                             @Nullable PlayerController playerController) {
        // Feed yield defaults to on and changes only when a controller, its PlayerConfig and that
        // config's bufferConfiguration are all non-null. Capability queries pass a null
        // controller, so they always use true.
        boolean allowAudioFeedYield = true;

        PlayerConfig playerConfig = null;
        AudioMismatchListener audioMismatchListener = null;
        if(playerController != null) {
            playerConfig = playerController.getPlayerConfig();
            audioMismatchListener = playerController.getAudioMismatchListener();
            if(playerConfig != null && playerConfig.bufferConfiguration != null) {
                allowAudioFeedYield = playerConfig.bufferConfiguration.audioFeedYieldEnabled;
            }
        }

        // When there is no DRM configuration, clear samples are played without keys. Decoder
        // fallback uses the PlayerSDK constant only when there is no PlayerConfig. The sink uses
        // the shared AudioCapabilitiesManager and an empty audio processor chain, and it is given
        // the controller's mismatch listener, which is null for capability queries.
        MediaCodecAudioRenderer mediaCodecAudioRenderer = new MediaCodecAudioRenderer(
                context,
                Codecs.createAudioCodecAdapterFactory(),
                mediaCodecSelector,
                drmSessionManager,
                null,
                drmConfiguration == null || drmConfiguration.playClearSamplesWithoutKeys,
                (playerConfig == null) ? PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK
                        : playerConfig.audioDecoderFallback,
                mainHandler,
                eventListener,
                new DefaultAudioSink(
                        context,
                        AudioCapabilitiesManager.getInstance(context)
                                .getAudioCapabilities(),
                        new AudioProcessor[0],
                        false,
                        audioMismatchListener));
        // Applied after construction because the constructor has no parameter for it.
        mediaCodecAudioRenderer.experimental_setFeedYieldEnabled(allowAudioFeedYield);
        return mediaCodecAudioRenderer;
    }

    @NonNull
    private BaseRenderer createVideoRenderer(@NonNull Context context,
                                             @NonNull MediaCodecSelector mediaCodecSelector,
                                             @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                             @Nullable DrmConfiguration drmConfiguration,
                                             @Nullable Handler mainHandler,
                                             @Nullable VideoRendererEventListener eventListener,
                                             @Nullable PlayerController playerController) {
        // Both defaults apply to capability queries. When a PlayerConfig exists,
        // pushBlackScreenOnDispose is always taken from it, but feed yield changes only if
        // bufferConfiguration is also present.
        boolean pushBlackScreenOnDispose = false;
        boolean allowVideoFeedYield = true;

        PlayerConfig playerConfig = null;
        if(playerController != null) {
            playerConfig = playerController.getPlayerConfig();
            if(playerConfig != null) {
                pushBlackScreenOnDispose = playerConfig.pushBlackScreenOnDispose;

                if(playerConfig.bufferConfiguration != null) {
                    allowVideoFeedYield = playerConfig.bufferConfiguration.videoFeedYieldEnabled;
                }
            }
        }

        // Mirrors the audio setup for DRM and fallback handling. The video decoder fallback and
        // the unsecure decoder fallback each come from PlayerConfig when there is one, or from the
        // matching PlayerSDK constant otherwise.
        ExtendedMediaCodecVideoTrackRenderer extendedMediaCodecVideoTrackRenderer = new ExtendedMediaCodecVideoTrackRenderer(
                context,
                Codecs.createVideoCodecAdapterFactory(),
                mediaCodecSelector,
                5000L,
                drmSessionManager,
                drmConfiguration == null || drmConfiguration.playClearSamplesWithoutKeys,
                mainHandler,
                eventListener,
                PlayerSDK.DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
                pushBlackScreenOnDispose,
                (playerConfig == null) ? PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK
                        : playerConfig.videoDecoderFallback,
                (playerConfig == null) ? PlayerSDK.ENABLE_UNSECURE_DECODER_FALLBACK
                        : playerConfig.unsecureDecoderFallback);

        extendedMediaCodecVideoTrackRenderer.experimental_setFeedYieldEnabled(allowVideoFeedYield);
        return extendedMediaCodecVideoTrackRenderer;
    }

    /**
     * Called only from createRenderer and only after isTypeSupported has returned true. Subclasses
     * may throw to abort renderer creation.
     */
    protected abstract DrmSessionManager createSessionManager(@NonNull PlayerController playerController,
                                                              @Nullable DrmConfiguration drmConfiguration,
                                                              TrackRendererPlugin.Type type) throws BranovexPlayerException;

    /**
     * Lets subclasses reject devices below a minimum API level with an API-mismatch error. For
     * example, minimumSupportedApi 23 on an API 21 device throws with the message "Expected
     * Android API 23 but found 21".
     */
    void checkApiLevel(int minimumSupportedApi) throws BranovexPlayerException {
        if (Build.VERSION.SDK_INT < minimumSupportedApi) {
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_API_MISMATCH,
                    "Expected Android API " + minimumSupportedApi + " but found " + Build.VERSION.SDK_INT, null);
        }
    }

    /**
     * Special dummy DRM session manager used when trying to query the supported codecs, without wanting
     * to actually create a DRM session manager instance yet.
     */
    private class DummyDrmSessionManager implements DrmSessionManager<FrameworkMediaCrypto> {

        /**
         * Lifecycle calls do nothing because this manager never opens a session. It only fills the
         * DRM slot while a renderer is built to report capabilities.
         */
        public void prepare() {
            // no-op
        }

        public void release() {
            // no-op
        }

        public boolean sessionSharingEnabled() {
            return false;
        }

        @Override
        public boolean canAcquireSession(@NonNull DrmInitData drmInitData) {
            // Always true, so a DRM-protected format is treated as acquirable during a capability
            // query rather than being rejected because no real DRM is present.
            return true;
        }

        @Nullable
        public DrmSession<FrameworkMediaCrypto> acquirePlaceholderSession(@NonNull Looper looper, int trackType, @Nullable String trackId) {
            return null;
        }

        /**
         * Returning null means no session is ever handed out, which is enough for capability
         * reporting but not for decrypting content.
         */
        public DrmSession<FrameworkMediaCrypto> acquireSession(Looper playbackLooper, Format format, TrackOutput.Origin origin) {
            return null;
        }

        @Nullable
        public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(@NonNull DrmInitData drmInitData) {
            return null;
        }
    }
}
