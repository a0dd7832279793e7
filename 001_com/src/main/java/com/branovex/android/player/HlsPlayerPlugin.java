/*
 * HLS playback plugin. It accepts only the HLS content type, supplies no DRM init data provider,
 * and builds video, audio and subtitle renderers plus a metadata renderer. createMediaSource picks
 * HlsInterstitialMediaSource when the experimental interstitial flag is on and HlsMediaSource
 * otherwise. Both branches apply the same data source routing, retry counters, live settings,
 * start position, tag, chunkless preparation, CMCD and event listener, and both attach a clear-key
 * cache that is stored on the player and shared with later sources. Only the interstitial branch
 * also wires the SDK interstitial listener.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsInterstitialMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.ArrayList;
import java.util.List;

public final class HlsPlayerPlugin implements PlayerPlugin {
    private static final String TAG = "ExtractorPlayerPlugin";

    @Override
    public boolean isFormatSupported(int type, @Nullable DrmConfiguration drmConfiguration) {
        // As in the MP4 plugin, the DRM configuration plays no part in this check.
        return type == SdkConsts.CONTENT_TYPE_HLS;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Null until a capability is found; with none the method returns null, not an empty array.
        List<RendererCapabilities> rendererCapabilities = null;

        BasePlayerModelBuilder rendererModelBuilder = new BasePlayerModelBuilder();
        for (TrackRendererPlugin.Type trackType : new TrackRendererPlugin.Type[]{TrackRendererPlugin.Type.Video, TrackRendererPlugin.Type.Audio, TrackRendererPlugin.Type.Subtitle}) {
            RendererCapabilities rendererCapability = rendererModelBuilder.getRendererCapabilities(context, trackType, drmConfiguration);
            if (rendererCapability != null) {
                if (rendererCapabilities == null) {
                    rendererCapabilities = new ArrayList<>();
                }
                rendererCapabilities.add(rendererCapability);
            } else {
                Log.w(TAG, "No renderer capabilities for type " + trackType);
            }
        }

        return rendererCapabilities == null ? null : rendererCapabilities.toArray(new RendererCapabilities[rendererCapabilities.size()]);
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        // HLS content gets no init data provider here, so callers receive null.
        return null;
    }


    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig playerConfig, boolean attachInitialPositionProvider, @NonNull PlayerController player) {
        // The flag is read on each call, so it decides the source type for each source created.
        if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
            // Playlists load through data source factory 0 and every other data type through
            // factory 1; see CustomHlsDataSourceFactory.
            HlsInterstitialMediaSource.Factory mediaSourceFactory = new HlsInterstitialMediaSource.Factory(
                    new CustomHlsDataSourceFactory(player.getModifierDataSourceFactory(0), player.getModifierDataSourceFactory(1))
            );
            mediaSourceFactory.setExtractorFactory(HlsExtractorFactory.DEFAULT);
            // Manifest and segment loads get separate retry counters from the network
            // configuration.
            mediaSourceFactory.setManifestRetryCounter(playerConfig.networkConfiguration.manifestRetryConfiguration.toCounter());
            mediaSourceFactory.setSegmentsRetryCounter(playerConfig.networkConfiguration.segmentsRetryConfiguration.toCounter());
            // Without a live configuration in the player config, the SDK defaults supply all four
            // live settings below.
            LiveConfiguration lc = playerConfig.liveConfiguration != null ? playerConfig.liveConfiguration : SdkConsts.DEFAULT_LIVE_CONFIGURATION;
            mediaSourceFactory.setLiveTailSegmentIndex(lc.hlsLiveTailSegmentIndex);
            mediaSourceFactory.setLiveEdgeLatency(lc.liveEdgeLatencyMs);
            mediaSourceFactory.snapToSegmentStart(lc.snapToSegmentStart);
            mediaSourceFactory.setPlaylistUpdateTargetDurationCoefficient(lc.hlsPlaylistUpdateTargetDurationCoefficient, lc.hlsForcePlaylistUpdateTargetDuration);
            final long positionUs = playerConfig.positionUs;
            // 0 keeps the source's default window start; any other value overrides it.
            if (positionUs != 0) {
                mediaSourceFactory.setWindowStartPositionOverride(positionUs);
            }

            if (attachInitialPositionProvider) {
                // Only when requested does the timeline manager use this factory as its initial
                // position provider.
                player.getTimelineManager().setInitialPositionProvider(mediaSourceFactory);
            }
            mediaSourceFactory.setTag(playerConfig);

            // Chunkless preparation follows the player config flag.
            mediaSourceFactory.setAllowChunklessPreparation(playerConfig.allowHlsChunklessPreparation);

            // CMCD is configured only when the player has a factory; the configuration is built
            // from this player config.
            if (player.getCmcdConfigurationFactory() != null) {
                mediaSourceFactory.setCmcdConfiguration(player.getCmcdConfigurationFactory().createCmcdConfiguration(playerConfig));
            }

            final HlsInterstitialMediaSource source = mediaSourceFactory.createMediaSource(Uri.parse(playerConfig.contentUrl));

            source.addEventListener(player.getMainHandler(), new ChunkSampleSourceListener(player));

            // Registration needs both an SDK listener on the player and a non-null ExoPlayer
            // listener from it; otherwise the source gets none.
            final HlsInterstitialListener sdkHlsInterstitialListener = player.EXPERIMENTAL.getHlsInterstitialListener();
            if (sdkHlsInterstitialListener != null) {
                com.google.android.exoplayer2.source.hls.playlist.HlsInterstitialListener listener = sdkHlsInterstitialListener.getExoListener();
                if (listener != null) {
                    source.setInterstitialListener(listener);
                }
            }

            // Try to get an existing key cache or init a new one and pass it on to subsequently
            // created sources.
            HlsClearKeyCache keyCache = player.getHlsKeyCache();
            // The first source to find no cache creates an in-memory one and stores it on the
            // player, so later sources reuse the same keys instead of starting empty.
            if (keyCache == null) {
                keyCache = new MemoryHlsClearKeyCache();
                player.setHlsKeyCache(keyCache);
            }
            // The source receives the ExoPlayer adapter, which forwards every lookup to the shared
            // SDK cache.
            source.setKeyCache(keyCache.getExoCache());

            return source;
        } else {
            // Same configuration as the interstitial branch, without the interstitial listener.
            HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(
                    new CustomHlsDataSourceFactory(player.getModifierDataSourceFactory(0), player.getModifierDataSourceFactory(1))
            );
            mediaSourceFactory.setExtractorFactory(HlsExtractorFactory.DEFAULT);
            mediaSourceFactory.setManifestRetryCounter(playerConfig.networkConfiguration.manifestRetryConfiguration.toCounter());
            mediaSourceFactory.setSegmentsRetryCounter(playerConfig.networkConfiguration.segmentsRetryConfiguration.toCounter());
            LiveConfiguration lc = playerConfig.liveConfiguration != null ? playerConfig.liveConfiguration : SdkConsts.DEFAULT_LIVE_CONFIGURATION;
            mediaSourceFactory.setLiveTailSegmentIndex(lc.hlsLiveTailSegmentIndex);
            mediaSourceFactory.setLiveEdgeLatency(lc.liveEdgeLatencyMs);
            mediaSourceFactory.snapToSegmentStart(lc.snapToSegmentStart);
            mediaSourceFactory.setPlaylistUpdateTargetDurationCoefficient(lc.hlsPlaylistUpdateTargetDurationCoefficient, lc.hlsForcePlaylistUpdateTargetDuration);
            final long positionUs = playerConfig.positionUs;
            if (positionUs != 0) {
                mediaSourceFactory.setWindowStartPositionOverride(positionUs);
            }

            if (attachInitialPositionProvider) {
                player.getTimelineManager().setInitialPositionProvider(mediaSourceFactory);
            }
            mediaSourceFactory.setTag(playerConfig);

            mediaSourceFactory.setAllowChunklessPreparation(playerConfig.allowHlsChunklessPreparation);

            if (player.getCmcdConfigurationFactory() != null) {
                mediaSourceFactory.setCmcdConfiguration(player.getCmcdConfigurationFactory().createCmcdConfiguration(playerConfig));
            }

            final HlsMediaSource source = mediaSourceFactory.createMediaSource(Uri.parse(playerConfig.contentUrl));

            source.addEventListener(player.getMainHandler(), new ChunkSampleSourceListener(player));

            // Try to get an existing key cache or init a new one and pass it on to subsequently
            // created sources.
            HlsClearKeyCache keyCache = player.getHlsKeyCache();
            if (keyCache == null) {
                keyCache = new MemoryHlsClearKeyCache();
                player.setHlsKeyCache(keyCache);
            }
            // As in the other branch, the shared cache's adapter is attached.
            source.setKeyCache(keyCache.getExoCache());
            return source;
        }
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        BasePlayerModelBuilder rendererModelBuilder = new BasePlayerModelBuilder();

        final List<TrackRendererPlugin.TrackRendererContainer> rendererContainers = new ArrayList<TrackRendererPlugin.TrackRendererContainer>();
        rendererContainers.add(rendererModelBuilder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        rendererContainers.add(rendererModelBuilder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio));
        rendererContainers.add(rendererModelBuilder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle));

        // Metadata output is built for this controller and runs on the main handler's looper.
        final MetadataRenderer metadataRenderer = new MetadataRenderer(new MetadataRendererOutput(playerController), playerController.getMainHandler().getLooper());
        // The metadata renderer is appended last, after the three track renderers, with null as
        // the container's second value.
        rendererContainers.add(new TrackRendererPlugin.TrackRendererContainer(
                metadataRenderer,
                null
        ));

        return rendererContainers;
    }

    /**
     * Routes HlsDataSourceFactory requests to one of two SDK factories by data type.
     */
    private static class CustomHlsDataSourceFactory implements HlsDataSourceFactory {
        private final DataSourceFactory manifestDataSourceFactory;
        private final DataSourceFactory segmentDataSourceFactory;

        CustomHlsDataSourceFactory(DataSourceFactory manifestDataSourceFactory, DataSourceFactory segmentDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
            this.segmentDataSourceFactory = segmentDataSourceFactory;
        }

        @Override
        public DataSource createDataSource(int dataType) {
            // Only manifest requests go to the manifest factory; any other type, such as media,
            // goes to the segment factory.
            if (dataType == C.DATA_TYPE_MANIFEST) {
                return manifestDataSourceFactory.createDataSource();
            } else {
                return segmentDataSourceFactory.createDataSource();
            }
        }
    }
}
