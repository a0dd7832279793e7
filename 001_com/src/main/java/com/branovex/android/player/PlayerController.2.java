package com.branovex.android.player;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.ModifierDataSourceFactory;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.logutils.Log;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.AudioFocusCallback;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

public class PlayerController {
    /**
     * Enum which describes the current state of the player.
     *
     * @see #getPlayerState()
     */
    public enum State {
        /**
         * Idle, prior to start of playback.
         */
        Idle,
        /**
         * Player is being prepared.
         */
        Preparing,
        /**
         * Player is buffering.
         */
        Buffering,
        /**
         * Playback is currently paused.
         */
        Pausing,
        /**
         * Playback is currently on.
         */
        Playing,
        /**
         * Playback has finished/completed.
         */
        Finished
    }

    @NonNull
    private State playerState = State.Idle;
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    @NonNull
    private final Handler mainHandler;
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    private int secondaryDisplay = 1;

    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    @NonNull
    private AtomicReference<DataSourceFactory> dataSourceFactory;
    @NonNull
    private AtomicReference<SSLSocketFactory> sslSocketFactory;
    @NonNull
    private final BandwidthMeterWrapper bandwidthMeterWrapper;
    @Nullable
    private ExternalSourceSelector externalSourceSelector;
    @Nullable
    private InternalSourceSelector.Factory internalSourceSelectorFactory;
    @Nullable
    private ConfigurationProvider configurationProvider;
    @Nullable
    private AudioFocusCallback audioFocusCallback;

    @Nullable
    private PeriodAdListener periodAdListener;
    @NonNull
    private AtomicReference<AdLoader> adLoader;
    @NonNull
    private ControllerAPIDelegate apiDelegate;
    @NonNull
    private final AdInterfaceImpl adInterfaceImpl;
    @NonNull
    private final AdClientInterfaceImpl adClientInterfaceImpl;

    /**
     * If {@code true}, currently in background.
     */
    private boolean backgrounded;

    @NonNull
    protected final PlayerListeners playerListeners;

    /**
     * If {@code true}, analytics handling is disabled.
     */
    private boolean disableAnalytics;

    private boolean analyticsSeekRequested;
    private int analyticsSessionType = 0;
    /**
     * True during a seek operation.
     */
    private boolean seeking;
    private boolean waitingForContentFinished;
    @NonNull
    protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;
    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();
    @Nullable
    private TrickplayConfiguration catchupTrickplayConfiguration;
    @Nullable
    private HlsClearKeyCache hlsKeyCache;

    @NonNull
    private final AtomicReference<BranovexLoadControl> loadControl;
    @NonNull
    private final List<RequestModifier> requestModifiers;
    @NonNull
    private final List<ResponseModifier> responseModifiers;

    /**
     * <p>
     * Registers a {@link VideoMetadataListener} for mid-stream change events from the player.
     * If a player exists and this is the first such listener, video metadata reporting is
     * enabled right away.
     *
     * @param listener The listener to add.
     */
    public void addVideoMetadataListener(@NonNull VideoMetadataListener listener) {
        ExoPlayer player = getPlayer();
        // The emptiness check must run before the listener is added. Otherwise the list is never
        // empty at this point and reporting is never switched on for the first listener. It only
        // switches on when a player exists; with no player, nothing is enabled here.
        boolean shouldEnableNow = player != null && playerListeners.getVideoMetadataListeners().isEmpty();
        playerListeners.addListener(listener);
        if (shouldEnableNow) {
            enableVideoMetadataListener(player, true);
        }
    }

    /**
     * <p>
     * Removes a {@link VideoMetadataListener} previously registered with
     * {@link #addVideoMetadataListener(VideoMetadataListener)}. If the listener is unknown, it is ignored.
     *
     * @param listener The listener to remove.
     */
    public void removeVideoMetadataListener(@NonNull VideoMetadataListener listener) {
        playerListeners.removeListener(listener);
        ExoPlayer player = getPlayer();
        // Here the listener is removed before the emptiness check, the reverse of the add path.
        // Reporting is switched off only when the last listener is gone and a player exists.
        boolean shouldDisableNow = player != null && playerListeners.getVideoMetadataListeners().isEmpty();
        if (shouldDisableNow) {
            enableVideoMetadataListener(player, false);
        }
    }

    /**
     * <p>
     * Registers a {@link AudioRendererListener} for audio renderer events from the player.
     *
     * @param listener The listener to add.
     */
    public void addAudioRendererListener(@NonNull AudioRendererListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * <p>
     * Removes a {@link AudioRendererListener} previously registered with
     * {@link #addAudioRendererListener(AudioRendererListener)}. If the listener is unknown, it is ignored.
     *
     * @param listener The listener to remove.
     */
    public void removeAudioRendererListener(@NonNull AudioRendererListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addCatchupListener(@NonNull CatchupListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeCatchupListener(@NonNull CatchupListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds a {@link HttpListener} to notify when redirects occur.
     *
     * @param listener The listener to add.
     */
    public void addHttpListener(@NonNull HttpListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * <p>Removes a {@link HttpListener} previously added with
     * {@link #addHttpListener(HttpListener)}. If the listener is unknown, it is ignored.</p>
     *
     * @param listener The listener to remove.
     */
    public void removeHttpListener(@NonNull HttpListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds a listener for modifier events. This does not
     * register the listener as a modifier.
     *
     * @param listener The listener to add.
     */
    public void addRequestModifierListener(@NonNull RequestModifier.Listener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes a {@link RequestModifier.Listener} from the player, if present.
     *
     * @param listener The listener to remove.
     */
    public void removeRequestModifierListener(@NonNull RequestModifier.Listener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds a request modifier which will be used to prepare requests.
     *
     * @param modifier The modifier to add.
     */
    public void addRequestModifier(@NonNull RequestModifier modifier) {
        requestModifiers.add(modifier);
    }

    /**
     * Removes the request modifier instance, if present.
     *
     * @param modifier The modifier to remove.
     */
    public void removeRequestModifier(@NonNull RequestModifier modifier) {
        requestModifiers.remove(modifier);
    }

    /**
     * @return Unmodifiable view of all request modifiers.
     */
    public List<RequestModifier> getRequestModifiers() {
        // This is a read-only view over the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(requestModifiers);
    }

    /**
     * Adds a response modifier which will be used to process responses.
     *
     * @param modifier The modifier to add.
     */
    public void addResponseModifier(@NonNull ResponseModifier modifier) {
        responseModifiers.add(modifier);
    }

    /**
     * Removes the response modifier instance, if present.
     *
     * @param modifier The modifier to remove.
     */
    public void removeResponseModifier(@NonNull ResponseModifier modifier) {
        responseModifiers.remove(modifier);
    }

    /**
     * @return Unmodifiable view of all response modifiers.
     */
    public List<ResponseModifier> getResponseModifiers() {
        // This is a read-only view over the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(responseModifiers);
    }

    public int getSecondaryDisplay() {
        return secondaryDisplay;
    }

    public void setSecondaryDisplay(int secondaryDisplay) {
        this.secondaryDisplay = secondaryDisplay;
    }

    /**
     * This holds resources built for a stream that is not yet active. It is an inner class, so
     * release() also closes and clears the controller's own DRM license managers.
     */
    private final class PendingResources {
        @NonNull
        private final AtomicReference<ExtendedTrackSelector> trackSelector = new AtomicReference<>();
        @NonNull
        private final AtomicReference<PlayerConfig> playerConfig = new AtomicReference<>();
        @NonNull
        private final AtomicReference<BranovexLoadControl> loadControl = new AtomicReference<>();
        @NonNull
        private final AtomicReference<ExoPlayer> player = new AtomicReference<>();
        @NonNull
        private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers = new ArrayList<>();

        PendingResources() {
        }

        /**
         * The player is released first, then containers are dropped, license managers are closed
         * and the list is emptied. Finally all references are nulled so a second call finds
         * nothing to release.
         */
        void release() {
            ExoPlayer player = this.player.get();
            if (player != null) {
                player.release();
                this.player.set(null);
            }

            trackRendererContainers.clear();

            for (DrmLicenseManager<FrameworkMediaCrypto> drmLicenseManager : drmLicenseManagers) {
                drmLicenseManager.close();
            }
            drmLicenseManagers.clear();
            trackSelector.set(null);
            loadControl.set(null);
            playerConfig.set(null);
        }
    }

    /**
     * Returns the {@link DataSourceFactory} used for this stream. If none is set, a default one
     * is created which forwards transfer and redirect events to the player listeners.
     *
     * @return The {@link DataSourceFactory}.
     */
    @NonNull
    public DataSourceFactory getDataSourceFactory() {
        DataSourceFactory dataSourceFactory = this.dataSourceFactory.get();
        // The default factory is created lazily and cached. Setting null through
        // setDataSourceFactory makes the next call build a fresh default.
        if (dataSourceFactory == null) {
            dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                    new TransferListener() {
                @Override
                public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                    //nothing
                }

                @Override
                public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                    // Transfer events are forwarded to the player listeners. The initializing
                    // callback is deliberately ignored.
                    playerListeners.fireOnTransferStart(source, dataSpec, isNetwork);
                }

                @Override
                public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                    playerListeners.fireOnBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
                }

                @Override
                public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                    playerListeners.fireOnTransferEnd(source, dataSpec, isNetwork);
                }
            }, new HttpListener() {
                @Override
                public void onRedirect(int requestType, int httpCode, @NonNull URL from, @NonNull URL to) {
                    playerListeners.fireOnHttpRedirect(requestType, httpCode, from, to);
                }
            }, PlayerController.this);
            this.dataSourceFactory.set(dataSourceFactory);
        }
        return dataSourceFactory;
    }

    /**
     * Sets a custom {@link DataSourceFactory}.
     *
     * @param dataSourceFactory The {@link DataSourceFactory} to use, or {@code null} to
     *                          use the built in default.
     */
    public void setDataSourceFactory(@Nullable DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory.set(dataSourceFactory);
    }

    /**
     * Returns the {@link SSLSocketFactory} used for this stream.
     *
     * @return The {@link SSLSocketFactory}.
     */
    @Nullable
    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory.get();
    }

    /**
     * Sets a custom {@link SSLSocketFactory}.
     *
     * @param sslSocketFactory The {@link SSLSocketFactory} to use, or {@code null}.
     */
    public void setSSLSocketFactory(@Nullable SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory.set(sslSocketFactory);
    }

    /**
     * Returns the {@link BandwidthMeterWrapper} used for this stream.
     *
     * @return The {@link BandwidthMeterWrapper}.
     */
    @NonNull
    public BandwidthMeterWrapper getBandwidthMeterWrapper() {
        return bandwidthMeterWrapper;
    }

    /**
     * <p>
     * Registers a {@link SourceSelector} with a custom policy to decide on the manifest URL to
     * be used
     *
     * @param sourceSelector The source selector to use.
     */
    @Deprecated
    public void setSourceSelector(@Nullable SourceSelector sourceSelector) {
        setExternalSourceSelector(sourceSelector);
    }

    /**
     * <p>
     * Registers an {@link ExternalSourceSelector} with a custom policy to decide on the manifest URL to
     * be used
     *
     * @param externalSourceSelector The source selector to use.
     */
    public void setExternalSourceSelector(@Nullable ExternalSourceSelector externalSourceSelector) {
        this.externalSourceSelector = externalSourceSelector;
    }

    @Nullable
    ExternalSourceSelector getExternalSourceSelector() {
        return externalSourceSelector;
    }

    /**
     * <p>Registers a {@link com.google.android.exoplayer2.upstream.InternalSourceSelector.Factory}
     * which is responsible to create instances of
     * {@link InternalSourceSelector} that are called during the manifest parsing.
     */
    public void setInternalSourceSelectorFactory(@Nullable InternalSourceSelector.Factory sourceSelectorFactory) {
        this.internalSourceSelectorFactory = sourceSelectorFactory;
    }

    @NonNull
    InternalSourceSelector.Factory getInternalSourceSelectorFactory() {
        // After the first call, the default factory is stored, so this getter never returns null.
        if (this.internalSourceSelectorFactory == null) {
            internalSourceSelectorFactory = PlayerSDK.DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY;
        }
        return this.internalSourceSelectorFactory;
    }

    /**
     * Registers a {@link ConfigurationProvider} which can be used to configure custom UI/
     * plugins on per source basis
     */
    public void setConfigurationProvider(@Nullable ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    @Nullable
    ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    boolean hasConfigurationProvider() {
        return configurationProvider != null;
    }

    /**
     * Registers a {@link PeriodInfoProvider} which is used by a {@link PeriodAdListener}
     * to report ads for content periods. Passing {@code null} removes the current listener.
     *
     * @param periodInfoProvider The period info provider implementation.
     */
    public void setPeriodInfoProvider(@Nullable PeriodInfoProvider periodInfoProvider) {
        // Any previous period ad listener is removed before the new one is added, so at most one
        // is registered. Null only removes the current listener.
        if (periodInfoProvider != null) {
            if (this.periodAdListener != null) {
                playerListeners.removeListener(this.periodAdListener);
            }
            this.periodAdListener = new PeriodAdListener(this.adInterfaceImpl,
                    periodInfoProvider);
            playerListeners.addListener(this.periodAdListener);
        } else {
            if (this.periodAdListener != null) {
                playerListeners.removeListener(this.periodAdListener);
                this.periodAdListener = null;
            }
        }

    }

    /**
     * @return The {@link AdLoader} for the currently playing stream.
     */
    @Nullable
    AdLoader getAdLoader() {
        return adLoader.get();
    }

    /**
     * Sets the {@link AdLoader} instance which will be used by the player.
     */
    void setAdLoader(@Nullable AdLoader adLoader) {
        // The loader is stored before the ad interface is notified, so a notified ad interface
        // reading the loader back sees the new one.
        this.adLoader.set(adLoader);
        this.adInterfaceImpl.onLoaderSet(adLoader);
    }

    /**
     * <p>
     * Returns the {@link AdInterface} for the currently playing stream.
     * <p>
     * See {@link AdInterface} and {@link AdClientInterface}
     */
    @NonNull
    public AdInterface getAdInterface() {
        return adInterfaceImpl;
    }

    /**
     * <p>
     * Returns the {@link AdClientInterface} for the currently playing stream.
     * <p>
     * See {@link AdClientInterface}.
     */
    @NonNull
    public AdClientInterface getAdClientInterface() {
        return adClientInterfaceImpl;
    }

    /**
     * <p>
     * Intended for internal use.
     * <p>
     * Returns a {@link DataSourceFactory} which injects the available
     * {@link #requestModifiers} and {@link #responseModifiers} for the given request type.
     */
    @NonNull
    public DataSourceFactory getModifierDataSourceFactory(int requestType) {
        RequestModifier.Listener requestModifierListener = null;
        // The URI-change bridge is attached only when modifier listeners exist at the time this
        // factory is built. Listeners added later are not wired into factories created earlier.
        if (!playerListeners.getModifierListeners().isEmpty()) {
            requestModifierListener = playerListeners::fireOnRequestUriChanged;
        }
        // The controller's live modifier lists are passed rather than snapshots taken here.
        return new ModifierDataSourceFactory(getDataSourceFactory(), requestType,
                this.requestModifiers, this.responseModifiers,
                getNetworkConfiguration(), requestModifierListener);
    }

    /**
     * <p>
     * Controls if {@link AnalyticsSession} handling is disabled. Defaults to {@code false}.
     * <em>Intended for internal use.</em>
     *
     * @param disableAnalytics {@code true} to disable.
     * @see #disableAnalytics
     */
    public void setDisableAnalytics(boolean disableAnalytics) {
        this.disableAnalytics = disableAnalytics;
    }

    /**
     * Returns if the {@link PlayerController} is currently in the background.
     *
     * @return {@code true} if the player is in the background, {@code false} otherwise.
     */
    public boolean isBackgrounded() {
        return backgrounded;
    }

    /**
     * Background support. When backgrounded is {@code true}:
     * <ul>
     * <li>Disables the video renderer(s)</li>
     * <li>Calls {@code setSurface(null)} to dismiss the surface</li>
     * <li>Reports an empty video format</li>
     * </ul>
     * When backgrounded is {@code false}:
     * <ul>
     * <li>Re-enables the video renderer(s)</li>
     * <li>Re-reports duration, seek range and player state</li>
     * </ul>
     * Nothing happens if the state does not change or there is no track selector.
     */
    public void setBackgrounded(boolean backgrounded) {
        final ExtendedTrackSelector trackSelector = this.trackSelector.get();
        // No change in state, or no track selector, leaves everything untouched, including the
        // backgrounded flag. A later call can therefore apply the change once a track selector
        // exists.
        if (this.backgrounded == backgrounded || trackSelector == null) {
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            setRenderersEnabled(trackSelector, this.trackRendererContainers, C.TRACK_TYPE_VIDEO, false);
            setSurface(null);
            // An empty video format with all dimensions unset is reported so listeners drop the
            // previous video format while in the background.
            final Format format = Format.createVideoSampleFormat("", "video/mp4",
                    null, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                    -1.0F, null, null);
            playerListeners.fireVideoFormatChanged(format, C.TRACK_TYPE_VIDEO,
                    TimeUtils.us2ms(getPosition()), null);
        } else {
            setRenderersEnabled(trackSelector, this.trackRendererContainers, C.TRACK_TYPE_VIDEO,
                    true);
            // The re-reports are posted to the main thread and run later. The player is read again
            // inside the task because it may have been released by then. The state is reported
            // even when no player exists.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ExoPlayer player = PlayerController.this.player.get();
                    if (player != null) {
                        Timeline timeline = player.getCurrentTimeline();
                        if (!timeline.isEmpty()) {
                            Timeline.Window window = new Timeline.Window();
                            long durationUs = timeline.getWindow(player.getCurrentWindowIndex(),
                                    window).getDurationUs();
                            // Negative durations, including C.TIME_UNSET, are not reported. The
                            // seek range is still sent, using the window duration in milliseconds,
                            // whereas the duration is in microseconds.
                            if (durationUs >= 0) {
                                playerListeners.fireDurationChanged(durationUs);
                            }

                            playerListeners.fireSeekRangeChanged(0L, window.getDurationMs());
                        }
                    }
                    playerListeners.fireStateChanged(playerState);
                }
            });
        }
    }

    /**
     * <p>
     * Returns a handler bound to the main thread.
     */
    @NonNull
    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * @return The start time of the live window in microseconds, or -1 if there is no window.
     */
    public long getLiveStartTime() {
        // -1 is returned when there is no player or the timeline is empty.
        long liveStartTimeUs = -1;
        ExoPlayer player = this.player.get();
        if (player != null) {
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(player.getCurrentWindowIndex(), window);
                // The window start is in milliseconds and converted to microseconds. For example,
                // 1_000 ms gives 1_000_000 us. When it is unset, the smallest DASH presentation
                // time offset is used instead, or -1 for non-DASH manifests.
                if (window.windowStartTimeMs != C.TIME_UNSET) {
                    liveStartTimeUs = TimeUtils.ms2us(window.windowStartTimeMs);
                } else {
                    //no window start time, fall back to the smallest
                    //presentationTimeOffsetUs of the DASH manifest
                    liveStartTimeUs = getPresentationTimeUs(player);
                }
            }
        }
        return liveStartTimeUs;
    }

    /**
     * Reads the presentationTimeOffsetUs values from the current DASH manifest of the {@link ExoPlayer}
     *
     * @return minimum value of all presentationTimeOffsetUs in all Representations of the
     * current period of the MPD manifest or -1 if there is no information
     */
    private long getPresentationTimeUs(@NonNull ExoPlayer player) {
        Object manifest = player.getCurrentManifest();
        if (!(manifest instanceof DashManifest)) {
            return -1;
        }
        DashManifest dashManifest = (DashManifest) manifest;

        long presentationTimeUs = -1;

        int period = getCurrentPeriodIndexInCurrentWindow(player);
        // The period index is relative to the current window but is used directly as a manifest
        // period index. Out-of-range or unset values give -1 instead of an exception.
        if (period == C.INDEX_UNSET || period >= dashManifest.getPeriodCount()) {
            return -1;
        }

        for (AdaptationSet adaptationSet : dashManifest.getPeriod(period).adaptationSets) {
            for (Representation representation : adaptationSet.representations) {
                // -1 marks "no value yet", so the first representation seeds the minimum and later
                // ones can only lower it. With no adaptation sets or representations, the result
                // stays -1.
                if (presentationTimeUs == -1) {
                    presentationTimeUs = representation.presentationTimeOffsetUs;
                } else {
                    if (representation.presentationTimeOffsetUs < presentationTimeUs) {
                        presentationTimeUs = representation.presentationTimeOffsetUs;
                    }
                }
            }
        }
        return presentationTimeUs;
    }

    public AudioFocusCallback getAudioFocusCallback() {
        return audioFocusCallback;
    }

    void enableCatchup(TrickplayConfiguration speedingCfg) {
        // Catchup starts only once. While a catchup configuration is active, further calls are
        // ignored, including ones with a different speed, and no event fires.
        if (catchupTrickplayConfiguration == null) {
            this.catchupTrickplayConfiguration = speedingCfg;
            updateTrickplayMode();
            playerListeners.fireCatchupStarted(speedingCfg.speed);
        }
    }

    void disableCatchup() {
        // Catchup can only end if it started, so a repeated call fires no second end event.
        if (catchupTrickplayConfiguration != null) {
            catchupTrickplayConfiguration = null;
            updateTrickplayMode();
            playerListeners.fireCatchupEnded();
        }
    }

    void performSeekCatchup(long positionMs, @NonNull CatchupConfiguration.Type type) {
        // Catchup positions arrive in milliseconds and are converted to microseconds before going
        // through the public seek path. That path includes ad-loader adjustment and analytics.
        setPosition(C.msToUs(positionMs));
        playerListeners.fireCatchupSeek(type);
    }

    protected void onEventStreamDifferences(@NonNull PlayerConfig playerConfig,
                                            @NonNull Collection<EventMessage> newEvents,
                                            @NonNull Collection<EventMessage> droppedEvents,
                                            @NonNull Collection<EventMessage> modifiedEvents) {
        playerListeners.fireTimelineEventsChanged(playerConfig, newEvents, droppedEvents, modifiedEvents);
    }

    @Nullable
    protected PlayerConfig getCurrentConfig() {
        return originalPlayerConfig.get();
    }

    /**
     * <p>Contains a set of experimental APIs that might be removed or modified without warnings.
     */
    public final ExperimentalApi EXPERIMENTAL = new ExperimentalApi();

    public static final class ExperimentalApi {

        @Nullable
        private HlsInterstitialListener interstitialListener;

        /**
         * The private constructor means the only instance is the one in the controller's
         * EXPERIMENTAL field.
         */
        private ExperimentalApi() {
        }

        public void setInterstitialListener(@Nullable HlsInterstitialListener interstitialListener) {
            this.interstitialListener = interstitialListener;
        }

        @Nullable
        HlsInterstitialListener getHlsInterstitialListener() {
            return interstitialListener;
        }
    }

    /**
     * Returns the index of the period inside the current window, or -1 if it can not be
     * determined.
     *
     * @return the index of the period inside the current window, or -1 if it can not be
     * determined.
     */
    public static int getCurrentPeriodIndexInCurrentWindow(@NonNull ExoPlayer exoPlayer) {
        Timeline timeline = exoPlayer.getCurrentTimeline();
        int windowIndex = exoPlayer.getCurrentWindowIndex();
        int periodIndex = exoPlayer.getCurrentPeriodIndex();
        // This returns C.INDEX_UNSET when the indices fall outside the timeline, such as an empty
        // or changed timeline. Callers compare against C.INDEX_UNSET.
        if (periodIndex == C.INDEX_UNSET || windowIndex >= timeline.getWindowCount() || periodIndex >= timeline.getPeriodCount()) {
            return C.INDEX_UNSET;
        }
        Timeline.Window window = new Timeline.Window();
        timeline.getWindow(windowIndex, window);
        // The player's period index counts across the whole timeline, so it is rebased onto the
        // current window. For example, a window whose first period is 3, with a current period of
        // 5, gives 2.
        return periodIndex - window.firstPeriodIndex;
    }

    /**
     * Returns the current window position within the first period
     * @return the current window position within the first period, or -1 if not available
     */
    public long getWindowPositionInFirstPeriod() {
        long time = -1L;
        ExoPlayer player = this.player.get();
        if (player != null) {
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(player.getCurrentWindowIndex(), window);
                // C.TIME_UNSET is mapped to -1, and so is a missing player or empty timeline.
                if (window.positionInFirstPeriodUs != C.TIME_UNSET) {
                    time = window.positionInFirstPeriodUs;
                }
            }
        }
        return time;
    }

    /**
     * Returns the current content position in microseconds.
     *
     * @return The current position, or 0 if not available.
     */
    public long getPosition() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // Without a player, the start position from the current config is returned, or 0 when
            // there is no config.
            PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
            if (originalPlayerConfig == null) {
                return  0;
            }
            return originalPlayerConfig.positionUs;
        }
        // The content position arrives in milliseconds and is scaled to microseconds, so 1_500 ms
        // becomes 1_500_000 us. Negative values are clamped to 0.
        long position = player.getContentPosition() * 1000;
        if (position < 0) {
            position = 0;
        }
        return position;
    }

    /**
     * Returns the current content position in microseconds
     * within the current period relative to current window.
     * @return The position in the current period, or 0 if not available.
     */
    public long getPositionInPeriod() {
        final ExoPlayer player = this.player.get();
        if (player == null) {
            PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
            if (originalPlayerConfig == null) {
                return 0;
            }
            // Without a player, this returns the config's start position as is, not a value
            // relative to any period.
            return originalPlayerConfig.positionUs;
        }

        long position = player.getPositionInPeriod() * 1000;
        // The in-period position arrives in milliseconds, is scaled to microseconds and is clamped
        // to 0 if negative.
        if (position < 0) {
            position = 0;
        }
        return position;
    }

    /**
     * Seeks to a given position within the current period.
     *
     * @param positionUs The position in the current period.
     */
    public void setPositionInPeriod(long positionUs) {
        long currentPositionInPeriodUs = getPositionInPeriod();
        long currentPositionUs = getPosition();
        // This shifts the absolute position by the gap between the target and the current
        // in-period position. For example, at position 10_000_000 us and 4_000_000 us into the
        // period, a target of 1_000_000 us gives 10_000_000 + (1_000_000 - 4_000_000) = 7_000_000
        // us. Without a player, both getters may return the same config value, so the result
        // equals positionUs.
        long newPositionUs = currentPositionUs + (positionUs - currentPositionInPeriodUs);
        setPosition(newPositionUs);
    }

    /**
     * Seeks to a given position.
     *
     * @param positionUs The position to seek to, in microseconds.
     */
    public void setPosition(long positionUs) {
        setPosition(positionUs, PlayerSDK.SEEK_MODE);
    }

    /**
     * Seeks to a given position with a specified seek mode. If an {@link AdLoader} is set,
     * it may adjust the position first.
     *
     * @param positionUs The position to seek to, in microseconds.
     * @param seekMode   A mode defined in {@link PlayerSDK}
     */
    public void setPosition(long positionUs, int seekMode) {
        long adjustedPositionUs = positionUs;
        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            // The ad loader may move the requested position. The adjusted value, not the caller's,
            // is what gets seeked to and reported to analytics.
            adjustedPositionUs = adLoader.onSetPosition(positionUs);
        }
        setPosition(adjustedPositionUs, true, seekMode);
    }

    private void setPosition(long positionUs, boolean sendToAnalytics, int seekMode) {
        // The state is captured before the seek is issued, because the delegate call below may
        // move the player out of Finished. The analytics restart at the end depends on the state
        // before the seek.
        final State initialState = getPlayerState();
        final ExoPlayer player = this.player.get();
        if (player == null) {
            return;
        }

        Log.i("PlayerController", "Seek to position " + positionUs + ", mode is " + seekMode);

        // The order matters: mark seeking, notify listeners, open the analytics seek, then clear
        // the content-finished wait. Only after that is the seek handed to the delegate. If no
        // player exists, the method returns before any of this, so listeners and analytics see
        // nothing.
        seeking = true;
        playerListeners.fireSeekTo(positionUs);

        AnalyticsSession analyticsSession = this.analyticsSession.get();

        if (sendToAnalytics && analyticsSession != null) {
            analyticsSession.seekStart(positionUs);
            analyticsSeekRequested = true;
        }

        waitingForContentFinished = false;

        // Seek parameters are replaced only when the requested mode differs from the current one,
        // which avoids resetting them on every seek.
        if (getSeekMode(player.getSeekParameters()) != seekMode) {
            player.setSeekParameters(getSeekParameters(seekMode));
        }

        apiDelegate.setPosition(positionUs);

        // A seek out of Finished re-arms analytics. Sessions restart at once only when playback
        // will resume; otherwise only the session type is recorded.
        if (initialState == State.Finished) {
            if (player.getPlayWhenReady()) {
                analyticsSessionType = 0;
                maybeStartAnalyticsSessions();
            } else {
                analyticsSessionType = 1;
            }
        }
    }

    /**
     * Seeks the current playback by the given offsetUs. This can also be a negative value
     * which leads to a seek into the past. Uses {@link #getPosition()} to calculate the
     * new position, clamps it to the range from 0 to the duration (if known) and then
     * executes {@link #setPosition(long)}.
     * Please ensure to use {@link #setPositionInPeriod(long)} in case you operate within an
     * interstitial period.
     *
     * @param offsetUs The offset the current playback position should be adjusted by in
     *                 microseconds.
     */
    public void seekWith(long offsetUs) {
        long newPosition = getPosition() + offsetUs;
        long duration = getDuration();

        // The target is clamped to 0 below and to the duration above. A negative duration counts
        // as unknown and skips the upper clamp. For example, at 5_000_000 us with an offset of
        // -8_000_000 us, the target becomes 0.
        if (newPosition < 0) {
            newPosition = 0;
        } else if (duration >= 0 && newPosition > duration) {
            newPosition = duration;
        }

        setPosition(newPosition);

    }

    /**
     * <p>
     * Sets the trickplay configuration data and updates the trickplay mode.
     *
     * @param trickplayConfiguration The selected trickplay configuration.
     * @return {@code false} if invalid, {@code true} otherwise.
     */
    public boolean setTrickplayConfiguration(@NonNull TrickplayConfiguration trickplayConfiguration) {
        // A null or invalid configuration is rejected and the previous one stays in effect. The
        // trickplay mode is then not updated.
        if (trickplayConfiguration == null || !trickplayConfiguration.isValid()) {
            Log.w("PlayerController",
                    "Refusing to apply invalid TrickplayConfiguration: " + trickplayConfiguration);
            return false;
        }
        if (trickplayConfiguration != null) {
            this.trickplayConfiguration = trickplayConfiguration;
        }
        updateTrickplayMode();
        return true;
    }

    @NonNull
    public TrickplayConfiguration getTrickplayConfiguration() {
        return trickplayConfiguration;
    }

    /**
     * Returns the HLS key cache.
     *
     * @return The HLS key cache or {@code null} if there is none.
     */
    @Nullable
    public HlsClearKeyCache getHlsKeyCache() {
        return hlsKeyCache;
    }

}
