/*
 * Plugin for progressive MP4 playback. It accepts only the MP4 content type and uses
 * BasePlayerModelBuilder to report renderer capabilities and build renderers for video, audio and
 * subtitle tracks. It supplies an ExtractorInitDataProvider so DRM init data can be read from the
 * file itself. createMediaSource wraps a ProgressiveMediaSource.Factory built on
 * DefaultExtractorsFactory, copies retry, DRM, start position and tag settings from the player and
 * its config, then registers a listener that reports on the main handler.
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
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;

final class ExtractorPlayerPlugin implements PlayerPlugin {
    private static final String TAG = "ExtractorPlayerPlugin";

    @Override
    public boolean isFormatSupported(int type, @Nullable DrmConfiguration drmConfiguration) {
        // The DRM configuration plays no part; the decision rests on the content type alone.
        return type == SdkConsts.CONTENT_TYPE_MP4;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Stays null until a capability is found, so with none at all the method returns null
        // rather than an empty array.
        List<RendererCapabilities> rendererCapabilities = null;

        BasePlayerModelBuilder rendererModelBuilder = new BasePlayerModelBuilder();
        // The order video, audio, subtitle fixes the order of the returned array; a missing type
        // is skipped and logged, so no subtitle capability yields a two-element array.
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
        // A fresh provider on each call, since the provider keeps the reported format as instance
        // state.
        return new ExtractorInitDataProvider();
    }


    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig playerConfig, boolean attachInitialPositionProvider, @NonNull PlayerController player) {
        // Data source factory index 1, the same index HlsPlayerPlugin uses for segment data.
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(
                player.getModifierDataSourceFactory(1),
                new DefaultExtractorsFactory()
        );
        // The segment retry settings govern retries of the progressive download.
        mediaSourceFactory.setRetryCounter(playerConfig.networkConfiguration.segmentsRetryConfiguration.toCounter());

        // Video and audio tracks each get their own DRM session manager from the player.
        mediaSourceFactory.setVideoDrmSessionManager(player.getDrmSessionManager(TrackRendererPlugin.Type.Video));
        mediaSourceFactory.setAudioDrmSessionManager(player.getDrmSessionManager(TrackRendererPlugin.Type.Audio));
        final long positionUs = playerConfig.positionUs;
        // A position of 0 leaves the factory's default window start; any other value overrides it,
        // so 5,000,000 µs starts five seconds in.
        if (positionUs != 0) {
            mediaSourceFactory.setWindowStartPositionOverride(positionUs);
        }

        // Only when asked does the timeline manager get this factory as its initial position
        // provider.
        if (attachInitialPositionProvider) {
            player.getTimelineManager().setInitialPositionProvider(mediaSourceFactory);
        }
        // The player config becomes the tag of the created source.
        mediaSourceFactory.setTag(playerConfig);

        final ProgressiveMediaSource source = mediaSourceFactory.createMediaSource(Uri.parse(playerConfig.contentUrl));
        // Load events from the source are delivered on the player's main handler.
        source.addEventListener(player.getMainHandler(), new ChunkSampleSourceListener(player));

        return source;
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        BasePlayerModelBuilder rendererModelBuilder = new BasePlayerModelBuilder();

        final List<TrackRendererPlugin.TrackRendererContainer> rendererContainers = new ArrayList<TrackRendererPlugin.TrackRendererContainer>();
        // Renderer order is video, audio, subtitle; unlike the HLS plugin, no metadata renderer is
        // added.
        rendererContainers.add(rendererModelBuilder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        rendererContainers.add(rendererModelBuilder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio));
        rendererContainers.add(rendererModelBuilder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle));

        return rendererContainers;
    }
}
