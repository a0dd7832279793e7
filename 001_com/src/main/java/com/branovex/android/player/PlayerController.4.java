package com.branovex.android.player;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.AnalyticsSessionProxy;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.AudioFocusManagerProxy;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

public class PlayerController {
    /**
     * Carries the HDMI change flag from an internal open through to player preparation.
     */
    protected final static class ExtraParameters {
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * The controller starts in Idle.
     */
    public static enum State {
        /** IDLE is also the initial state. */
        Idle,
        /** Responsible for preparing the content */
        Preparing,
        /** Waiting for the data to be pushed to the decoders */
        Buffering,
        /** Playback has been paused. */
        Pausing,
        /** The player is playing */
        Playing,
        /** Playback has stopped reading and rendering media. */
        Finished,
    }

    @NonNull
    protected final PlayerListeners playerListeners;

    @NonNull
    private State playerState = State.Idle;

    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @Nullable
    private PlayerPlugin playerPlugin;
    @NonNull
    private final PendingResources pendingResources;
    private boolean loopingEnabled;
    @NonNull
    private final Semaphore openReleaseLock;
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;
    private int hdContentFilter = PlayerSDK.PLAYBACK_HD_CONTENT;
    @Nullable
    private IPlayerView playerView;

    @NonNull
    private final TimelineManager timelineManager;
    @NonNull
    private AtomicReference<DataSourceFactory> dataSourceFactory;
    @NonNull
    private AtomicReference<SSLSocketFactory> sslSocketFactory;
    @Nullable
    private ExternalSourceSelector externalSourceSelector;
    @Nullable
    private InternalSourceSelector.Factory internalSourceSelectorFactory;
    @Nullable
    private ConfigurationProvider configurationProvider;
    @NonNull
    private ControllerAPIDelegate apiDelegate;
    @Nullable
    private DefaultMediaCodecSelector mediaCodecSelector;

    private float volume = 1.0f;

    private boolean firstTrackSelectionCompleted;
    private boolean disableAnalytics;
    private boolean analyticsSeekRequested;
    private int analyticsSessionType = 0;
    private boolean waitingForContentFinished;
    /**
     * Indicates if the trickplay mode is enabled through the playerConfig
     */
    private boolean trickplayMode;
    private boolean waitingForHdmiToConnect;
    private boolean recoveringHdmi;
    @Nullable
    private Bundle openBundleOnHdmiConnected;
    @NonNull
    protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;
    @NonNull
    private Set<Drm> failedDrms;
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;
    @Nullable
    private AnalyticsMetaData analyticsMetaData;
    private int openCounter;
    private float catchupSpeed = 1.0f;
    private final List<PlayerControllerPlugin.Component> playerControllerComponents;
    @NonNull
    private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
    @Nullable
    private List<PlayerModelFilter> pendingPlayerModelFilters;
    private SparseArray<View> componentViews;
    private AudioFocusManagerProxy audioFocusManagerProxy;
    @Nullable
    private HlsClearKeyCache hlsKeyCache;
    private boolean isViewDataReported = false;

    /**
     * Returns the content duration in microseconds, or -1 if no player is available or the duration is not known.
     */
    public long getDuration() {
        final ExoPlayer player = this.player.get();
        if (player == null) {
            return -1L;
        }
        // ExoPlayer reports milliseconds, so 5000 ms becomes 5,000,000 µs. Any negative value,
        // including an unset duration, maps to -1.
        final long contentDuration = player.getContentDuration();
        return (contentDuration < 0) ? -1L : contentDuration * 1000L;
    }

    /**
     * Returns the duration of the current timeline window in microseconds, or {@link C#TIME_UNSET}
     * if no player is available or the timeline is empty.
     */
    public long getSeekRangeEndUs() {
        final ExoPlayer player = this.player.get();
        if (player != null) {
            Timeline currentTimeline = player.getCurrentTimeline();
            if (!currentTimeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                currentTimeline.getWindow(player.getCurrentWindowIndex(), window);
                // May itself be C.TIME_UNSET when the window's duration is unknown, for example
                // for live content.
                return window.getDurationUs();
            }
        }
        return C.TIME_UNSET;
    }

    /**
     * Returns the current volume.
     */
    public float getVolume() {
        return volume;
    }

    /**
     * Sets the volume of the player
     *
     * @param volume the volume
     */
    public void setVolume(float volume) {
        // The unscaled value is stored. The audio focus multiplier is applied only to what is
        // sent, so 0.8 with a multiplier of 0.5 sends 0.4. Without a player or focus proxy, the
        // value is stored and nothing is sent.
        this.volume = volume;
        ExoPlayer player = this.player.get();
        if (player != null) {
            if (audioFocusManagerProxy != null) {
                volume = volume * audioFocusManagerProxy.getVolumeMultiplier();
                for (TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
                    // Only audio renderers take a volume message.
                    if (container.renderer.getTrackType() == C.TRACK_TYPE_AUDIO) {
                        player.createMessage(container.renderer)
                                .setType(C.MSG_SET_VOLUME)
                                .setPayload(volume)
                                .send();
                    }
                }
            }
        }
    }

    /**
     * Returns the path of the current content or {@code null} if no URL is available
     */
    @Nullable

    public String getPath() {
        final PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        return originalPlayerConfig == null ? null : originalPlayerConfig.contentUrl;
    }

    @NonNull
    public State getPlayerState() {
        return playerState;
    }

    @Nullable
    public ExoPlayer getPlayer() {
        return player.get();
    }

    public boolean isLoopingEnabled() {
        return loopingEnabled;
    }

    /**
     * Enables or disables looping
     */
    public void setLoopingEnabled(boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
    }

    @Nullable
    DrmLicenseManager<FrameworkMediaCrypto> getDrmSessionManager(TrackRendererPlugin.Type requestedType) {
        // The first BranovexDrmSessionManager whose type matches, or whose type is Other, wins, so
        // list order decides. Managers of other classes are never returned.
        for (DrmLicenseManager<FrameworkMediaCrypto> drmLicenseManager : drmLicenseManagers) {
            if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                TrackRendererPlugin.Type type = ((BranovexDrmSessionManager) drmLicenseManager).getTrackType();
                if (type != requestedType && type != TrackRendererPlugin.Type.Other) continue;
                return drmLicenseManager;
            }
        }
        return null;
    }

    @Nullable
    public AnalyticsSession getAnalyticsSession() {
        return analyticsSession.get();
    }

    public void setAnalyticsSession(@Nullable AnalyticsSession analyticsSession) {
        if (analyticsSession != null) {
            // Remove existing analytics sessions always
            for (int pos = playerControllerComponents.size() - 1; pos >= 0; pos--) {
                final PlayerControllerPlugin.Component component = playerControllerComponents.get(pos);
                if (component instanceof AnalyticsSession) {
                    playerControllerComponents.remove(pos);
                }
            }

            if (analyticsSession instanceof AnalyticsSessionProxy) {
                // A proxy is flattened so each wrapped session becomes its own component.
                playerControllerComponents.addAll(((AnalyticsSessionProxy) analyticsSession).getSessions());
            } else if (analyticsSession != null) {
                playerControllerComponents.add(analyticsSession);
            }
        } else {
            // Clearing only detaches the sessions. They stay registered as components.
            for (int pos = playerControllerComponents.size() - 1; pos >= 0; pos--) {
                final PlayerControllerPlugin.Component component = playerControllerComponents.get(pos);
                if (component instanceof AnalyticsSession) {
                    final AnalyticsSession session = (AnalyticsSession) component;
                    session.detachFromController();
                }
            }
        }
        this.analyticsSession.set(analyticsSession);
    }

    @Nullable
    public AnalyticsMetaData getAnalyticsMetaData() {
        return analyticsMetaData;
    }

    /**
     * Sets the analytics meta data that should be associated with this playback session.
     */
    public void setAnalyticsMetaData(@NonNull AnalyticsMetaData analyticsMetaData) {
        this.analyticsMetaData = analyticsMetaData;
    }

    /**
     * Opens the content described by the given bundle.
     *
     * @param bundle a bundle holding a content URL or adverts data
     * @throws IllegalArgumentException if the bundle is null or holds neither a content URL nor adverts data
     */
    public void open(@NonNull final Bundle bundle) {
        // Rejects a null bundle, and a bundle whose URL is missing or empty unless it carries
        // adverts data instead.
        if (bundle == null || (bundle.getString("INTENT_URL", "").isEmpty() && bundle.getParcelable("INTENT_ADVERTS_DATA") == null)) {
            throw new IllegalArgumentException("Bundle is null or no content url has been provided");
        }
        // Components see the raw bundle before it becomes a config. A failing component is logged
        // and skipped so it cannot block the open. Analytics components are skipped while
        // analytics is disabled.
        for (final PlayerControllerPlugin.Component component : playerControllerComponents) {
            if (component instanceof AnalyticsSession && disableAnalytics) {
                continue;
            }
            try {
                component.onOpenBundle(this, bundle);
            } catch (Exception e) {
                Log.e("PlayerController", "Error while delegating open bundle to player controller component for " + component.getClass() + ": " + e.getMessage(), e);
            }
        }
        PlayerConfig playerConfig = new PlayerConfig.Builder(bundle).get();
        // Missing bundle keys fall back to the controller's current secondary display and HD
        // filter, so absent extras leave those settings unchanged.
        setSecondaryDisplay(bundle.getInt("INTENT_SECONDARY_DISPLAY", getSecondaryDisplay()));
        setHdPlaybackEnabled(bundle.getInt("INTENT_HD_CONTENT_FILTER", hdContentFilter));
        open(playerConfig);
    }

    /**
     * Opens the given config
     */
    public void open(@NonNull PlayerConfig playerConfig) {
        open(playerConfig, null);
    }

    private static void setDrmCrashlogInfo(PlayerConfig playerConfig) {
        if (playerConfig.drmConfiguration instanceof DrmTodayConfiguration) {
            DrmTodayConfiguration config = (DrmTodayConfiguration) playerConfig.drmConfiguration;
            Drm videoDrm = config.resolvedDrm();
            Drm audioDrm = config.resolvedAudioDrm();
            Crashlog.set("CL-DRM-Type", videoDrm != null ? videoDrm.toString() : null);
            Crashlog.set("CL-DRM-Audio-Type", audioDrm != null ? config.resolvedAudioDrm().toString() : null);
            Crashlog.set("CL-DRM-Device-Level", config.getSecurityLevel().toString());
        }
    }

    void open(@NonNull final PlayerConfig playerConfig, @Nullable ExtraParameters extraParameters) {
        // Non-blocking: if the permit is taken, the call only logs and returns. On success the
        // permit stays held, so later opens are refused until it is given back.
        if (!openReleaseLock.tryAcquire()) {
            Log.w("PlayerController", "The current controller should be released first");
            return;
        }
        // A stored config means the previous open was not released. The permit is returned so it
        // does not leak.
        if (originalPlayerConfig.get() != null) {
            Log.w("PlayerController", "The current controller should be released first");
            openReleaseLock.release();
            return;
        }
        // Either a content URL or an ad request is required. An empty URL is rejected even when an
        // ad request is present. The permit is released before throwing so a bad config does not
        // lock out later opens.
        if (playerConfig == null || (playerConfig.contentUrl == null && playerConfig.adRequest == null) || (playerConfig.contentUrl != null && playerConfig.contentUrl.isEmpty())) {
            openReleaseLock.release();
            throw new IllegalArgumentException("Player Configuration is null or no content url has been provided");
        }
        // Counted only after validation, so refused or invalid opens do not count.
        openCounter++;
        originalPlayerConfig.set(playerConfig);
        apiDelegate = new DefaultAPI();
        // Looping is sticky: a config can switch it on but never off. Only
        // setLoopingEnabled(false) clears it.
        setLoopingEnabled(playerConfig.enableLooping || isLoopingEnabled());
        setUpRequestModifier(playerConfig);
        loadSideloadedSubtitles(playerConfig);
        waitingForContentFinished = false;
        setPlaybackSpeed(1.0f);
        catchupSpeed = 1.0f;
        // Volume comes from the config on every open. It replaces any value set before the open.
        volume = playerConfig.volume;
        firstTrackSelectionCompleted = false;

        Crashlog.set("CL-Playback-URL", playerConfig.contentUrl);

        if (playerConfig.drmConfiguration != null) {
            Crashlog.set("CL-DRM-URL", playerConfig.drmConfiguration.url);
            Crashlog.set("CL-DRM-Offline-Id", playerConfig.drmConfiguration.offlineId);
            if (playerConfig.drmConfiguration instanceof DrmTodayConfiguration) {
                DrmTodayConfiguration config = (DrmTodayConfiguration) playerConfig.drmConfiguration;
                Crashlog.set("CL-DRM-RequestID", config.requestId);
                Crashlog.set("CL-DRM-AssetID", config.assetId);
                Crashlog.set("CL-DRM-VariantID", config.variantId);
                Crashlog.set("CL-DRM-Type", config.drm != null ? config.drm.toString() : null);
                Crashlog.set("CL-DRM-Audio-Type", config.audioDrm != null ? config.audioDrm.toString() : null);
                // The device security level is not known yet at open time. setDrmCrashlogInfo
                // writes the resolved DRM types and level from the configuration.
                Crashlog.set("CL-DRM-Device-Level", "unknown");
            }
        }

        // Metadata set earlier by the caller is kept unless the config supplies its own.
        if (playerConfig.analyticsMetaData != null) {
            setAnalyticsMetaData(playerConfig.analyticsMetaData);
        }
        prepareAnalyticsSession(playerConfig);

        analyticsSessionType = playerConfig.analyticsSessionType;
        videoFilterConfiguration = playerConfig.videoFilterConfiguration;
        // An explicit size filter overrides the max width and height and turns off the viewport
        // filter. For example, a filter of 1280x720 caps video at that size whatever the view
        // dimensions.
        if (!SdkConsts.VIDEO_SIZE_FILTER_AUTO.equals(playerConfig.videoSizeFilter)) {
            Log.d("PlayerController", "Using video size filter with width = " + playerConfig.videoSizeFilter.x + " height = " + playerConfig.videoSizeFilter.y);
            videoFilterConfiguration = new VideoFilterConfiguration.Builder(videoFilterConfiguration)
                    .maxWidth(playerConfig.videoSizeFilter.x)
                    .maxHeight(playerConfig.videoSizeFilter.y)
                    .enableViewportFilter(false)
                    .get();
        }
        setAbrConfiguration(playerConfig.abrConfiguration);
        setBufferConfiguration(playerConfig.bufferConfiguration);
        setNetworkConfiguration(playerConfig.networkConfiguration);

        trickplayMode = playerConfig.enableTrickplayMode;
        setTrickplayConfiguration(playerConfig.trickplayConfiguration);

        setupDashCallback(playerConfig);

        isViewDataReported = false;

        // Runs last so the player is built with every setting applied above.
        preparePlayer(extraParameters);
    }

    public void prepareAnalyticsSession(PlayerConfig playerConfig) {
        // Inject analytics session
        List<AnalyticsSession> analyticsSessions = null;
        // Sessions are collected only when none was set explicitly. An explicitly set session is
        // left in place.
        if (analyticsSession.get() == null) {
            analyticsSessions = new ArrayList<>();
        }
        for (final PlayerControllerPlugin.Component component : playerControllerComponents) {
            boolean isAnalyticsSession = component instanceof AnalyticsSession;
            if (isAnalyticsSession && !disableAnalytics && analyticsSessions != null) {
                analyticsSessions.add((AnalyticsSession) component);
            }
            if (isAnalyticsSession && disableAnalytics) {
                continue;
            }
            try {
                component.onOpenState(this, playerConfig);
            } catch (Exception e) {
                Log.e("PlayerController", "Error while delegating open state to player controller component for " + component.getClass() + ": " + e.getMessage(), e);
            }
        }
        // A proxy is installed only if at least one enabled session exists. The seek flag is reset
        // only in that case.
        if (analyticsSessions != null && !analyticsSessions.isEmpty()) {
            analyticsSeekRequested = false;
            this.analyticsSession.set(new AnalyticsSessionProxy(analyticsSessions));
        }
    }

    public void play() {
        apiDelegate.play();
    }

    public void pause() {
        apiDelegate.pause();
    }



    /**
     * Destroys the controller and will also stop the playback if required.
     * After this call the controller should be discarded and can no longer be used.
     */
    public synchronized void destroy() {
        // Release data
        release();
        pendingResources.release();
        playerPlugin = null;
        onDestroyInternal();

        // Clear data
        Log.i("PlayerController", "Destroying controller");
        componentViews.clear();
        notifyVisualComponents();
        // Analytics components get no onDestroy while analytics is disabled. Other components'
        // failures are logged, not rethrown.
        for (final PlayerControllerPlugin.Component component : playerControllerComponents) {
            // Do not handle destroy for analytics components (if disabled)
            boolean isAnalyticsSession = component instanceof AnalyticsSession;
            if (isAnalyticsSession && disableAnalytics) {
                continue;
            }
            try {
                component.onDestroy(this);
            } catch (Exception e) {
                Log.e("PlayerController", "Error while delegating onDestroy to player controller component: " + component.getClass() + ": " + e.getMessage(), e);
            }
        }
        dataSourceFactory.set(null);
        sslSocketFactory.set(null);
        mediaCodecSelector = null;
        volume = 1.0f;
        externalSourceSelector = null;
        internalSourceSelectorFactory = null;
        configurationProvider = null;
        pendingPlayerModelFilters = null;
        hlsKeyCache = null;
        failedDrms.clear();
        timelineManager.setPositionProviderDelegate(null);
        maybeUnsetHdmiListener();

        playerListeners.fireOnDestroy(this);
        // Detaches the view only if it is still bound to this controller. A view already moved to
        // another controller is left alone.
        if (playerView != null && playerView.tryPlayerController() == this) {
            playerView.setPlayerController(null);
        }
        // Only execute when all critical parts succeeded (may throw exceptions)
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // No more dependencies from here so we can safely remove listeners
                playerListeners.clear();
            }
        });
    }

    protected synchronized void onDestroyInternal() {
        // empty dummy method
    }

    public synchronized void release() {
        PlayerConfig config = originalPlayerConfig.get();
        // Without a config nothing is preserved: both flags are false.
        release(config != null && config.preservePlayerResources, config != null && config.preservePlayerViewSurface);
    }

    public synchronized void release(boolean preservePlayerResources, boolean preservePlayerViewSurface) {
        // The analytics session and HDMI state are reset only after the internal release, so the
        // release still sees them.
        releaseInternal(preservePlayerResources, preservePlayerViewSurface);
        analyticsSession.set(null);
        analyticsSessionType = 0;
        waitingForHdmiToConnect = false;
        openBundleOnHdmiConnected = null;
        recoveringHdmi = false;
    }

    /**
     * Releases the controller due to an exception.
     * @param exception the exception or {@code null} if the controller just wants to release itself.
     */
    public void releaseWithException(@Nullable BranovexPlayerException exception) {
        // A non-null exception goes to the fatal error path. Only a null exception releases
        // playback and pending resources here.
        if (exception != null) {
            onFatalPlayerException(exception);
        } else {
            // Release the playback first
            release();
            // Release internal resources
            pendingResources.release();
        }
    }

}
