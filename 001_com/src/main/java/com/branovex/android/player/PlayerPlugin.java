package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;

import java.util.List;

/**
 * Supplies the media source, renderers and DRM capabilities for the content formats that it
 * reports as supported.
 */
public interface PlayerPlugin {
    /**
     * Checks if the given format is supported for this plugin.
     *
     * @param contentFormat the content format
     * @param drmConfig     the DRM configuration, may be null if no DRM is used
     * @return true, if this plugin can handle the current format
     */
    boolean isFormatSupported(int contentFormat, @Nullable DrmConfiguration drmConfig);

    /**
     * Gets the renderer's capabilities. Used to e.g. check if a given codec is supported on the platform.
     *
     * @param context   the app's context
     * @param drmConfig the DRM configuration, may be null if no DRM is used
     * @return the renderer capabilities or null
     */
    @Nullable
    RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfig);

    /**
     * Provides a DRM init data provider for this plugin to handle ads.
     *
     * @param manifestModifier use this to prepare potential ad media sources before passing them to
     *                         the constructor of DrmInitDataProvider.
     * @return the drm init data provider or null if the plugin does not support ads
     */
    @Nullable
    DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier);

    /**
     * Creates a {@link MediaSource} based on the {@link PlayerConfig}.
     *
     * @param config             the player's configuration object
     * @param disableAnalytics   true, if analytics are disabled
     * @param playerController the player controller instance
     * @return the {@link MediaSource} to be used in ExoPlayer for playback
     */
    @NonNull
    MediaSource createMediaSource(@NonNull PlayerConfig config, boolean disableAnalytics, @NonNull PlayerController playerController);

    /**
     * Creates a list of {@link TrackRendererPlugin.TrackRendererContainer}'s.
     *
     * @param playerController the player controller instance
     * @param drmConfig        the DRM configuration, may be null if no DRM is used
     * @return the list of {@link TrackRendererPlugin.TrackRendererContainer}'s to be enabled in
     * ExoPlayer for playback
     */
    @NonNull
    List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers
    (@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfig) throws BranovexPlayerException;

    /**
     * Used to initialize the ads before creating a player.
     */
    abstract class DrmInitDataProvider<T extends FilterableManifest> {
        /**
         * When null, manifests pass through onManifest unchanged.
         */
        @Nullable
        private final ManifestModifier<T> manifestModifier;

        /**
         * No modifier is set, so loaded manifests are never altered.
         */
        public DrmInitDataProvider() {
            this.manifestModifier = null;
        }

        /**
         * The modifier may be null; this behaves the same as the no-argument constructor.
         */
        public DrmInitDataProvider(@Nullable ManifestModifier<T> manifestModifier) {
            this.manifestModifier = manifestModifier;
        }

        /**
         * @param url          the media url
         * @param withDrm      true, if this url will play DRM protected
         * @param dataSource   the data source with all available media filters applied
         * @param sourceSelectorFactory the source selector factory
         * @return the related init data
         * @throws Exception if loading the init data fails
         */
        @NonNull
        abstract DrmInitDataContainer loadDrmInitData(@NonNull String url, boolean withDrm, @NonNull DataSourceFactory dataSource,
                                                      @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception;

        /**
         * Subclasses pass a manifest through here. It returns the modifier's result, which may be
         * a different instance, or the argument itself when no modifier was given.
         */
        protected T onManifest(T manifest) {
            if (manifestModifier != null) {
                return manifestModifier.onManifest(manifest);
            } else {
                return manifest;
            }
        }
    }
}
