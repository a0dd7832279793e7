/*
 * Supplies the default renderer builder for unencrypted audio and video, building ExoPlayer
 * MediaCodec renderers tuned by the player's PlayerConfig. isTypeSupported accepts only audio or
 * video with no DRM configuration, and both getRendererCapabilities and createRenderer check it
 * before building anything. Capability queries build a renderer with a default codec selector and
 * no handler, listener or controller, so PlayerSDK defaults apply, while createRenderer wires in
 * the controller's context, codec selector, main handler, listener set and config.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.utils.Codecs;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioMismatchListener;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public class ClearTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    @NonNull
    public TrackRendererBuilder create() {
        // Each call returns a new Builder, which keeps no state of its own.
        return new Builder();
    }

    class Builder implements TrackRendererBuilder {

        @Override
        public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            // Any non-null DRM configuration rules this builder out, so encrypted content must be
            // handled by another builder.
            return (type == Type.Audio || type == Type.Video) && drmConfiguration == null;
        }

        @Override
        public boolean isDefault() {
            return true;
        }

        @Nullable
        @Override
        public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type rendererType, @Nullable DrmConfiguration drmConfiguration) {
            if (isTypeSupported(rendererType, drmConfiguration)) {
                switch (rendererType) {
                    case Audio:
                        // The renderer serves only as a RendererCapabilities source; with no
                        // controller, the decoder-fallback flags come from PlayerSDK and feed
                        // yielding stays enabled.
                        return createAudioRenderer(context, new DefaultMediaCodecSelector(), null, null, null);
                    case Video:
                        return createVideoRenderer(context, new DefaultMediaCodecSelector(), null, null, null);
                    default:
                        break;
                }
            }
            // Null also covers every type isTypeSupported rejects, including any request that
            // carries a DRM configuration.
            return null;
        }

        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) {
            if (isTypeSupported(type, drmConfiguration)) {
                switch (type) {
                    case Audio:
                        // Audio events reach the controller's listener set through
                        // AudioTrackListener, and video events through VideoTrackListener below.
                        MediaCodecAudioRenderer mediaCodecAudioRenderer = createAudioRenderer(
                                playerController.getContext(),
                                playerController.getMediaCodecSelector(),
                                playerController.getMainHandler(),
                                new AudioTrackListener(playerController.getPlayerListeners()),
                                playerController);
                        // The container's second argument is null for both clear renderers.
                        return new TrackRendererContainer(mediaCodecAudioRenderer, null);

                    case Video:
                        ExtendedMediaCodecVideoTrackRenderer codecVideoTrackRenderer = createVideoRenderer(
                                playerController.getContext(),
                                playerController.getMediaCodecSelector(),
                                playerController.getMainHandler(),
                                new VideoTrackListener(playerController.getPlayerListeners()),
                                playerController);
                        return new TrackRendererContainer(codecVideoTrackRenderer, null);
                    default:
                        break;
                }
            }
            return null;
        }

        @NonNull
        private MediaCodecAudioRenderer createAudioRenderer(@NonNull Context context,
                                                            @NonNull MediaCodecSelector mediaCodecSelector,
                                                            @Nullable Handler handler,
                                                            @Nullable AudioRendererEventListener listener,
                                                            @Nullable PlayerController playerController) {
            // Defaults used when there is no controller, config or buffer configuration: no
            // mismatch listener, PlayerSDK's audio fallback flag, and feed yielding on.
            @Nullable AudioMismatchListener audioMismatchListener = null;
            @Nullable PlayerConfig playerConfig = null;
            boolean shouldYield = true;
            if (playerController != null) {
                playerConfig = playerController.getPlayerConfig();
                audioMismatchListener = playerController.getAudioMismatchListener();

                // Feed yielding is read only when both the config and its buffer configuration
                // exist; otherwise the true default stands.
                if (playerConfig != null && playerConfig.bufferConfiguration != null) {
                    shouldYield = playerConfig.bufferConfiguration.audioFeedYieldEnabled;
                }

            }
            // The sink takes device audio capabilities from AudioCapabilitiesManager for this
            // context, adds no audio processors, and reports mismatches to the controller's
            // listener when one was found.
            MediaCodecAudioRenderer audioRenderer = new MediaCodecAudioRenderer(
                    context,
                    Codecs.createAudioCodecAdapterFactory(),
                    mediaCodecSelector,
                    null, null,
                    true,
                    playerConfig == null ? PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK : playerConfig.audioDecoderFallback,
                    handler,
                    listener,
                    new DefaultAudioSink(context,
                            AudioCapabilitiesManager.getInstance(context).getAudioCapabilities(),
                            new AudioProcessor[0],
                            false,
                            audioMismatchListener));
            audioRenderer.experimental_setFeedYieldEnabled(shouldYield);
            return audioRenderer;
        }

        @NonNull
        private ExtendedMediaCodecVideoTrackRenderer createVideoRenderer(@NonNull Context context,
                                                                         @NonNull MediaCodecSelector mediaCodecSelector,
                                                                         @Nullable Handler handler,
                                                                         @Nullable VideoRendererEventListener listener,
                                                                         @Nullable PlayerController playerController) {
            // Without a config the renderer does not push a black screen on dispose and keeps feed
            // yielding on; the decoder fallback flags then come from PlayerSDK constants.
            boolean pushBlackScreenOnDispose = false;
            boolean shouldYield = true;
            PlayerConfig playerConfig = null;
            if (playerController != null) {
                playerConfig = playerController.getPlayerConfig();
                if (playerConfig != null) {
                    pushBlackScreenOnDispose = playerConfig.pushBlackScreenOnDispose;
                    if (playerConfig.bufferConfiguration != null) {
                        shouldYield = playerConfig.bufferConfiguration.videoFeedYieldEnabled;
                    }
                }
            }

            // Dropped-frame notification uses PlayerSDK's threshold, while video and unsecure
            // decoder fallback each take the config's value whenever a config exists.
            ExtendedMediaCodecVideoTrackRenderer videoTrackRenderer = new ExtendedMediaCodecVideoTrackRenderer(
                    context,
                    Codecs.createVideoCodecAdapterFactory(),
                    mediaCodecSelector,
                    5000,
                    null,
                    true,
                    handler,
                    listener,
                    PlayerSDK.DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
                    pushBlackScreenOnDispose,
                    playerConfig == null ? PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK : playerConfig.videoDecoderFallback,
                    playerConfig == null ? PlayerSDK.ENABLE_UNSECURE_DECODER_FALLBACK : playerConfig.unsecureDecoderFallback
            );
            videoTrackRenderer.experimental_setFeedYieldEnabled(shouldYield);
            return videoTrackRenderer;
        }
    }

}
