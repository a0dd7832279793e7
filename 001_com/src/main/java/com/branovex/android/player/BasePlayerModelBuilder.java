package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.cas.CasConfiguration;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.RendererCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks among the builders of the registered TrackRendererPlugins to create renderers and report
 * their capabilities.
 */
public class BasePlayerModelBuilder {

    @Nullable
    private List<TrackRendererPlugin.TrackRendererBuilder> trackRendererBuilders;

    private static final String TAG = "BasePlayerModelBuilder";

    /**
     * Get the renderer capabilities for a given type
     *
     * @param type               the type to build the renderer for
     * @param drmConfiguration   the drm configuration (optional)
     * @return the renderer capabilities of the matching builder, or null if no builder was found
     */
    @Nullable
    public RendererCapabilities getRendererCapabilities(@NonNull Context context, TrackRendererPlugin.Type type, @Nullable final DrmConfiguration drmConfiguration) {
        RendererCapabilities rendererCapabilities = null;

        // The drm configuration is passed as given here, null included, whereas createRenderer
        // substitutes the SDK default for null.
        TrackRendererPlugin.TrackRendererBuilder builder = getTrackRendererBuilder(type, drmConfiguration);
        if (builder != null) {
            rendererCapabilities = builder.getRendererCapabilities(context, type, drmConfiguration);
        }

        return rendererCapabilities;
    }

    /**
     * Create the renderer for given type
     *
     * @param playerController the player controller
     * @param type             type selected by media item selection
     * @param drmConfiguration the supplied drmConfiguration (or null)
     * @return the created renderer container
     */
    @NonNull
    public TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull PlayerController playerController,
                                                                     @Nullable final DrmConfiguration drmConfiguration,
                                                                     TrackRendererPlugin.Type type) throws BranovexPlayerException {
        TrackRendererPlugin.TrackRendererContainer renderer = null;
        DrmConfiguration drmConfig = drmConfiguration == null ? PlayerSDK.DEFAULT_DRM_CONFIGURATION : drmConfiguration;
        TrackRendererPlugin.TrackRendererBuilder builder = getTrackRendererBuilder(type, drmConfig);
        if (builder != null) {
            // A builder exception is logged with its cause and swallowed. The error thrown below
            // carries no cause, so the log is the only record of it.
            try {
                renderer = builder.createRenderer(type, playerController, drmConfig);
            } catch (BranovexPlayerException e) {
                Log.w(TAG, "Unable to create track renderer for builder " + builder + " with drm configuration " +
                        drmConfig + ": " + e.getMessage(), e);
            }
        }

        if (renderer == null) {
            String msg = drmConfig == null ? "No builder to playback type " + type + " was found!" :
                    "No builder to playback type " + type + " with DRM configuration " + drmConfig + " was found!";
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_NO_RENDERER_FOUND, msg, null);
        }

        return renderer;

    }

    /**
     * Create the renderer for given type of CAS protected content
     *
     * @param playerController the player controller
     * @param casConfiguration the CAS configuration (or null)
     * @param type             type selected by media item selection
     * @return the created renderer container
     */
    @NonNull
    public TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull PlayerController playerController,
                                                                     @Nullable final CasConfiguration casConfiguration,
                                                                     TrackRendererPlugin.Type type) throws BranovexPlayerException {
        TrackRendererPlugin.TrackRendererContainer renderer = null;
        TrackRendererPlugin.TrackRendererBuilder builder = getTrackRendererBuilder(type, casConfiguration);
        if (builder != null) {
            // As for DRM, a builder exception is logged and the error below carries no cause.
            try {
                renderer = builder.createRenderer(type, playerController, casConfiguration);
            } catch (BranovexPlayerException e) {
                Log.w(TAG, "Unable to create track renderer for builder " + builder + " with cas configuration " +
                        casConfiguration + ": " + e.getMessage(), e);
            }
        }

        if (renderer == null) {
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_NO_RENDERER_FOUND, "No builder to playback type " + type + " with CAS configuration " + casConfiguration + " was found!", null);
        }

        return renderer;
    }

    @Nullable
    protected TrackRendererPlugin.TrackRendererBuilder getTrackRendererBuilder(TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration) {
        // Find the best matching renderer for the supplied type. If we can find a default. Take it instead of a non default builder
        TrackRendererPlugin.TrackRendererBuilder rendererBuilder = null;
        TrackRendererPlugin.TrackRendererBuilder defaultBuilder = null;

        for (TrackRendererPlugin.TrackRendererBuilder trackRendererBuilder : getTrackRendererBuilders()) {
            if (trackRendererBuilder.isTypeSupported(type, drmConfiguration)) {
                // The last supporting builder wins unless a supporting default exists; among
                // defaults the last one also wins. For [A, B default, C] all supporting the type,
                // B is chosen. For [A, C] without defaults, C is chosen.
                rendererBuilder = trackRendererBuilder;
                if (trackRendererBuilder.isDefault()) {
                    defaultBuilder = trackRendererBuilder;
                }
            }
        }

        if (defaultBuilder != null) {
            rendererBuilder = defaultBuilder;
        }

        return rendererBuilder;
    }

    /**
     * Same choice as for a DRM configuration: the last supporting builder, unless a supporting
     * default builder exists.
     */
    @Nullable
    protected TrackRendererPlugin.TrackRendererBuilder getTrackRendererBuilder(TrackRendererPlugin.Type type, @Nullable CasConfiguration casConfiguration) {
        TrackRendererPlugin.TrackRendererBuilder rendererBuilder = null;
        TrackRendererPlugin.TrackRendererBuilder defaultBuilder = null;

        for (TrackRendererPlugin.TrackRendererBuilder trackRendererBuilder : getTrackRendererBuilders()) {
            if (trackRendererBuilder.isTypeSupported(type, casConfiguration)) {
                rendererBuilder = trackRendererBuilder;
                if (trackRendererBuilder.isDefault()) {
                    defaultBuilder = trackRendererBuilder;
                }
            }
        }

        return defaultBuilder != null ? defaultBuilder : rendererBuilder;
    }

    @NonNull
    protected List<TrackRendererPlugin.TrackRendererBuilder> getTrackRendererBuilders() {
        // Built once on first use from the plugins registered at that moment. Plugins registered
        // later are not seen by this builder.
        if (trackRendererBuilders == null) {
            this.trackRendererBuilders = new ArrayList<>();
            for (TrackRendererPlugin trackRendererPlugin : PlayerSDK.getTrackRendererPlugins()) {
                this.trackRendererBuilders.add(trackRendererPlugin.create());
            }
        }

        return trackRendererBuilders;
    }
}
