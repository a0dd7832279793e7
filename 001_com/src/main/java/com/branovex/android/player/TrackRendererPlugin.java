package com.branovex.android.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.cas.CasConfiguration;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.RendererCapabilities;

/**
 * A plugin API to create custom player renderer
 */
public interface TrackRendererPlugin {
    enum Type {
        Video,
        Audio,
        Subtitle,
        DtsAudio,
        Other,
        Image
    }

    /**
     * Builders are queried per type and DRM configuration. createRenderer may still return null
     * for a type reported as supported, so callers must handle null.
     */
    interface TrackRendererBuilder {
        /**
         * Returns {@code true} if this builder can create renderers of the given type.
         */
        boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration);

        /**
         * Creates a new renderer based on the given type.
         *
         * @param type                The type for which a renderer must be created
         * @param playerController    the owning PlayerController
         * @param drmConfiguration    The DRM configuration in case DRM is needed
         * @return A new renderer or {@code null} if the given type could not be instantiated
         */
        @Nullable
        TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController,
                                              @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException;

        /**
         * Returns {@code true} if this builder can create renderers of the given type for CAS
         * protected content. Builders without CAS support keep this default, which returns
         * {@code false}.
         */
        default boolean isTypeSupported(@NonNull Type type, @Nullable CasConfiguration casConfiguration) {
            return false;
        }

        /**
         * Creates a new renderer for CAS protected content. Builders without CAS support keep
         * this default, which returns {@code null}.
         *
         * @param type             The type for which a renderer must be created
         * @param playerController the owning PlayerController
         * @param casConfiguration The CAS configuration
         * @return A new renderer or {@code null} if the given type could not be instantiated
         */
        @Nullable
        default TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController,
                                                      @Nullable CasConfiguration casConfiguration) throws BranovexPlayerException {
            return null;
        }

        /**
         * @return The RendererCapabilities for the given renderer type. Can be {@code null} if the given
         * type is not supported by this TrackRendererBuilder.
         */
        @Nullable
        RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type,
                                                     @Nullable DrmConfiguration drmConfiguration);

        /**
         * Denotes if a TrackRendererBuilder is the default builder. A default builder is not specialized
         * in a certain renderer. Instead all custom builders are able to handle some renderers and the default
         * builder can be used as fallback if no other builder can handle a renderer.
         *
         * @return {@code true} if this is the default TrackRendererBuilder
         */
        boolean isDefault();
    }

    /**
     * Pairs a created renderer with an optional view id. Both fields are final and set only in the
     * constructor.
     */
    final class TrackRendererContainer {
        @NonNull
        public final BaseRenderer renderer;

        @Nullable
        public final Integer viewId;

        /**
         * Nothing here checks for null; the NonNull on renderer is only an annotation.
         */
        public TrackRendererContainer(@NonNull BaseRenderer renderer, @Nullable Integer viewId) {
            this.renderer = renderer;
            this.viewId = viewId;
        }
    }

    /**
     * Entry point of the plugin: must return a builder, never null.
     */
    @NonNull
    TrackRendererBuilder create();
}
