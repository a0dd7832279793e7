/*
 * Plugs Smooth Streaming into the player. It claims only the Smooth Streaming content type and
 * builds an SsMediaSource from the player configuration and controller. Renderer capabilities and
 * renderer creation go to BasePlayerModelBuilder for video, audio and subtitle tracks, in that
 * order. The DRM init data provider it creates reads protection data from the Smooth Streaming
 * manifest.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import java.util.ArrayList;
import java.util.List;

class SmoothStreamingPlayerPlugin implements PlayerPlugin {
    private static final String TAG = "SsPlayerPlugin";

    @Override
    public boolean isFormatSupported(int format, @Nullable DrmConfiguration drmConfiguration) {
        // The DRM configuration plays no part, so any DRM setting is accepted for this content
        // type.
        return format == SdkConsts.CONTENT_TYPE_SMOOTHSTREAMING;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Video, audio and subtitle capabilities are each requested; a missing one is logged and
        // skipped, and the result is null when none exist. Example: if only video and audio return
        // capabilities, the array has length 2 with video at index 0.
        BasePlayerModelBuilder playerModelBuilder = new BasePlayerModelBuilder();
        RendererCapabilities[] rendererCapabilities = null;

        List<RendererCapabilities> rendererCapabilitiesList = new ArrayList<>();
        RendererCapabilities rendererCapabilitiesVideo = playerModelBuilder.getRendererCapabilities(context, TrackRendererPlugin.Type.Video, drmConfiguration);
        if (rendererCapabilitiesVideo != null) {
            rendererCapabilitiesList.add(rendererCapabilitiesVideo);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Video);
        }

        RendererCapabilities rendererCapabilitiesAudio = playerModelBuilder.getRendererCapabilities(context, TrackRendererPlugin.Type.Audio, drmConfiguration);
        if (rendererCapabilitiesAudio != null) {
            rendererCapabilitiesList.add(rendererCapabilitiesAudio);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Audio);
        }

        RendererCapabilities rendererCapabilitiesSubtitle = playerModelBuilder.getRendererCapabilities(context, TrackRendererPlugin.Type.Subtitle, drmConfiguration);
        if (rendererCapabilitiesSubtitle != null) {
            rendererCapabilitiesList.add(rendererCapabilitiesSubtitle);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Subtitle);
        }

        if (!rendererCapabilitiesList.isEmpty()) {
            rendererCapabilities = rendererCapabilitiesList.toArray(new RendererCapabilities[rendererCapabilitiesList.size()]);
        }
        return rendererCapabilities;
    }

    @Override
    @Nullable
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        return new SmoothStreamingDrmInitDataProvider(manifestModifier);
    }

    @Override
    @NonNull
    public MediaSource createMediaSource(@NonNull PlayerConfig playerConfiguration,
                                         boolean canUseInitialPositionProvider,
                                         @NonNull PlayerController playerController) {

        // The chunk source reads segments through modifier data source factory 1, while the
        // manifest is loaded through factory 0.
        SsMediaSource.Factory mediaSourceFactory = new SsMediaSource.Factory(
                new DefaultSsChunkSource.Factory(
                        playerController.getModifierDataSourceFactory(1)),
                playerController.getModifierDataSourceFactory(0));


        // Manifest loading and segment loading each get their own retry counter, built from
        // separate network retry configurations.
        mediaSourceFactory.setManifestRetryCounter(
                playerConfiguration.networkConfiguration.manifestRetryConfiguration.toCounter());
        mediaSourceFactory.setSegmentsRetryCounter(
                playerConfiguration.networkConfiguration.segmentsRetryConfiguration.toCounter());

        // Configure the live configuration
        LiveConfiguration liveConfiguration = playerConfiguration.liveConfiguration != null ? playerConfiguration.liveConfiguration :
                SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        // Without a player live configuration, the SDK default supplies the live edge latency used
        // as the live presentation delay.
        mediaSourceFactory.setLivePresentationDelayMs(liveConfiguration.liveEdgeLatencyMs);


        // A position of 0 means no override, so the window keeps its default start; any other
        // value replaces the window start position.
        if (playerConfiguration.positionUs != 0) {
            mediaSourceFactory.setWindowStartPositionOverride(playerConfiguration.positionUs);
        }

        // The factory itself becomes the timeline manager's initial position provider, but only
        // when the caller allows it.
        if (canUseInitialPositionProvider) {
            playerController.getTimelineManager().setInitialPositionProvider(mediaSourceFactory);
        }

        // The player configuration is attached as the media source tag.
        mediaSourceFactory.setTag(playerConfiguration);

        // A CMCD configuration is set only when the controller has a factory, and it is built from
        // this player configuration.
        if (playerController.getCmcdConfigurationFactory() != null) {
            mediaSourceFactory.setCmcdConfiguration(
                    playerController.getCmcdConfigurationFactory().createCmcdConfiguration(playerConfiguration));
        }
        SsMediaSource mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(playerConfiguration.contentUrl));
        // Chunk load events are delivered on the controller's main handler to a
        // ChunkSampleSourceListener.
        mediaSource.addEventListener(playerController.getMainHandler(), new ChunkSampleSourceListener(playerController));
        return mediaSource;
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController,
                                                                 @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // The list always holds three containers, in the order video, audio, subtitle; an
        // exception from any createRenderer call aborts the whole list.
        BasePlayerModelBuilder playerModelBuilder = new BasePlayerModelBuilder();
        List<TrackRendererPlugin.TrackRendererContainer> list = new ArrayList<>();
        list.add(playerModelBuilder.createRenderer(
                playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        list.add(playerModelBuilder.createRenderer(
                playerController, drmConfiguration, TrackRendererPlugin.Type.Audio));
        list.add(playerModelBuilder.createRenderer(
                playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle));
        return list;
    }
}
