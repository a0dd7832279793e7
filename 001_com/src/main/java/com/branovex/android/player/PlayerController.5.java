package com.branovex.android.player;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.android.utils.SelectorUtils;
import com.branovex.logutils.Log;
import com.branovex.utils.Codecs;
import com.google.android.exoplayer2.AudioFocusManagerProxy;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    /**
     * This defines the state the PlayerController is in.
     */
    public enum State {
        /**
         * Indicates that the PlayerController is not prepared for playback or loading content. This
         * state is either used as initial state or if playback finished.
         */
        Idle(),
        /**
         * This state is used while the PlayerController is preparing for playback or undergoing a
         * preparation (e.g. at the start of loading the content or a re-open).
         */
        Preparing(),
        /**
         * Indicates that the PlayerController is starving for data. Once the Player has enough data,
         * it will continue with the previous state (pause / play).
         */
        Buffering(),
        /**
         * This state is used whenever the content is paused or the PlayerController is not prepared
         * for playback yet. This state is entered when start the playback without auto-play and also
         * when playback is paused while it was playing before.
         */
        Pausing(),
        /**
         * Indicates that the PlayerController is currently playback back content, the playhead is
         * advancing and the screen is updated.
         */
        Playing(),
        /**
         * Indicates that the PlayerController has reached the end of the content. This state is only
         * left if a seek is issued or when the content is re-opened.
         */
        Finished()
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    protected static final class ExtraParameters {
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * Adds the configured content or segment headers and query parameters to each outgoing
     * request. Requests of any other type pass through unchanged.
     */
    private static final class BaseRequestModifier implements RequestModifier {
        @NonNull
        private final PlayerConfig playerConfig;

        BaseRequestModifier(@NonNull PlayerConfig playerConfig) {
            this.playerConfig = playerConfig;
        }

        @Override
        @NonNull
        public Request onRequest(@NonNull Request request) {

            Bundle headers = null;
            Bundle queryParams = null;
            // Type 0 carries the content parameters, type 1 the segment parameters
            if (request.type == 0) {
                headers = playerConfig.contentParameters;
                queryParams = playerConfig.contentQueryParameters;
            } else if (request.type == 1) {
                headers = playerConfig.segmentParameters;
                queryParams = playerConfig.segmentQueryParameters;
            }
            if (headers != null) {
                for (String headerName : headers.keySet()) {
                    request.headers.put(headerName, headers.getString(headerName));
                }
            }

            if (queryParams != null) {
                Uri.Builder uriBuilder = request.getUri()
                        .buildUpon();
                // Uri.Builder appends, so a name already in the URI is repeated rather than
                // replaced. For example, "?a=1" with {a:2} gives "?a=1&a=2".
                for (String queryName : queryParams.keySet()) {
                    uriBuilder.appendQueryParameter(queryName, queryParams.getString(queryName));
                }
                request.setUri(uriBuilder.build());
            }

            return request;
        }
    }

    private BaseRequestModifier baseRequestModifier;

    protected MediaSource mediaSource;

    private boolean seeking;

    @NonNull
    private final ExoPlayerEventListener exoPlayerEventListener = new ExoPlayerEventListener();

    @NonNull
    private final Context context;

    @NonNull
    protected final PlayerListeners playerListeners;

    /**
     * The native {@link ExoPlayer} instance.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;

    @NonNull
    private final PendingResources pendingResources;

    @NonNull
    private final Handler mainHandler;

    /**
     * Serializes open and release so that teardown does not overlap with setting up a player.
     */
    @NonNull
    private final Semaphore openReleaseLock;

    @Nullable
    AsyncPlayerLoader loader;

    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    private int hdContentFilter = PlayerSDK.PLAYBACK_HD_CONTENT;

    @Nullable
    private IPlayerView playerView;
    @NonNull
    private PlayerModel playerModel;
    @NonNull
    private final TimelineManager timelineManager;

    @NonNull
    private AtomicReference<DataSourceFactory> dataSourceFactory;

    @NonNull
    private final BandwidthMeterWrapper bandwidthMeterWrapper;

    @NonNull
    private AtomicReference<AdLoader> adLoader;

    @NonNull
    private ControllerAPIDelegate apiDelegate;

    @NonNull
    private AtomicReference<DashCallbackListener> dashCallbackListener;

    private int secondaryDisplay = 1;

    private boolean latencySeekPending;
    private boolean waitingForContentFinished;
    /**
     * null means no value has been set; release resets it to null.
     */
    private Boolean playWhenReady;

    @NonNull
    protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;
    @Nullable
    private AnalyticsMetaData analyticsMetaData;

    @Nullable
    private SubtitlesStyleObserver subtitlesStyleObserver;

    @Nullable
    private VideoTrack selectedVideoTrack;
    @Nullable
    private VideoTrack activatedVideoTrack;

    @Nullable
    private AudioTrack selectedAudioTrack;
    @Nullable
    private AudioTrack activatedAudioTrack;

    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;

    @Nullable
    private SubtitleTrack selectedSubtitleTrack;
    @Nullable
    private SubtitleTrack activatedSubtitleTrack;

    @Nullable
    private DrmEventListener drmEventListener;

    /**
     * -1 means no period has been reported yet; release resets it to this value.
     */
    private int currentPeriodIndex = -1;

    // Defaults
    @NonNull
    private final BufferConfiguration bufferConfiguration = new BufferConfiguration();
    @Nullable
    private LiveConfiguration presetLiveConfiguration;
    @NonNull
    private NetworkConfiguration networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;

    @NonNull
    private final CatchupManager catchupManager;

    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;

    @NonNull
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            maybeReportContentPosition(getPlayerState());
        }
    };

    private final List<PlayerControllerPlugin.Component> playerControllerComponents;

    @NonNull
    private final AtomicReference<BranovexLoadControl> loadControl;

    @Nullable
    private Surface pendingSurface;

    //region Components management
    private SparseArray<View> componentViews;
    //endregion

    private Surface surface;
    private AudioFocusManagerProxy audioFocusManagerProxy;

    /**
     * Tears down the current playback. With preservePlayerResources, the player, renderers, track
     * selector, load control and config are handed over to pendingResources instead of being
     * released. If waiting for the lock is interrupted, nothing is released and the method returns
     * early.
     */
    protected synchronized void releaseInternal(final boolean preservePlayerResources, boolean preservePlayerViewSurface) {
        try {
            openReleaseLock.acquire();
        } catch (final InterruptedException e) {
            Log.e("PlayerController", "Exception during release: " + e.getMessage());
            return;
        }

        apiDelegate.detach(PlayerController.this, true);

        // Captured before any teardown so that onRelease below fires only when the controller was
        // not already Idle.
        State state = this.getPlayerState();
        Log.i("PlayerController", "Releasing player, preservePlayerResources = " + preservePlayerResources + ", preservePlayerViewSurface = " + preservePlayerViewSurface);
        if (preservePlayerResources) {
            // Must run before originalPlayerConfig is cleared on the next line, or the pending
            // config would be null.
            this.pendingResources.playerConfig.set(originalPlayerConfig.get());
        }
        this.originalPlayerConfig.set(null);

        this.mediaSource = null;

        this.waitingForContentFinished = false;
        this.seeking = false;
        this.selectedAudioTrackBeforeSpeedChange = null;
        this.presetLiveConfiguration = null;
        bandwidthMeterWrapper.setDelegate(null);

        final AnalyticsSession as = this.analyticsSession.get();
        if (as != null) {
            as.stop();
        }

        mainHandler.removeCallbacks(updateProgressAction);

        catchupManager.release();

        synchronized (this.player) {
            if (audioFocusManagerProxy != null) {
                audioFocusManagerProxy.release();
                audioFocusManagerProxy = null;
            }

            final ExoPlayer player = this.player.get();
            if (player != null) {
                // Detached first so that the stop or release below is not reported back through
                // this controller's listener.
                player.removeListener(exoPlayerEventListener);
                if (preservePlayerResources) {
                    // Foreground mode keeps the player's renderer resources while it is stopped,
                    // so a preserved player can be reused without reacquiring them.
                    player.setForegroundMode(true);
                    player.stop();
                    this.pendingResources.player.set(player);
                } else {
                    player.release();
                }

                // The reference is cleared in both branches, so getters see no player after
                // release even when it was preserved.
                this.player.set(null);
            }
        }

        if (loader != null) {
            loader.release();
            loader = null;
        }

        if (preservePlayerResources) {
            // Copied before the clear on the next line; otherwise the preserved renderers would be
            // lost.
            this.pendingResources.trackRendererContainers.addAll(trackRendererContainers);
        }
        this.trackRendererContainers.clear();

        this.subtitlesStyleObserver = null;

        final AdLoader adLoader = this.adLoader.get();

        if (playerView != null) {
            ViewGroup adContainer = null;
            if (adLoader != null) {
                adContainer = adLoader.getAdContainer();
            }
            if (adContainer != null) {
                playerView.getRootView().removeView(adContainer);
            }

            // A surface that is kept is parked in pendingSurface for the next player.
            if (!preservePlayerViewSurface) {
                playerView.removeSurface();
                this.surface = null;
            } else if (this.surface != null) {
                Log.d("PlayerController", "Preserving player view surface");
                pendingSurface = this.surface;
            }
        }

        if (adLoader != null) {
            adLoader.setPlayerController(null);
        }
        this.setAdLoader(null);

        this.playerModel = new PlayerModel();
        timelineManager.reset();

        this.selectedVideoTrack = null;
        this.selectedAudioTrack = null;
        this.selectedSubtitleTrack = null;
        this.activatedVideoTrack = null;
        this.activatedAudioTrack = null;
        this.activatedSubtitleTrack = null;
        playerListeners.firePlayerModelChanged();

        // getAndSet takes the selector out atomically, so it is handled by at most one release.
        ExtendedTrackSelector trackSelector = this.trackSelector.getAndSet(null);
        if (trackSelector != null) {
            removeDrmEventListener(trackSelector);
            removeVideoRendererListener(trackSelector);
        }
        if (preservePlayerResources) {
            if (trackSelector != null) {
                // Reset before it is handed over, so a reused selector starts without the previous
                // selections.
                trackSelector.reset();
            }
            this.pendingResources.trackSelector.set(trackSelector);
        }

        if (this.drmEventListener != null) {
            this.removeDrmEventListener(this.drmEventListener);
            this.drmEventListener = null;
        }

        playWhenReady = null;

        // Listeners only get a null period if a period was actually reported; both the ExoPlayer
        // and the model Period overloads are notified.
        if (currentPeriodIndex != -1) {
            currentPeriodIndex = -1;
            if (!playerListeners.getTimelineListeners().isEmpty()) {
                playerListeners.firePeriodChanged((Timeline.Period) null);
                playerListeners.firePeriodChanged((com.branovex.android.player.models.Timeline.Period) null);
            }
        }

        // DRM license managers are closed only on a full release; a preserving release keeps them
        // registered for the next open.
        if (!preservePlayerResources) {
            for (DrmLicenseManager<FrameworkMediaCrypto> drmLicenseManager : drmLicenseManagers) {
                drmLicenseManager.close();
            }
            this.drmLicenseManagers.clear();
        }

        // Change the state to idle after the pending changes
        this.maybeChangePlayerState(State.Idle);

        if (preservePlayerResources) {
            this.pendingResources.loadControl.set(loadControl.get());
        }
        loadControl.set(null);

        final DashCallbackListener dcl = dashCallbackListener.get();
        if (dcl != null) {
            removeMetadataListener(dcl);
            dcl.release();
            dashCallbackListener.set(null);
        }

        // Released before listener callbacks, so the lock is not held while listener code runs.
        this.openReleaseLock.release();

        if (state != State.Idle) {
            this.playerListeners.fireOnRelease(this);
        }
        // Listeners are reset only after onRelease has been delivered to them.
        playerListeners.reset();

        Context context = this.context.getApplicationContext();

        DisplayHelper.removeCallback(context, mediaRouterCallback);
        mediaRouterCallback = null;
    }

    /**
     * @return The key store that will be used for DRM.
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static KeyStore getKeyStore() {
        return PlayerSDK.DEFAULT_KEY_STORE;
    }

    public boolean isHdPlaybackEnabled() {
        // Reports false while nothing is opened, whatever filter is set.
        final PlayerConfig config = originalPlayerConfig.get();
        return (config != null) && SelectorUtils.isHdPlaybackEnabled(hdContentFilter, config.drmConfiguration);
    }

    public void setHdPlaybackEnabled(final int hdContentFilter) {
        this.hdContentFilter = hdContentFilter;
    }

    /**
     * Retrieves the currently set buffer configuration. It may be obtained at any time, but note that the
     * returned configuration is mutable so that applications may change them and apply the modified
     * configuration using {@link #setBufferConfiguration(BufferConfiguration)} at any time.
     *
     * @return The currently set buffers configuration.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public BufferConfiguration getBufferConfiguration() {
        return bufferConfiguration;
    }

    /**
     * Retrieves the configuration that describes how live streams behave.
     *
     * @return The preset live configuration, otherwise the one of the current player config, or
     *         the default live configuration.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public LiveConfiguration getLiveConfiguration() {
        // Precedence: the value preset before open, then the one in the current config, then the
        // SDK default.
        if (presetLiveConfiguration != null) {
            return presetLiveConfiguration;
        }

        PlayerConfig config = getCurrentConfig();
        if (config != null && config.liveConfiguration != null) {
            return config.liveConfiguration;
        }

        return SdkConsts.DEFAULT_LIVE_CONFIGURATION;
    }

    @Nullable
    protected LiveConfiguration getPresetLiveConfiguration() {
        return presetLiveConfiguration;
    }

    /**
     * Sets a flag that will perform seeking to live correct position once the live stream is opened
     */
    @SuppressWarnings("WeakerAccess")
    protected void setLatencySeekPending() {
        this.latencySeekPending = true;
    }

    /**
     * Updates the buffer configuration to be applied. The values of the provided configuration are
     * applied to the current configuration.
     * <p>
     * This overload accepts {@code null} arguments for configuration values only to simplify
     * serialization and should not generally be called with null arguments for the method arguments.
     *
     * @param configuration
     *         The configuration to be applied or {@code null} to reset to the default configuration.
     */
    public void setBufferConfiguration(@Nullable BufferConfiguration configuration) {
        // null restores the SDK default values.
        if (configuration == null) {
            configuration = SdkConsts.DEFAULT_BUFFER_CONFIGURATION;
        }

        bufferConfiguration.apply(configuration);

        // Also pushed to the active load control, so buffer changes take effect during playback.
        // Without one, they apply when the load control is created.
        final BranovexLoadControl player = loadControl.get();
        if (player != null) {
            player.updateBufferConfiguration(configuration);
        }
    }

    /**
     * Updates the live configuration to be applied.
     * <p>
     * This overload accepts {@code null} arguments for configuration values only to simplify
     * serialization and should not generally be called with null arguments for the method arguments.
     * <p>
     * <i>Note:</i> The live configuration must be set before opening playback, otherwise it has no
     * effect.
     *
     * @param configuration
     *         The configuration to be applied or {@code null} to use the default configuration.
     * @see #getLiveConfiguration()
     */
    public void setLiveConfiguration(@Nullable LiveConfiguration configuration) {
        // Once a config is open, the live configuration is fixed; later calls only log a warning.
        if (originalPlayerConfig.get() != null) {
            Log.w("PlayerController", "Ignoring live configuration after open");
            return;
        }

        if (configuration == null) {
            configuration = SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        }

        this.presetLiveConfiguration = configuration;
    }

    /**
     * Set an initial position provider delegate for some extra behaviour especially for catchup
     *
     * @param provider extra custom provider
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public void setInitialPositionProvider(@Nullable InitialPositionProvider provider) {
        timelineManager.setPositionProviderDelegate(provider);
    }

    @NonNull
    public NetworkConfiguration getNetworkConfiguration() {
        // Never returns null; an unset value falls back to the SDK default.
        if (this.networkConfiguration == null) {
            this.networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
        }
        return this.networkConfiguration;
    }

    void setNetworkConfiguration(@Nullable NetworkConfiguration networkConfiguration) {
        if (networkConfiguration == null) {
            networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
        }
        this.networkConfiguration = networkConfiguration;
    }

    /**
     * Returns true if the currently opened stream is a live stream.
     */
    @SuppressWarnings("unchecked")
    public boolean isLive() {
        boolean isLive = false;
        final ExoPlayer p = this.player.get();
        if (p != null) {
            Object manifest = p.getCurrentManifest();
            // A joined DASH manifest is reported as not live, even if the current window is live.
            boolean isJoined = (manifest instanceof DashManifest) && ((DashManifest) manifest).joined;
            isLive = p.isCurrentWindowLive() && !isJoined;
        }
        return isLive;
    }

    /**
     * @return Latency used to calculate where is the live edge
     */
    @SuppressWarnings({"unused", "WeakerAccess", "unchecked"})
    public int getLiveEdgeLatency() {
        // Fallback of 30 * 1000 = 30000 ms when neither a live configuration nor a DASH manifest
        // supplies a latency.
        long latency = (30 * C.MILLIS_PER_SECOND);
        if (isLiveEdgeLatencySet()) {
            // An explicit liveEdgeLatencyMs takes precedence over the manifest's suggested
            // presentation delay.
            latency = getLiveConfiguration().liveEdgeLatencyMs;
        } else {
            final ExoPlayer p = this.player.get();
            if (p != null) {
                final Object manifest = p.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    long presentationDelayMs = ((DashManifest) manifest).suggestedPresentationDelayMs;
                    // The fallback stays in place when the manifest leaves
                    // suggestedPresentationDelayMs unset.
                    if (presentationDelayMs != C.TIME_UNSET) {
                        latency = (int) presentationDelayMs;
                    }
                }
            }
        }
        return (int) latency;
    }

    /**
     * Opens a player with an existing state, restored using {@link #saveState(Bundle)}.
     *
     * @param playerState
     *         A restored player state as restored by {@link #saveState(Bundle)}
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void openState(@NonNull Bundle playerState) {
        open(playerState);
    }

    /**
     * Saves the player state enabling later restoration using {@link #openState(Bundle)}.
     *
     * @param playerState
     *         The bundle for the state to be stored in.
     * @return {@code true} if the state was saved, {@code false} otherwise. The method returns {@code
     *         false} if no player config is available.
     * @see #openState(Bundle)
     */
    public boolean saveState(@NonNull final Bundle playerState) {
        // Nothing is written when no config exists, and the caller gets false.
        final PlayerConfig lastPlayerConfig = getPlayerConfig();
        if (lastPlayerConfig != null) {
            lastPlayerConfig.save(playerState);

            playerState.putInt("INTENT_HD_CONTENT_FILTER", hdContentFilter);
            playerState.putInt("INTENT_SECONDARY_DISPLAY", secondaryDisplay);
            playerState.putBoolean("INTENT_ENABLE_LOOPING", this.isLoopingEnabled());

            playerState.putParcelable("INTENT_BUFFER_CONFIGURATION", getBufferConfiguration());
            playerState.putParcelable("INTENT_LIVE_CONFIGURATION", getLiveConfiguration());

            final DataSourceFactory dataSourceFactory = getDataSourceFactory();

            final Map<String, String> queryParams = dataSourceFactory.getQueryParameter();
            // Query and header bundles are stored only when non-empty, so a restored state may
            // lack these keys.
            if (queryParams.size() > 0) {
                Bundle queryParamsbundle = new Bundle();
                for (Map.Entry<String, String> queryParamEntry : queryParams.entrySet()) {
                    queryParamsbundle.putString(queryParamEntry.getKey(), queryParamEntry.getValue());
                }
                playerState.putBundle("INTENT_QUERY_PARAMS_BUNDLE", queryParamsbundle);
            }

            final Map<String, String> headerParams = dataSourceFactory.getHeaderParameter();
            if (headerParams.size() > 0) {
                Bundle headerParamsBundle = new Bundle();
                for (Map.Entry<String, String> headerParamEntry : headerParams.entrySet()) {
                    headerParamsBundle.putString(headerParamEntry.getKey(), headerParamEntry.getValue());
                }
                playerState.putBundle("INTENT_HEADER_PARAMS_BUNDLE", headerParamsBundle);
            }

            this.saveSideloadedSubtitleTracks(playerState, playerModel.getSideloadedSubtitleTracks());

            playerState.putParcelable("INTENT_ABR_CONFIGURATION", this.getAbrConfiguration());

            final AnalyticsMetaData analyticsMetaData = this.getAnalyticsMetaData();
            // Analytics metadata is stored only when present.
            if (analyticsMetaData != null) {
                playerState.putParcelable("INTENT_ANALYTICS_DATA", analyticsMetaData);
            }

            apiDelegate.saveState(playerState);
            return true;
        }
        return false;
    }

    /**
     * @return The {@link Context} this PlayerController was created with.
     */
    @NonNull
    public Context getContext() {
        return this.context;
    }

    /**
     * @return The observable collection of the listeners. Allows to add / remove listeners.
     */
    @NonNull
    public PlayerListeners getPlayerListeners() {
        return playerListeners;
    }

    /**
     * Routes the surface to every video renderer. When an existing, different surface is replaced,
     * it blocks until each renderer has taken the new one, so the old surface is no longer in use
     * when this returns. Without a player, the surface is kept as pending.
     */
    public void setSurface(@Nullable Surface surface) {
        final ExoPlayer player = this.player.get();

        // No wait when setting the first surface, or when passing the same surface again.
        boolean waitForDelivery = this.surface != null && this.surface != surface;

        this.surface = surface;

        if (player != null) {
            List<PlayerMessage> messages = new ArrayList<>();
            for (TrackRendererPlugin.TrackRendererContainer renderer : trackRendererContainers) {
                if (renderer.renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                    PlayerMessage message = player.createMessage(renderer.renderer)
                            .setType(C.MSG_SET_SURFACE)
                            .setPayload(surface)
                            .send();
                    messages.add(message);
                }
            }

            boolean deliveryTimeout = false;
            if (waitForDelivery) {
                try {
                    // Each message gets its own SET_SURFACE_TIMEOUT_MS budget. The first timeout
                    // stops the loop.
                    for (PlayerMessage message : messages) {
                        message.blockUntilDelivered(PlayerSDK.SET_SURFACE_TIMEOUT_MS);
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored; an interrupted wait is not treated as a
                    // timeout.
                    Thread.currentThread().interrupt();
                } catch (TimeoutException e) {
                    deliveryTimeout = true;
                }
            }

            this.pendingSurface = null;

            // A renderer that did not let go of the old surface in time ends playback with an
            // error instead of continuing.
            if (deliveryTimeout) {
                RuntimeException cause = new RuntimeException("Detaching surface timed out.");
                releaseWithException(new BranovexPlayerException(
                        2,
                        11,
                        "Timed out while setting surface",
                        ExoPlaybackException.createForUnexpected(cause),
                        cause.getMessage()));
            }
        } else {
            this.pendingSurface = surface;
        }
    }

    /**
     * A null codec counts as supported; only codecs in the unsupported list are rejected.
     */
    public static boolean isSupportedAudioCodec(String codec) {
        return codec == null || !Codecs.UNSUPPORTED_AUDIO_CODECS.contains(codec);
    }

    /**
     * Registers a custom drm session manager, unless it is already registered.
     *
     * @param drmSessionManager The drm session manager to register.
     */
    public void registerDrmSession(@NonNull DrmLicenseManager drmSessionManager) {
        // A manager already in the list is not added a second time, so each one is closed only
        // once on release.
        if (!this.drmLicenseManagers.contains(drmSessionManager)) {
            drmLicenseManagers.add(drmSessionManager);
        }
    }

    /**
     * Returns the active load control. If not already active, initializes the load control.
     *
     * @return The active load control.
     */
    @NonNull
    BranovexLoadControl getLoadControl() {
        // Created on first use and reused until a release clears it.
        BranovexLoadControl loadControl = this.loadControl.get();
        if (loadControl == null) {
            loadControl = new BranovexLoadControl(getBufferConfiguration(), playerListeners);
            this.loadControl.set(loadControl);
        }
        return loadControl;
    }

    /**
     * A liveEdgeLatencyMs of -1 means no latency was configured.
     */
    boolean isLiveEdgeLatencySet() {
        return getLiveConfiguration() != null && getLiveConfiguration().liveEdgeLatencyMs != -1;
    }

    /**
     * Only one base modifier is active at a time; the one for the previous config is removed
     * before the new one is added.
     */
    void setUpRequestModifier(@NonNull PlayerConfig playerConfig) {
        // Add base modifier to the data source
        if (baseRequestModifier != null) {
            removeRequestModifier(baseRequestModifier);
        }

        baseRequestModifier = new BaseRequestModifier(playerConfig);
        addRequestModifier(baseRequestModifier);
    }

    /**
     * Same as getLiveEdgeUs(true): the latency offset is applied.
     */
    public long getLiveEdgeUs() {
        return getLiveEdgeUs(true);
    }

    /**
     * Returns the live edge i.e. the position of the segment that will be played right now.
     *
     * @param applyOffset applies the offset latency to the final live edge
     * @return Returns the live edge or {@link C#TIME_UNSET} if the content is not live
     */
    public long getLiveEdgeUs(boolean applyOffset) {
        // Returns TIME_UNSET when nothing is opened or the content is not live.
        if (mediaSource != null && isLive()) {
            return mediaSource.getLiveEdge(applyOffset);
        }

        return C.TIME_UNSET;
    }

    /**
     * Adds a custom generic view that can be automatically resolved by plugins and only used if needed.
     *
     * @param componentId The id used natively accessing this view.
     * @param view        The related view
     */
    public void setComponentView(@IdRes int componentId, View view) {
        // append behaves like put for any id, so an id that is already registered gets its view
        // replaced.
        this.componentViews.append(componentId, view);
        notifyVisualComponents();
    }

    /**
     * Removes a previously registered generic view.
     *
     * @param componentId The components id used in registering the view.
     */
    public void unsetComponentView(@IdRes int componentId) {
        this.componentViews.remove(componentId);
        notifyVisualComponents();
    }

    /**
     * Removes all previously registered generic views.
     */
    public void unsetComponentViews() {
        this.componentViews.clear();
        notifyVisualComponents();
    }

    /**
     * Scans a parent ViewGroup looking for generic component views.
     *
     * @param parentView The view group to scan
     */
    public void scanComponentViews(@NonNull ViewGroup parentView) {
        // Views found by later components replace those found earlier under the same id. A
        // component returning null adds nothing.
        for (PlayerControllerPlugin.Component component : this.playerControllerComponents) {
            if (component instanceof PlayerControllerPlugin.VisualComponent) {
                final Collection<Pair<Integer, View>> views = ((PlayerControllerPlugin.VisualComponent)component).scanComponentViews(parentView);
                if (views != null) {
                    for (Pair<Integer, View> view : views) {
                        this.componentViews.put(view.first, view.second);
                    }
                }
            }
        }

        notifyVisualComponents();
    }

    /**
     * @return The view that has been registered for the given id
     */
    @Nullable
    public View getComponentView(@IdRes int id) {
        return this.componentViews.get(id);
    }
}
