package com.branovex.android.hybridads;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.hybridads.ui.HybridAdView;
import com.branovex.android.player.AudioTrackListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.VideoTrackListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.tunerhal.aidl.IPlayerService;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.RendererCapabilities;

/**
 * Builds the renderers that hand a hybrid ad's video and audio to an ad player instance of the
 * tuner HAL's player service, shown on the HybridAdView made in the ad layout. The service, its
 * instance and the splice point come from {@link #setAdPlayerInfo}; until then no renderer is
 * built.
 */
public class HybridAdTrackRendererPlugin implements TrackRendererPlugin {

    private static final int VIDEO_SHARED_MEMORY_SIZE_IN_BYTES = 2 * 1024 * 1024;
    private static final int AUDIO_SHARED_MEMORY_SIZE_IN_BYTES = 512 * 1024;

    @Nullable
    private IPlayerService playerService;
    private int adPlayerInstance;
    private long splicePTS;
    private long adDuration;
    @Nullable
    private Context context;
    @Nullable
    private HybridAdView hybridAdView;

    public void setAdPlayerInfo(IPlayerService playerService, int adPlayerInstance, long splicePTS, long adDuration) {
        this.playerService = playerService;
        this.adPlayerInstance = adPlayerInstance;
        this.splicePTS = splicePTS;
        this.adDuration = adDuration;
    }

    public void setContext(Context context, FrameLayout adLayout) {
        this.context = context;
        this.hybridAdView = new HybridAdView(context, adLayout);
    }

    /**
     * True shows the ad surface over the player, false takes it away again.
     */
    public void toggleToAdSurface(boolean toggle) {
        if (hybridAdView != null) {
            hybridAdView.hidePlayerView(toggle);
        }
    }

    /**
     * Whether the ad player info and the ad layout are there, so renderers can be built.
     */
    boolean isAdPlayerSet() {
        return playerService != null && hybridAdView != null;
    }

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        return new Builder();
    }

    private final class Builder implements TrackRendererBuilder {

        @Override
        public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            return (type == Type.Video || type == Type.Audio) && isAdPlayerSet();
        }

        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController,
                                                     @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
            if (!isTypeSupported(type, drmConfiguration)) {
                return null;
            }
            AdNativeDecoder decoder = new AdNativeDecoder(context);
            BaseRenderer renderer;
            if (type == Type.Video) {
                renderer = new AdNativeVideoRenderer(decoder, playerService, true, VIDEO_SHARED_MEMORY_SIZE_IN_BYTES, 0,
                        playerController.getMainHandler(), playerController.getPlayerConfig(),
                        new VideoTrackListener(playerController.getPlayerListeners()),
                        PlayerSDK.DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY, adPlayerInstance, splicePTS, adDuration, hybridAdView);
            } else {
                renderer = new AdNativeAudioRenderer(decoder, playerService, true, AUDIO_SHARED_MEMORY_SIZE_IN_BYTES,
                        playerController.getMainHandler(), playerController.getPlayerConfig(),
                        new AudioTrackListener(playerController.getPlayerListeners()),
                        adPlayerInstance, splicePTS, adDuration, hybridAdView);
            }
            return new TrackRendererContainer(renderer, null);
        }

        @Nullable
        @Override
        public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type,
                                                            @Nullable DrmConfiguration drmConfiguration) {
            return null;
        }

        /**
         * Not a default builder: it builds only for the hybrid ad player plugin, never in place of
         * the renderers of other content.
         */
        @Override
        public boolean isDefault() {
            return false;
        }
    }
}
