/*
 * Plays content type 5 by reading the ad from its URL as progressive media and handing its tracks
 * to the renderers of the shared HybridAdTrackRendererPlugin. Because that plugin instance is
 * shared, its current state decides whether createRendererContainers succeeds. This plugin
 * advertises no renderer capabilities and no DRM init data provider.
 */
package com.branovex.android.hybridads;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.ManifestModifier;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a hybrid ad (content type 5): the ad file is read as progressive media and its video and
 * audio go to the renderers of the {@link HybridAdTrackRendererPlugin}, that is to the ad player of
 * the tuner HAL.
 */
public class HybridAdPlayerPlugin implements PlayerPlugin {

    private static final int CONTENT_TYPE_HYBRID_AD = 5;

    private final HybridAdTrackRendererPlugin trackRendererPlugin;

    public HybridAdPlayerPlugin(@NonNull HybridAdTrackRendererPlugin trackRendererPlugin) {
        this.trackRendererPlugin = trackRendererPlugin;
    }

    @Override
    public boolean isFormatSupported(int contentFormat, @Nullable DrmConfiguration drmConfig) {
        // The DRM configuration is ignored; only the content type decides.
        return contentFormat == CONTENT_TYPE_HYBRID_AD;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfig) {
        // An empty array rather than null: no capabilities are advertised for the ad renderers.
        return new RendererCapabilities[0];
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        return null;
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig config, boolean disableAnalytics, @NonNull PlayerController playerController) {
        // DefaultExtractorsFactory picks the container extractor by sniffing the file, so the ad
        // is not limited to a single container format.
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                playerController.getModifierDataSourceFactory(1), new DefaultExtractorsFactory());
        // The config becomes the source's tag, which ExoPlayer exposes on the timeline windows of
        // this source.
        factory.setTag(config);
        return factory.createMediaSource(Uri.parse(config.contentUrl));
    }

    /**
     * The ad's video and audio renderers; fails while the ad player info or the ad layout is
     * missing.
     */
    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController,
                                                                                     @Nullable DrmConfiguration drmConfig) throws BranovexPlayerException {
        // A single builder creates both renderers, so they share the renderer plugin's current ad
        // player state.
        TrackRendererPlugin.TrackRendererBuilder builder = trackRendererPlugin.create();
        List<TrackRendererPlugin.TrackRendererContainer> containers = new ArrayList<>();
        // Video is built first and then audio, so the returned list is always in that order.
        for (TrackRendererPlugin.Type type : new TrackRendererPlugin.Type[]{TrackRendererPlugin.Type.Video, TrackRendererPlugin.Type.Audio}) {
            TrackRendererPlugin.TrackRendererContainer container = builder.createRenderer(type, playerController, drmConfig);
            // The builder returns null when the ad player info or the ad view is unset. The first
            // null aborts the loop with the exception, so a partial list is never returned.
            if (container == null) {
                throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_NO_RENDERER_FOUND, "No hybrid ad renderer for " + type
                        + ": the ad player info and the ad layout must be set first", null);
            }
            containers.add(container);
        }
        return containers;
    }
}
