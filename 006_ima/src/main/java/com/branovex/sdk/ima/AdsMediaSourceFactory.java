/*
 * Builds ExoPlayer media sources for ad creatives that the ads loader passes in as URIs, reusing
 * the host player's content pipeline through the given PlayerController. createMediaSource first
 * resolves a PlayerConfig from the URI. When detection throws, it retries with the SDK-wide
 * fallback content type. It then checks the registered player plugins in turn and builds the
 * source with the first plugin that accepts the content type and DRM setup. The setter overrides
 * return the factory unchanged, so chained configuration calls have no effect on the sources it
 * produces.
 */
package com.branovex.sdk.ima;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.logutils.Log;
import com.branovex.utils.StringUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;

import java.util.List;

final class AdsMediaSourceFactory implements MediaSourceFactory {
    private static final String TAG = "AdsMediaSourceFactory";

    /**
     * Controller that does the actual source creation; this factory only picks the config and
     * plugin it passes in.
     */
    @NonNull
    private final PlayerController controller;

    AdsMediaSourceFactory(@NonNull PlayerController controller) {
        this.controller = controller;
    }

    @NonNull
    @Override
    public MediaSourceFactory setStreamKeys(@Nullable List<StreamKey> streamKeys) {
        return this;
    }

    @NonNull
    @Override
    public MediaSourceFactory setDrmSessionManager(@Nullable DrmSessionManager<?> drmSessionManager) {
        return this;
    }

    @NonNull
    @Override
    public MediaSourceFactory setInitialPositionProvider(@Nullable DefaultPositionProvider defaultPositionProvider) {
        return this;
    }

    @Nullable
    @Override
    public MediaSource createMediaSource(@NonNull Uri adCreativeUri) {
        // detect the content type from the URI, falling back to the configured creative format
        PlayerConfig playerConfig;
        try {
            // The single-argument builder detects the content type from the URI; an
            // IllegalArgumentException here is treated as a failed detection and sends control to
            // the fallback path.
            playerConfig = new PlayerConfig.Builder(adCreativeUri.toString()).get();
        } catch(IllegalArgumentException e) {
            final int fallbackContentType = PlayerSDK.AD_SETTINGS.creativeFormatFallback;
            // -1 means the fallback is disabled
            if (fallbackContentType == -1) {
                Log.w(TAG, "Unable to detect ad creative format and fallback is disabled: " + adCreativeUri);
                return null;
            }

            Log.i(TAG, "Unable to detect ad creative format from URI, using fallback: " + StringUtils.contentTypeToString(fallbackContentType));

            // retry with fallback content type
            final PlayerConfig.Builder fallbackBuilder = new PlayerConfig.Builder(adCreativeUri.toString())
                    .contentType(fallbackContentType);
            playerConfig = fallbackBuilder.get();
        }

        // Plugins are checked in the order the SDK returns them, so when several support a format
        // the earliest one builds the source.
        for (PlayerPlugin playerPlugin : PlayerSDK.getPlayerPlugins()) {
            if (playerPlugin.isFormatSupported(playerConfig.contentType, playerConfig.drmConfiguration)) {
                final MediaSource mediaSource = controller.createContentMediaSource(playerConfig,
                        false, playerPlugin);
                return mediaSource;
            }
        }

        Log.w(TAG, "No PlayerPlugin found for content type: " + StringUtils.contentTypeToString(playerConfig.contentType) + ", ad creative: " + adCreativeUri);
        // Null reaches the caller both here and when the fallback is disabled.
        return null;
    }

    @NonNull
    @Override
    public int[] getSupportedTypes() {
        // A new array is built on each call, so a caller may modify the result without affecting
        // later calls.
        return new int[] {
            C.TYPE_DASH,
            C.TYPE_HLS,
            C.TYPE_OTHER,
            C.TYPE_SS
        };
    }
}
