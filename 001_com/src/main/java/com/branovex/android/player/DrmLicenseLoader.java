package com.branovex.android.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Can be used to load and prefetch DRM licenses for the given content.
 */
public class DrmLicenseLoader {

    private static final String TAG = "DrmLicenseLoader";
    /**
     * Message codes handled on the license-loader thread. Load, remove and error shutdown each go
     * through this single thread in order.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_FETCH = 1;
    private static final int MSG_DELETE = 2;

    private final Handler licenseLoaderHandler;
    private final PlayerPlugin playerPlugin;
    private final PlayerController playerController;
    @Nullable
    private final String contentUrl;
    private final boolean mergeVideoTracks;
    @NonNull
    private final DrmConfiguration drmConfiguration;
    private final Callback callback;
    private final ManifestModifier manifestModifier;
    @NonNull
    private final InternalSourceSelector.Factory sourceSelectorFactory;
    private HandlerThread licenseLoaderThread;

    /**
     * Each instance starts its own HandlerThread. The thread quits after one fetch or delete, or
     * on a player error, so an instance serves one operation only.
     */
    private DrmLicenseLoader(@NonNull PlayerPlugin playerPlugin, @NonNull PlayerController playerController, @Nullable String contentUrl, boolean mergeVideoTracks, @NonNull DrmConfiguration drmConfiguration, @NonNull final Callback callback, @Nullable ManifestModifier manifestModifier, @Nullable InternalSourceSelector.Factory sourceSelectorFactory) {
        this.playerPlugin = playerPlugin;
        this.playerController = playerController;
        this.contentUrl = contentUrl;
        this.mergeVideoTracks = mergeVideoTracks;
        this.drmConfiguration = drmConfiguration;
        this.callback = callback;
        licenseLoaderThread = new HandlerThread("license-loader");
        licenseLoaderThread.start();
        licenseLoaderHandler = new Handler(licenseLoaderThread.getLooper(), new HandlerCallback());
        this.manifestModifier = manifestModifier;
        if (sourceSelectorFactory != null) {
            this.sourceSelectorFactory = sourceSelectorFactory;
        } else {
            this.sourceSelectorFactory = PlayerSDK.DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY;
        }
        // Player errors reach the callback and also shut down the loader thread.
        playerController.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(@NonNull BranovexPlayerException error) {
                callback.onError(error);
                DrmLicenseLoader.this.close();
            }
        });
    }

    /**
     * @see {@link #fetchLicense(PlayerConfig, KeyStore)}
     */
    public static boolean fetchLicense(@NonNull Bundle playbackBundle, @NonNull final KeyStore keyStore) {
        return fetchLicense(new PlayerConfig.Builder(playbackBundle).get(), keyStore);
    }

    /**
     * Fetches the DRM license for current playback configuration and uses the provided key store
     * (@see {@link KeyStore} to store it. Can only be used if the {@link DrmConfiguration} contains
     * an 'offlineId'.
     * <p>
     * Use this if the regular online playback should receive the keys from this provided key store.
     * Can be useful if you want to check if the license/key is present or not.
     * If the keyStore is blocking most HTTP request are made to populate it.
     * DO NOT call this method on the UI Thread for "synchronous" {@link KeyStore}.
     * </p>
     */
    public static boolean fetchLicense(@NonNull PlayerConfig playerConfig, @NonNull final KeyStore keyStore) {
        // We return false for DRM configurations without offline support
        if (playerConfig.drmConfiguration == null) {
            return false;
        }
        if (playerConfig.drmConfiguration.offlineId == null) {
            return false;
        }
        // Starts with no permits. Both success and error release one, so acquire blocks until
        // either happens. onLicenseRemoved does not release, because only load is used here.
        final Semaphore lock = new Semaphore(0);
        DrmLicenseLoader drmLicenseLoader = new Builder(PlayerSDK.getContext(), playerConfig, new DrmLicenseLoader.Callback() {

            @Override
            public void onLicenseLoaded() {
                lock.release();
            }

            @Override
            public void onLicenseRemoved() {
            }

            @Override
            public void onError(BranovexPlayerException exception) {
                lock.release();
            }
        }).get();
        // The global default key store is set before load so the fetch stores its keys there. It
        // is not restored afterwards.
        PlayerSDK.DEFAULT_KEY_STORE = keyStore;
        drmLicenseLoader.load();
        try {
            // Blocks the calling thread until the background fetch reports a result.
            lock.acquire();
        } catch (InterruptedException e) {
            // On interrupt the method returns false while the fetch keeps running on its own
            // thread.
            return false;
        }
        // The result depends only on the key store holding an entry for offlineId. A failed fetch
        // still returns true if a key was already present.
        return keyStore.get(playerConfig.drmConfiguration.offlineId) != null;
    }

    /**
     * A content URL is required for loading. Renderer creation runs on the calling thread, and its
     * failure is only logged; the fetch is posted anyway.
     */
    public void load() {
        if (contentUrl == null) {
            throw new NullPointerException("No URL to content specified");
        }
        try {
            playerPlugin.createRendererContainers(playerController, drmConfiguration);
        } catch (BranovexPlayerException exception) {
            Log.e(TAG, "Error while creating renderers: " + exception.getMessage());
        }
        licenseLoaderHandler.obtainMessage(MSG_FETCH).sendToTarget();
    }

    /**
     * Unlike load, removal needs no content URL.
     */
    public void remove() {
        try {
            playerPlugin.createRendererContainers(playerController, drmConfiguration);
        } catch (BranovexPlayerException exception) {
            Log.e(TAG, "Error while creating renderers: " + exception.getMessage());
        }
        licenseLoaderHandler.obtainMessage(MSG_DELETE).sendToTarget();

    }

    private void close() {
        licenseLoaderHandler.obtainMessage(MSG_SHUTDOWN).sendToTarget();
    }

    /**
     * Runs on the license-loader thread. Without a DrmInitDataProvider, fetchLicenses is called
     * with null init data for both tracks.
     */
    private void fetchLicense() {

        try {
            DrmInitData videoDrmInitData = null;
            DrmInitData audioDrmInitData = null;

            PlayerPlugin.DrmInitDataProvider drmInitDataProvider =
                    playerPlugin.createDrmInitDataProvider(manifestModifier);
            if (drmInitDataProvider != null) {
                DrmInitDataContainer drmInitDataContainer =
                        drmInitDataProvider.loadDrmInitData(
                                contentUrl,
                                mergeVideoTracks,
                                playerController.getModifierDataSourceFactory(0),
                                sourceSelectorFactory);
                videoDrmInitData = drmInitDataContainer.videoDrmInitData;
                audioDrmInitData = drmInitDataContainer.audioDrmInitData;
            }
            playerController.fetchLicenses(videoDrmInitData, audioDrmInitData);
            // This call is inside the try block, so an exception thrown by the callback is itself
            // reported through onError.
            callback.onLicenseLoaded();
        } catch (final BranovexPlayerException branovexPlayerException) {
            callback.onError(branovexPlayerException);
        } catch (final Exception e) {
            // Anything other than a BranovexPlayerException is wrapped, so the callback only ever
            // receives BranovexPlayerException.
            callback.onError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "Error while fetching license", e));
        } finally {
            // The controller is destroyed and the thread shut down on every outcome, so the loader
            // cannot be reused.
            playerController.destroy();
            this.close();
        }
    }

    private void deleteLicense() {
        try {
            playerController.removeLicense();
            callback.onLicenseRemoved();
        } catch (final Exception e) {
            callback.onError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "Error while removing license", e));
        } finally {
            playerController.destroy();
            this.close();
        }
    }

    /**
     * The first registered plugin that supports the format wins. Returns null when none does.
     */
    @Nullable
    private static PlayerPlugin findPlayerPlugin(int contentType, @Nullable DrmConfiguration
            drmConfiguration) {
        PlayerPlugin playerPlugin = null;
        for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isFormatSupported(contentType, drmConfiguration)) {
                playerPlugin = plugin;
                break;
            }
        }
        return playerPlugin;
    }

    /**
     * Results of load and remove are delivered on the license-loader thread, not the thread that
     * started them.
     */
    public interface Callback {
        void onLicenseLoaded();

        void onLicenseRemoved();

        void onError(final BranovexPlayerException exception);
    }

    /**
     * Use this {@link Builder} to get a valid {@link DrmLicenseLoader} instance.
     */
    public static class Builder {
        @Nullable
        private final String contentUrl;
        private final DrmConfiguration drmConfiguration;
        private final Callback callback;
        private final PlayerController playerController;
        private int contentType;
        private boolean mergeVideoTracks;
        private ManifestModifier manifestModifier;
        @Nullable
        private InternalSourceSelector.Factory sourceSelectorFactory;
        @NonNull
        private final List<RequestModifier> requestModifiers;
        @NonNull
        private final List<ResponseModifier> responseModifiers;

        /**
         * contentType -1 means it is guessed from the URL in get(). The Builder owns a new
         * PlayerController, which the loader destroys after its single operation.
         */
        public Builder(@NonNull Context context, @Nullable String contentUrl, @NonNull DrmConfiguration drmConfiguration, @NonNull Callback callback) {
            this.contentUrl = contentUrl;
            this.drmConfiguration = drmConfiguration;
            this.callback = callback;
            this.contentType = SdkConsts.CONTENT_TYPE_UNKNOWN;
            this.mergeVideoTracks = PlayerSDK.MERGE_VIDEO_TRACKS;
            this.playerController = new PlayerController(context);
            requestModifiers = new ArrayList<>();
            responseModifiers = new ArrayList<>();
        }

        /**
         * Creates a new Builder for the fiven playback configuration.
         */
        public Builder(@NonNull Context context, @NonNull PlayerConfig playerConfig, @NonNull Callback callback) {
            this.callback = callback;
            this.contentUrl = playerConfig.contentUrl;
            this.drmConfiguration = playerConfig.drmConfiguration;
            if (drmConfiguration == null) {
                throw new NullPointerException("DrmConfiguration cannot be null.");
            }
            this.contentType = playerConfig.contentType;
            this.mergeVideoTracks = playerConfig.mergeVideoTracks;
            this.playerController = new PlayerController(context);
            this.playerController.setUpRequestModifier(playerConfig);
            requestModifiers = new ArrayList<>();
            responseModifiers = new ArrayList<>();
        }

        /**
         * Sets the content type of the content.
         */
        @NonNull
        public Builder contentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Sets to true if video tracks should be merged. You should only change
         * this if you have more than one video track (e.g. in case of subtitles) that have not the
         * same DRM configuration.
         */
        @NonNull
        public Builder mergeVideoTracks(boolean mergeVideoTracks) {
            this.mergeVideoTracks = mergeVideoTracks;
            return this;
        }

        /**
         * Provide you own DataSourceFactory for accessing the data source.
         */
        @NonNull
        public Builder dataSourceFactory(@Nullable DataSourceFactory dataSourceFactory) {
            this.playerController.setDataSourceFactory(dataSourceFactory);
            return this;
        }

        /**
         * Set an additional query parameter that will be added to all requests send to the server.
         */
        @NonNull
        public Builder queryParameter(@NonNull String key, @NonNull String value) {
            // Added to the controller's DataSourceFactory as it is at call time, so call
            // dataSourceFactory first if a custom one is used.
            this.playerController.getDataSourceFactory().addQueryParameter(key, value);
            return this;
        }

        /**
         * Set an additional header parameter that will be added to all requests send to the server.
         */
        @NonNull
        public Builder headerParameter(@NonNull String key, @NonNull String value) {
            this.playerController.getDataSourceFactory().addHeaderParameter(key, value);
            return this;
        }

        /**
         * Modifier that will be invoked to change the base manifest of dash. Use this to remove
         * unneeded representations of the video. This will make the loading to the the DRM keys much
         * faster. You can check if the {@link ManifestModifier}
         * alter something as the {@link ManifestModifier} will be called if you call {@link DrmLicenseLoader#load()}.
         *
         * @param manifestModifier can be null. The given {@link ManifestModifier} is only valid for dash.
         */
        @NonNull
        public Builder manifestModifier(@Nullable ManifestModifier manifestModifier) {
            this.manifestModifier = manifestModifier;
            return this;
        }

        /**
         * Set a custom {@link InternalSourceSelector}.Factory.
         */
        @NonNull
        public Builder sourceSelectorFactory(@Nullable InternalSourceSelector.Factory
                                                     sourceSelectorFactory) {
            this.sourceSelectorFactory = sourceSelectorFactory;
            return this;
        }

        @NonNull
        public Builder addRequestModifier(@NonNull final RequestModifier requestModifier) {
            // Request and response modifiers are only collected here. They are attached to the
            // controller in get().
            this.requestModifiers.add(requestModifier);
            return this;
        }

        @NonNull
        public Builder addResponseModifier(@NonNull final ResponseModifier responseModifier) {
            this.responseModifiers.add(responseModifier);
            return this;
        }

        @NonNull
        public DrmLicenseLoader get() throws IllegalArgumentException, NullPointerException {
            // We expect at least a DRM configuration to be passed
            if (drmConfiguration == null) {
                throw new NullPointerException("No DRM configuration specified");
            }
            // And we always require an offlineId
            if (drmConfiguration.offlineId == null) {
                throw new IllegalArgumentException("No offline ID specified in DRM configuration");
            }
            // Content type not set, guess it from the URL
            if (contentType == SdkConsts.CONTENT_TYPE_UNKNOWN) {
                contentType = PlayerConfig.guessFormat(contentUrl);
            }
            PlayerPlugin playerPlugin = findPlayerPlugin(contentType, drmConfiguration);
            if (playerPlugin == null) {
                throw new IllegalArgumentException("No plugin found for " + " DRM configuration = " + drmConfiguration + ", URL content = " + contentUrl + ", content type = " + contentType);
            }
            for (RequestModifier modifier : requestModifiers) {
                playerController.addRequestModifier(modifier);
            }
            for (ResponseModifier modifier : responseModifiers) {
                playerController.addResponseModifier(modifier);
            }
            return new DrmLicenseLoader(playerPlugin, playerController, contentUrl, mergeVideoTracks, drmConfiguration, callback, manifestModifier, sourceSelectorFactory);
        }

    }

    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FETCH: {
                    fetchLicense();
                    return true;
                }
                case MSG_DELETE: {
                    deleteLicense();
                    return true;
                }
                case MSG_SHUTDOWN: {
                    // Quitting the looper drops any message still queued, so a load or remove
                    // posted after shutdown never runs.
                    licenseLoaderThread.quit();
                    return true;
                }
            }
            // Unknown message codes are left unhandled.
            return false;
        }
    }

}
