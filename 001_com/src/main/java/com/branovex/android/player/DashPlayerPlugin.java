/*
 * Provides DASH playback for the player: it accepts only the DASH content type, reports renderer
 * capabilities, builds renderer containers and creates an ExoPlayer DashMediaSource for a
 * PlayerConfig. createMediaSource takes the live configuration (or the SDK default), the network
 * retry settings and the PlayerController's data source factories, source selectors and DRM
 * session managers, and passes them to a DashMediaSource.Factory that uses a custom MPDParser. The
 * controller is what ties the calls together: it supplies the main handler for source events and
 * metadata output. When a DRM context is being created, the controller's timeline manager also
 * receives the factory as its initial position provider. Capability lookup and renderer creation
 * are both handed to a new BasePlayerModelBuilder on each call.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;
import com.google.android.exoplayer2.upstream.RetryCounter;

import java.util.ArrayList;
import java.util.List;

public final class DashPlayerPlugin implements PlayerPlugin {
    private static final String TAG = "DashPlayerPlugin";

    @Override
    public boolean isFormatSupported(int streamType, @Nullable DrmConfiguration dc) {
        // 0 is the DASH container type
        return streamType == SdkConsts.CONTENT_TYPE_DASH;
    }

    /**
     * Looks up video, audio and subtitle capabilities in that order. A type with no capabilities
     * is logged and left out, so the array can hold fewer than three entries, and null is returned
     * instead of an empty array when none are found.
     */
    @Override
    @Nullable
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context,
                                                          @Nullable DrmConfiguration drmConfig) {
        final BasePlayerModelBuilder builder = new BasePlayerModelBuilder();

        final List<RendererCapabilities> rcs = new ArrayList<>();
        final RendererCapabilities videoCaps = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Video, drmConfig);
        if (videoCaps != null) {
            rcs.add(videoCaps);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Video);
        }

        final RendererCapabilities audioCaps = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Audio, drmConfig);
        if (audioCaps != null) {
            rcs.add(audioCaps);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Audio);
        }

        final RendererCapabilities subtitleCaps = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Subtitle, drmConfig);
        if (subtitleCaps != null) {
            rcs.add(subtitleCaps);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Subtitle);
        }

        return !rcs.isEmpty() ? rcs.toArray(new RendererCapabilities[rcs.size()]) : null;
    }

    /**
     * Returns a new provider on each call, wrapping the given manifest modifier.
     */
    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        return new DashDrmInitDataProvider(manifestModifier);
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig config, boolean createDrmContext, @NonNull PlayerController manager) {
        // A null liveConfiguration falls back to SdkConsts.DEFAULT_LIVE_CONFIGURATION. liveDelayMs
        // stays -1 unless liveEdgeLatencyMs holds another value, and that value is later handed to
        // setLivePresentationDelayMs.
        final LiveConfiguration lc = config.liveConfiguration != null ? config.liveConfiguration : SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        int liveDelayMs = -1;
        if (lc.liveEdgeLatencyMs != -1) {
            liveDelayMs = lc.liveEdgeLatencyMs;
        }

        final boolean mergeVideoTracks = config != null ? config.mergeVideoTracks : PlayerSDK.MERGE_VIDEO_TRACKS;
        // Support MPD workarounds
        final boolean AST_TIMESYNC_ALIGN_PTS_TO_SEGMENT_START = lc.snapToSegmentStart;
        // The offset overwrite goes to the MPDParser below and the timesync safety margin goes to
        // the factory constructor, next to the segment-start alignment flag.
        final long availabilityStartTimeOffsetOverwriteMs = lc.availabilityStartTimeOffsetOverwriteMs != com.google.android.exoplayer2.C.TIME_UNSET ? lc.availabilityStartTimeOffsetOverwriteMs : com.google.android.exoplayer2.C.TIME_UNSET;
        final long timesyncSafetyMs = lc.timesyncSafetyMs != 0 ? lc.timesyncSafetyMs : 0;

        // data source factory type 1 is for segments, 0 for the manifest
        final DashMediaSource.Factory mediaSourceFactory = new DashMediaSource.Factory(
                new DefaultDashChunkSource.Factory(manager.getModifierDataSourceFactory(1)),
                manager.getModifierDataSourceFactory(0),
                AST_TIMESYNC_ALIGN_PTS_TO_SEGMENT_START, timesyncSafetyMs);

        // maxOfMin is 0 by default and becomes Long.MAX_VALUE when subtitleSubSampleType is 2. The
        // same value is given to both the MPDParser and createMediaSource.
        long maxOfMin = 0;
        if (config.subtitleSubSampleType == 2) {
            maxOfMin = Long.MAX_VALUE;
        }

        // Manifest and segment requests get separate retry counters built from the network
        // configuration, and the whole config is attached as the source tag.
        mediaSourceFactory.setManifestRetryCounter(config.networkConfiguration.manifestRetryConfiguration.toCounter());
        mediaSourceFactory.setSegmentsRetryCounter(config.networkConfiguration.segmentsRetryConfiguration.toCounter());
        mediaSourceFactory.setTag(config);
        // A CMCD configuration is set only when the controller has a factory for it, and that
        // factory builds one from this config.
        if (manager.getCmcdConfigurationFactory() != null) {
            mediaSourceFactory.setCmcdConfiguration(manager.getCmcdConfigurationFactory().createCmcdConfiguration(config));
        }
        // With an external selector, each source error is passed to it together with the failing
        // URL. A returned SourceData is converted to the media source's type and a null result
        // stays null. The retry counter argument is not passed on.
        final ExternalSourceSelector externalSourceSelector = manager.getExternalSourceSelector();
        if (externalSourceSelector != null) {
            mediaSourceFactory.setSourceErrorListener(new MediaSource.SourceErrorListener() {
                @Nullable
                @Override
                public SourceData onError(@NonNull String url, @NonNull Exception e, @NonNull RetryCounter retryCounter) {
                    ExternalSourceSelector.SourceData sd = externalSourceSelector.onError(url, e);
                    return sd != null ? sd.convert() : null;
                }
            });
        }
        mediaSourceFactory.setSourceSelectorFactory(manager.getInternalSourceSelectorFactory());
        mediaSourceFactory.setLivePresentationDelayMs(liveDelayMs);
        final long minManifestUpdatePeriodMs = lc.minManifestUpdatePeriodMs;
        mediaSourceFactory.setManifestParser(
                new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, mergeVideoTracks,
                        minManifestUpdatePeriodMs,
                        availabilityStartTimeOffsetOverwriteMs,
                        maxOfMin));

        // A custom UTC timing element is rebuilt as an ExoPlayer UtcTimingElement from its scheme
        // and value, and its force flag is passed along with it.
        final CustomUtcTimingElement customUtcTimingElement = lc.customUtcTimingElement;
        if (customUtcTimingElement != null) {
            mediaSourceFactory.setCustomUTCTimingElement(new UtcTimingElement(customUtcTimingElement.schemeIdUri, customUtcTimingElement.value), customUtcTimingElement.force);
        }
        // Only a positive notify interval is applied; zero or a negative value leaves the
        // factory's own setting.
        if (lc.notifyManifestIntervalMs > 0) {
            mediaSourceFactory.setNotifyManifestIntervalMs(lc.notifyManifestIntervalMs);
        }
        mediaSourceFactory.setClipPeriods(config != null ? config.clipPeriods : PlayerSDK.CLIP_PERIODS);
        mediaSourceFactory.setForceInStreamDrmInitData(config != null ? config.forceInStreamDrmInitData : PlayerSDK.FORCE_IN_STREAM_DRM_INIT_DATA);
        // Trick-play adaptation grouping is switched off unconditionally.
        mediaSourceFactory.setGroupTrickPlayAdaptations(false);

        mediaSourceFactory.setEnableWorkaroundEveryVideoFrameIsSyncFrame(config != null ? config.enableWorkaroundEveryVideoFrameIsSyncFrame : PlayerSDK.ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME);
        // A positionUs of 0 leaves the window start position as the source computes it; any other
        // value overrides it.
        if (config.positionUs != 0) {
            mediaSourceFactory.setWindowStartPositionOverride(config.positionUs);
        }
        // DRM session managers are set for video and audio only, each taken from the controller
        // for its track type.
        mediaSourceFactory.setVideoDrmSessionManager(manager.getDrmSessionManager(TrackRendererPlugin.Type.Video));
        mediaSourceFactory.setAudioDrmSessionManager(manager.getDrmSessionManager(TrackRendererPlugin.Type.Audio));

        // The factory becomes the timeline manager's initial position provider only when a DRM
        // context is being created.
        if (createDrmContext) {
            manager.getTimelineManager().setInitialPositionProvider(mediaSourceFactory);
        }

        // Every setter above acts on the factory, so all of them must run before this call builds
        // the source from the parsed content URL.
        final DashMediaSource dms = mediaSourceFactory.createMediaSource(Uri.parse(config.contentUrl), maxOfMin);

        // Source events are delivered on the controller's main handler to a listener bound to the
        // same controller.
        dms.addEventListener(manager.getMainHandler(), new ChunkSampleSourceListener(manager));
        return dms;
    }

    /**
     * Renderers are added in the order video, audio, subtitle, image (when available) and then
     * metadata. A creation exception for video, audio or subtitle propagates to the caller. An
     * image renderer failure is only logged, so the metadata renderer is still appended last.
     */
    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController manager, @Nullable DrmConfiguration drmConfig) throws BranovexPlayerException {
        final BasePlayerModelBuilder builder = new BasePlayerModelBuilder();

        final List<TrackRendererPlugin.TrackRendererContainer> renderers = new ArrayList<>();
        renderers.add(builder.createRenderer(manager, drmConfig, TrackRendererPlugin.Type.Video));
        renderers.add(builder.createRenderer(manager, drmConfig, TrackRendererPlugin.Type.Audio));
        renderers.add(builder.createRenderer(manager, drmConfig, TrackRendererPlugin.Type.Subtitle));
        try {
            renderers.add(builder.createRenderer(manager, drmConfig, TrackRendererPlugin.Type.Image));
        } catch (BranovexPlayerException e) {
            Log.w(TAG, e.getMessage() + " Maybe you forgot to register the thumbnails plugin!");
        }

        // Metadata output goes through MetadataRendererOutput on the main handler's looper, and
        // its container gets null as the second argument.
        final MetadataRenderer metadataRenderer = new MetadataRenderer(new MetadataRendererOutput(manager), manager.getMainHandler().getLooper());
        renderers.add(new TrackRendererPlugin.TrackRendererContainer(metadataRenderer, null));
        return renderers;
    }

}
