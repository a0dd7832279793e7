package com.branovex.android.player;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.audio.AudioMismatchListener;
import com.google.android.exoplayer2.source.ManifestFallbackException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    private static final String TAG = "PlayerController";

    /**
     * The current global state of the player.
     */
    public enum State {
        /**
         * The player has not been prepared yet
         */
        Idle,
        /**
         * The player has received to prepare and is in the process of setting up of this asynchronous task.
         */
        Preparing,
        /**
         * The player is buffering,
         *
         * @see #Preparing
         */
        Buffering,
        /**
         * The player is ready but playback is paused. (either by calling pause() or if automatic playback
         * is disabled).
         */
        Pausing,
        /**
         * The player is playing right now.
         */
        Playing,
        /**
         * The playback has finished.
         */
        Finished;

    }

    /**
     * Used to propagate custom data that is opaque for the PlayerSDK but might be used in custom {@link PlayerPlugin}s
     */
    protected static final class ExtraParameters {
        
        /**
         * Carried through opaquely to plugins. This class never reads it.
         */
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * The context
     */
    @NonNull
    private final Context context;

    @NonNull
    private final Handler mainHandler;

    /**
     * A callback that can be implemented to react to state changes of the player
     */
    @NonNull
    protected final PlayerListeners playerListeners;

    @NonNull
    private final AtomicReference<ExoPlayer> player;

    /**
     * Read from the loader's background thread as well as the main thread.
     */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    @NonNull
    private final PendingResources pendingResources;

    /**
     * A binary lock between the loader's main-thread step and release().
     */
    @NonNull
    private final Semaphore openReleaseLock;

    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    @Nullable
    private ExternalSourceSelector externalSourceSelector;

    @Nullable
    private ConfigurationProvider configurationProvider;

    /**
     * A bit set that is tested with bit value 8 when the loader decides about the MediaRouter
     * callback.
     */
    private int secondaryDisplay = 1;

    /**
     * Holds the DRMs that have failed during fallback. It is never cleared in this class.
     */
    @NonNull
    private Set<Drm> failedDrms;

    @Nullable
    private AudioTrack selectedAudioTrack;
    @Nullable
    private SubtitleTrack selectedSubtitleTrack;

    private AudioMismatchListener audioMismatchListener;

    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;

    /**
     * Handles a DRM failure by reopening playback with the next best DRM. Returns true only when a
     * reopen was started, and false when the caller must treat the error some other way.
     */
    private boolean onPlayerException(@NonNull BranovexMediaDrm.BranovexMediaDrmException exception) {
        if (!PlayerSDK.ENABLE_DRM_FALLBACK) {
            Log.d(TAG, "DRM fallback is disabled");
            return false;
        }
        PlayerConfig playerConfig = getPlayerConfig();
        if (playerConfig == null
                || !(playerConfig.drmConfiguration instanceof DrmTodayConfiguration)
                || (playerConfig.drmConfiguration.drm != Drm.BestAvailable && failedDrms.isEmpty())) {
            return false;
        }
        Drm videoDrm = playerConfig.drmConfiguration.resolvedDrm();
        Drm audioDrm = playerConfig.drmConfiguration.resolvedAudioDrm();
        if (videoDrm == null) {
            Log.d(TAG, "DRM can not be resolved");
            return false;
        }
        // failedDrms only grows here, so each retry excludes every DRM that has already failed.
        // Once all are excluded, selectBestDrmExcluded yields null and the fallback stops.
        failedDrms.add(videoDrm);
        Drm fallbackDrm = DrmUtils.selectBestDrmExcluded(failedDrms);
        if (fallbackDrm == null) {
            Log.d(TAG, "DRM fallback not available");
            return false;
        }
        DrmConfiguration updatedDrmConfig = playerConfig.drmConfiguration;
        if (configurationProvider != null) {
            updatedDrmConfig = configurationProvider.getDrmConfiguration(playerConfig.drmConfiguration);
            if (updatedDrmConfig == null) {
                updatedDrmConfig = playerConfig.drmConfiguration;
            }
        }

        // The audio DRM is chosen to match the new video DRM while also skipping the DRMs that
        // have failed.
        Drm updatedAudioDrm = DrmUtils.selectAudioDrm(fallbackDrm, Drm.BestAvailable, failedDrms);
        Log.d(TAG, "DRM fallback video: " + videoDrm + " to " + fallbackDrm + ", audio: " + audioDrm + " to "+ updatedAudioDrm);
        // The builder starts from the provider's configuration when it returns one, otherwise from
        // the current one, and overrides only the video and audio DRM.
        DrmTodayConfiguration fallbackDrmTodayConfig = new DrmTodayConfiguration.Builder((DrmTodayConfiguration) updatedDrmConfig)
                .drm(fallbackDrm)
                .audioDrm(updatedAudioDrm)
                .get();
        playerConfig = new PlayerConfig.Builder(playerConfig)
                .drmConfiguration(fallbackDrmTodayConfig)
                .get();
        // Order matters here: the current player is released first, then any pending resources,
        // and only then is the new config opened.
        release();
        pendingResources.release();
        open(playerConfig);

        return true;
    }

    private void onPlayerException(@NonNull ManifestFallbackException error, @NonNull Throwable originalError) {
        PlayerConfig playerConfig = null;
        // A restart is tried only for parsing or restarting errors that carry a manifest URL, and
        // only when a selector is set. Anything else, or a null result from the selector, ends in
        // a fatal error.
        if ((error.type == ManifestFallbackException.Type.Parsing || error.type == ManifestFallbackException.Type.Restarting)
                && error.manifestUrl != null
                && externalSourceSelector != null) {
            PlayerConfig existingPlayerConfig = getPlayerConfig();
            if (existingPlayerConfig != null) {
                playerConfig = externalSourceSelector.onRestart(error.manifestUrl, existingPlayerConfig);
            }
        }
        if (playerConfig != null) {
            Log.w(TAG, "Trying to recover by restarting the playback with manifest: " + error.manifestUrl);
            // Keeps position, volume, manual quality and the chosen languages, so the restarted
            // playback continues where the old one left off.
            playerConfig = maybeUpdateFallbackPlayerConfig(playerConfig);
            release();
            pendingResources.release();
            open(playerConfig);
        } else {
            onFatalPlayerException(new BranovexPlayerException(
                    2,
                    7,
                    error.getMessage(),
                    error,
                    error.getMessage()));
        }
    }

    void onFatalPlayerException(@NonNull final BranovexPlayerException exception) {
        // Listeners are always notified on the main handler's thread. Calls from other threads are
        // re-posted there.
        if (mainHandler.getLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFatalPlayerException(exception);
                }
            });
            return;
        }
        // The fatal callback fires before the player is released, and the plain error callback
        // fires after it.
        playerListeners.fireFatalErrorOccurred(exception);
        release();
        pendingResources.release();
        playerListeners.fireError(exception);
    }

    /**
     * Prepares the SDK and DRM in the background, then builds the renderers on the main thread in
     * onPostExecute.
     */
    private class AsyncPlayerLoader extends AsyncTask<Void, Void, Throwable> {

        @NonNull
        private final PlayerPlugin plugin;

        @Nullable
        private final ExtraParameters extraParameters;

        private boolean released;

        AsyncPlayerLoader(@NonNull PlayerPlugin plugin, @Nullable ExtraParameters extraParameters) {
            this.plugin = plugin;
            this.extraParameters = extraParameters;
        }

        void release() {
            this.released = true;
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            final Throwable result;
            try {
                PlayerSDK.waitForInitialization();

                if (originalPlayerConfig.get().drmConfiguration != null) {
                    // Setup MediaDRM stuff in the background thread.
                    DrmUtils.getSupportedDRM();
                    setDrmCrashlogInfo(originalPlayerConfig.get());
                }
                result = null;
            } catch (Throwable e) {
                // The failure is returned rather than thrown, so that onPostExecute can report it
                // as an SDK initialization error.
                return e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            try {
                // openReleaseLock serializes this step with release(). The released flag is only
                // trusted while the lock is held.
                openReleaseLock.acquire();
            } catch (InterruptedException e) {
                onFatalPlayerException(new BranovexPlayerException(
                        2,
                        0,
                        "Exception during opening player: " + e.getMessage(),
                        e,
                        null));
                return;
            }

            // Set through release() when the player was released while the background work was
            // running. In that case opening stops silently.
            if (released) {
                Log.d(TAG, "Stop opening released player");
                openReleaseLock.release();
                return;
            }

            if (throwable != null) {
                openReleaseLock.release();
                onFatalPlayerException(new BranovexPlayerException(
                        2,
                        8,
                        "Error while initializing the SDK", throwable, null));
            } else {
                PlayerConfig playerConfig = originalPlayerConfig.get();
                if (playerConfig == null) {
                    openReleaseLock.release();
                    onFatalPlayerException(new BranovexPlayerException(
                                2,
                                8,
                                "No PlayerConfig available, unable to start playback", null, null));
                    return;
                }

                List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers = null;

                // Renderer containers kept from a previous session are reused only when their DRM
                // setup fits the new config. That means no DRM in either config, DRM only in the
                // old one, or the same video and audio DRM in both. DRM that is present only in
                // the new config forces the pending resources to be released.
                if (!pendingResources.trackRendererContainers.isEmpty()) {
                    final PlayerConfig pendingPlayerConfig = pendingResources.playerConfig.get();
                    if ((pendingPlayerConfig != null &&
                            // no drm in old and new config
                            ((pendingPlayerConfig.drmConfiguration == null && playerConfig.drmConfiguration == null)
                                || // drm only in old config
                                    (pendingPlayerConfig.drmConfiguration != null && playerConfig.drmConfiguration == null)
                                    ||
                                    // drm in old and new config
                                    (pendingPlayerConfig.drmConfiguration != null && playerConfig.drmConfiguration != null
                                    && pendingPlayerConfig.drmConfiguration.drm == playerConfig.drmConfiguration.drm
                                    && pendingPlayerConfig.drmConfiguration.audioDrm == playerConfig.drmConfiguration.audioDrm)))) {
                        trackRendererContainers = new ArrayList<>(pendingResources.trackRendererContainers);
                        // The pending list is cleared so the containers are not handed out or
                        // released twice.
                        pendingResources.trackRendererContainers.clear();
                    } else {
                        pendingResources.release();
                    }
                }

                if (trackRendererContainers == null) {
                    try {
                        DrmConfiguration drmConfiguration = onCreateRendererContainers(playerConfig);
                        trackRendererContainers = plugin.createRendererContainers(PlayerController.this, drmConfiguration);
                    } catch (BranovexPlayerException ex) {
                        Log.e(TAG, "Error while creating renderers: " + ex.getMessage());
                        openReleaseLock.release();
                        onFatalPlayerException(ex);
                        return;
                    }
                }

                // A local copy is taken so that the field is only assigned after the checks below
                // have passed.
                DisplayHelper.MediaRouterCallback mediaRouterCallback = PlayerController.this.mediaRouterCallback;
                final int externalViews = getSecondaryDisplay();
                // Bit value 8 in secondaryDisplay turns off the MediaRouter callback. The default
                // value of 1 leaves it on.
                boolean allowRemoteController = (externalViews & 8) != 8;
                if (allowRemoteController && mediaRouterCallback == null) {
                    // The lock is dropped while the callback is created and registered. It is then
                    // reacquired and released is checked again, because release() may have run in
                    // between.
                    openReleaseLock.release();
                    // First create a callback
                    mediaRouterCallback = DisplayHelper.createCallback(getContext().getApplicationContext(), PlayerController.this);
                    // Add the callback to the application context
                    try {
                        DisplayHelper.addCallback(context.getApplicationContext(), mediaRouterCallback);
                    } catch (Exception e) {
                        onFatalPlayerException(new BranovexPlayerException(
                                2,
                                8,
                                "Exception trying to add MediaRouter callback: " + e.getMessage(),
                                e,
                                null));
                        // The lock is not held at this point, since it was released before
                        // registration.
                        return;
                    }

                    try {
                        openReleaseLock.acquire();
                    } catch (InterruptedException e) {
                        onFatalPlayerException(new BranovexPlayerException(
                                2,
                                0,
                                "Exception during opening player: " + e.getMessage(),
                                e,
                                null));
                        return;
                    }

                    if (released) {
                        Log.d(TAG, "Stop opening released player");
                        openReleaseLock.release();
                        return;
                    }
                    // The callback is stored only after the second released check has passed.
                    PlayerController.this.mediaRouterCallback = mediaRouterCallback;
                }
                // openReleaseLock is still held when the state changes and onRenderers is called.
                maybeChangePlayerState(State.Preparing);
                onRenderers(plugin, extraParameters, trackRendererContainers);
            }
        }
    }

    @Nullable
    protected DrmConfiguration onCreateRendererContainers(@NonNull PlayerConfig config) {
        return config.drmConfiguration;
    }

    /**
     * Copies the live playback settings onto a fallback config. If no current config exists, the
     * fallback is returned unchanged.
     */
    @NonNull
    private PlayerConfig maybeUpdateFallbackPlayerConfig(@NonNull PlayerConfig fallbackPlayerConfig) {
        PlayerConfig currentPlayerConfig = getPlayerConfig();
        if (currentPlayerConfig == null) {
            Log.e(TAG, "Can't apply current playback settings");
            return fallbackPlayerConfig;
        }
        PlayerConfig.Builder playerConfigBuilder = new PlayerConfig.Builder(fallbackPlayerConfig);
        playerConfigBuilder.positionUs(currentPlayerConfig.positionUs);
        playerConfigBuilder.volume(currentPlayerConfig.volume);

        // Only in video quality mode -2 is the current quality pinned as a manual ABR selection.
        if (getVideoQualityMode() == -2) {
            VideoTrackQuality videoQuality = getVideoQuality();
            if (videoQuality != null) {
                playerConfigBuilder.abrConfiguration(getAbrConfiguration().update().manualSelection(videoQuality.getFormat()).get());
            }
        }

        // Update preferred audio language with the manual selection if available
        String selectedAudioLanguage = selectedAudioTrack != null ? selectedAudioTrack.getLanguage() : null;
        // A language is written only when a track was selected and that track has a language.
        // Otherwise the fallback's own preference stays.
        if (selectedAudioLanguage != null) {
            playerConfigBuilder.preferredAudioLanguage(selectedAudioLanguage);
        }

        // Update preferred text language with the manual selection if available
        String selectedTextLanguage = selectedSubtitleTrack != null ? selectedSubtitleTrack.getLanguage() : null;
        if (selectedTextLanguage != null) {
            playerConfigBuilder.preferredTextLanguage(selectedTextLanguage);
        }

        return playerConfigBuilder.get();
    }

    /**
     * Waits for all messages to be delivered
     * @return True if all messages have been delivered or false if this wasn't possible (e.g. because no track renderers have been prepared yet)
     */
    public boolean waitForMessages() {
        // Returns false when there is no player or no renderers. Otherwise it returns true, even
        // if a wait was interrupted.
        final ExoPlayer localPlayer = player.get();
        if (localPlayer != null && trackRendererContainers.size() > 0) {
            // Send a no-op message to the player so that we can wait for it to return
            for (TrackRendererPlugin.TrackRendererContainer renderer : trackRendererContainers) {
                // One message per renderer, sent in list order. Each call blocks the calling
                // thread until the playback thread has handled that message.
                PlayerMessage message = localPlayer.createMessage(renderer.renderer);
                try {
                    message
                            .setType(10000)
                            .send()
                            .blockUntilDelivered();
                } catch (InterruptedException e) {
                    // After an interrupt, the remaining renderers are still waited on.
                    Log.e(TAG, "Interrupted while waiting for messages to be delivered");
                }
            }
            return true;
        }
        return false;
    }

    protected AudioMismatchListener getAudioMismatchListener() {
        return audioMismatchListener;
    }

    private class AudioMismatchListenerImpl implements AudioMismatchListener {
        @Override
        public void onPositionFramesMismatch(long audioTimestampPositionFrames,
                                             long audioTimestampSystemTimeUs,
                                             long systemTimeUs,
                                             long playbackPositionUs) {
            playerListeners.firePositionFramesMismatch(audioTimestampPositionFrames,
                    audioTimestampSystemTimeUs,
                    systemTimeUs,
                    playbackPositionUs);
        }

        @Override
        public void onSystemTimeUsMismatch(long audioTimestampPositionFrames,
                                           long audioTimestampSystemTimeUs,
                                           long systemTimeUs,
                                           long playbackPositionUs) {
            playerListeners.fireSystemTimeUsMismatch(audioTimestampPositionFrames,
                    audioTimestampSystemTimeUs,
                    systemTimeUs,
                    playbackPositionUs);
        }
    }

    private interface ControllerAPIDelegate {

        void play();

        void pause();

        void setPosition(long positionUs);

        void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfig);

        void attach(@NonNull PlayerController controller);

        void detach(@NonNull PlayerController controller, boolean releaseView);

        void saveState(Bundle outState);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {}
}
