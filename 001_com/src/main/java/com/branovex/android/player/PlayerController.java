package com.branovex.android.player;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.logutils.Log;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.google.android.exoplayer2.AudioFocusCallback;
import com.google.android.exoplayer2.AudioFocusManagerProxy;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioMismatchListener;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

public class PlayerController {

    /**
     * Extra flags passed to open() alongside the PlayerConfig. hdmiStateChanged is true when the
     * open was deferred until HDMI connected.
     */
    protected static final class ExtraParameters {
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * Holds a single client listener. Setting a new one replaces the previous one, and null clears
     * it.
     */
    private final class AdClientInterfaceImpl implements AdClientInterface {

        @Nullable
        private AdClientInterface.Listener clientListener;

        @Override
        public void setClientListener(@Nullable Listener clientListener) {
            this.clientListener = clientListener;
        }

        @Nullable
        @Override
        public Listener getClientListener() {
            return clientListener;
        }
    }

    private BaseRequestModifier baseRequestModifier;

    /**
     * Forwards audio timestamp mismatches to the registered player listeners, passing all four
     * values through unchanged.
     */
    private class AudioMismatchListenerImpl implements AudioMismatchListener {
        @Override
        public void onPositionFramesMismatch(long audioTimestampPositionFrames,
                                             long audioTimestampSystemTimeUs,
                                             long systemTimeUs,
                                             long playbackPositionUs) {
            playerListeners.firePositionFramesMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
        }

        @Override
        public void onSystemTimeUsMismatch(long audioTimestampPositionFrames,
                                           long audioTimestampSystemTimeUs,
                                           long systemTimeUs,
                                           long playbackPositionUs) {
            playerListeners.fireSystemTimeUsMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
        }
    }

    /**
     * Operations the controller routes through apiDelegate. The constructor installs DefaultAPI,
     * so the field is never null.
     */
    private interface ControllerAPIDelegate {

        void pause();

        void play();

        void setPosition(long positionMs);

        void applyTrickPlayConfig(@NonNull TrickplayConfiguration config);

        void attach(@NonNull PlayerController playerController);

        void detach(@NonNull PlayerController playerController, boolean release);

        void saveState(Bundle bundle);
    }

    private CmcdConfigurationFactory cmcdConfigurationFactory;

    /**
     * HDMI and HDCP handling is on only when the SDK does not force the HDCP exception and the
     * device runs Lollipop or later. Every HDMI receiver path checks this flag first.
     */
    private static final boolean ENABLED_HDCP_HANDLING = !PlayerSDK.FORCE_HDCP_EXCEPTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Renderer type constants. UNKNOWN_RENDERER is -1 so it can never clash with a real renderer
     * index of 0 or more.
     */
    public static final int UNKNOWN_RENDERER = -1;
    public static final int VIDEO_RENDERER = 0;
    public static final int AUDIO_RENDERER = 1;
    public static final int TEXT_RENDERER = 2;
    public static final int METADATA_RENDERER = 3;
    public static final int DTS_RENDERER = 4;
    protected MediaSource mediaSource;
    private boolean seeking;
    @NonNull
    private final ExoPlayerEventListener exoPlayerEventListener = new ExoPlayerEventListener();
    private static final String TAG = "PlayerController";
    @NonNull
    private final Context context;
    @NonNull
    protected final PlayerListeners playerListeners;
    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;

    /**
     * The current state of the {@link PlayerController}.
     */
    public enum State {
        Idle,
        Preparing,
        Buffering,
        Pausing,
        Playing,
        Finished
    }


    @NonNull
    private State playerState = State.Idle;
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @Nullable
    private PlayerPlugin playerPlugin;
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    @NonNull
    private final PendingResources pendingResources;
    private boolean loopingEnabled;
    @NonNull
    private final Handler mainHandler;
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
    @NonNull
    private final AdHelper adHelper;
    @Nullable
    private DefaultMediaCodecSelector mediaCodecSelector;
    @NonNull
    private AtomicReference<DashCallbackListener> dashCallbackListener;
    @NonNull
    private AtomicReference<EventMetadataListener> eventMetadataListener;
    private float volume = 1;
    private int secondaryDisplay = 1;
    @Nullable
    private Bundle secondaryDisplayPlayerConfig;
    private boolean firstTrackSelectionCompleted;
    private boolean backgrounded;
    private boolean disableAnalytics;
    private boolean analyticsSeekRequested;
    private boolean latencySeekPending;
    private int analyticsSessionType = 0;
    private boolean waitingForContentFinished;
    private boolean seekToEndRequested;
    /**
     * Boxed, so it can hold null in addition to true and false.
     */
    private Boolean playWhenReady;
    private boolean trickplayMode;

    private boolean waitingForHdmiToConnect;
    private boolean recoveringHdmi;
    @NonNull
    private HdmiState hdmiState = HdmiState.Unknown;
    @Nullable
    private String lastHdcpLevel;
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
    @Nullable
    private SubtitlesStyle subtitlesStyle;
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
    private int openCounter;
    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;
    @Nullable
    private SubtitleTrack selectedSubtitleTrack;
    @Nullable
    private SubtitleTrack activatedSubtitleTrack;

    private enum HdmiState {
        Unknown,
        Connected,
        Disconnected
    }

    @Nullable
    private DrmEventListener drmEventListener;

    /**
     * 1.0 is normal speed for both playback and catchup.
     */
    private float playbackSpeed = 1.0f;
    private float catchupSpeed = 1.0f;

    /**
     * -1 until a period index has been recorded.
     */
    private int currentPeriodIndex = -1;

    @NonNull
    private final BufferConfiguration bufferConfiguration = new BufferConfiguration();
    @Nullable
    private LiveConfiguration presetLiveConfiguration;
    @NonNull
    private NetworkConfiguration networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();
    @NonNull
    private final CatchupManager catchupManager;
    /**
     * Reads the player state when it runs, not when it is posted, so each report uses the current
     * state.
     */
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
    @NonNull
    private final AtomicReference<AbrConfiguration> abrConfiguration;

    @NonNull
    private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
    @Nullable
    private VideoFilterConfiguration adsFilterConfiguration;
    @Nullable
    private List<PlayerModelFilter> pendingPlayerModelFilters;
    @NonNull
    private final List<RequestModifier> requestModifiers;
    @NonNull
    private final List<ResponseModifier> responseModifiers;
    @Nullable
    private Surface pendingSurface;
    private SparseArray<View> componentViews;
    private Surface surface;
    private AudioFocusManagerProxy audioFocusManagerProxy;
    @Nullable
    private BroadcastReceiver broadcastReceiver;
    @Nullable
    private TrickplayConfiguration catchupTrickplayConfiguration;
    @Nullable
    private HlsClearKeyCache hlsKeyCache;

    private boolean isViewDataReported = false;

    private boolean isAudioFocusDisabled = false;

    private AudioMismatchListener audioMismatchListener;

    private EventStreamListProvider eventStreamListProvider;

    private int videoChangeFrameRateStrategy = 0;

    /**
     * This is a read-only view, not a copy, so components added later show up in it.
     */
    protected List<PlayerControllerPlugin.Component> getPlayerControllerComponents() {
        return Collections.unmodifiableList(playerControllerComponents);
    }

    public PlayerController(@NonNull Context context) {
        // Keeps only the application context, so the controller never holds an Activity. The HDMI
        // receiver is registered and unregistered on this same context.
        this.context = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // A single permit, so only one open or release can hold this lock at a time.
        this.openReleaseLock = new Semaphore(1);
        this.playerListeners = new PlayerListeners(this.mainHandler);
        this.trackSelector = new AtomicReference<>();
        this.trackRendererContainers = new ArrayList<>();
        this.playerModel = new PlayerModel();
        this.pendingResources = new PendingResources();
        this.timelineManager = new TimelineManager(null, this::onEventStreamDifferences);

        this.dataSourceFactory = new AtomicReference<>();

        this.sslSocketFactory = new AtomicReference<>();

        this.adLoader = new AtomicReference<>();
        this.dashCallbackListener = new AtomicReference<>();
        this.eventMetadataListener = new AtomicReference<>();
        this.analyticsSession = new AtomicReference<>();
        this.loadControl = new AtomicReference<>();
        this.abrConfiguration = new AtomicReference<>();
        this.player = new AtomicReference<>();
        this.originalPlayerConfig = new AtomicReference<>();
        this.secondaryDisplay = PlayerSDK.SECONDARY_DISPLAY;
        this.drmLicenseManagers = new ArrayList<>();
        this.failedDrms = new HashSet<>();
        this.playerControllerComponents = new ArrayList<>();
        // Copy-on-write lists let modifiers be added or removed while another thread iterates
        // them. Each iteration sees a snapshot.
        this.requestModifiers = new CopyOnWriteArrayList<>();
        this.responseModifiers = new CopyOnWriteArrayList<>();
        this.adInterfaceImpl = new AdInterfaceImpl();
        this.adHelper = new AdHelper();
        this.adClientInterfaceImpl = new AdClientInterfaceImpl();
        this.componentViews = new SparseArray<>();
        this.apiDelegate = new DefaultAPI();

        this.bandwidthMeterWrapper = new BandwidthMeterWrapper(mainHandler);
        this.catchupManager = new CatchupManager(this, mainHandler);
        this.audioMismatchListener = new AudioMismatchListenerImpl();

        this.eventStreamListProvider = new EventStreamListProvider(this);

        // Each plugin gets one try. A plugin that returns null is skipped, and one that throws is
        // logged, so neither one stops construction or the remaining plugins.
        for (PlayerControllerPlugin playerControllerPlugin : PlayerSDK.getPlayerControllerPlugins()) {
            try {
                PlayerControllerPlugin.Component component = playerControllerPlugin.create(this);
                if (component == null) {
                    Log.i(TAG, "Component is null: " + playerControllerPlugin.getClass().getName());
                    continue;
                }
                this.playerControllerComponents.add(component);
            } catch ( Exception e) {
                Log.e(TAG, "Error while creating player controller component for "
                        + playerControllerPlugin.getClass() + ": " + e.getMessage(), e);
            }
        }
        // HDMI listening starts as soon as the controller exists, so a plug event can arrive
        // before any open.
        maybeSetHdmiListener();
        // Passes each new video input format to the track selector. Formats that arrive before a
        // selector is set are dropped.
        playerListeners.addListener(new AbstractVideoRendererListener(){
            @Override
            public void onVideoInputFormatChanged(Format format) {
                ExtendedTrackSelector selector = trackSelector.get();
                if (selector != null) {
                    selector.onInputVideoFormatChanged(format);
                }
            }
        });
    }

    /**
     * Always resets the state to Unknown. The receiver is created and registered only when none
     * exists yet, so repeated calls never register twice.
     */
    private void maybeSetHdmiListener() {
        hdmiState = HdmiState.Unknown;
        if (ENABLED_HDCP_HANDLING && broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())) {
                        // -1 means the broadcast carried no plug state, and such broadcasts are
                        // ignored. A value of 1 maps to Connected and any other value maps to
                        // Disconnected.
                        int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                        if (state != -1) {
                            final HdmiState hdmiState = state == 1 ? HdmiState.Connected : HdmiState.Disconnected;
                            // Delay the state change while waiting for HDMI to connect
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setHdmiState(hdmiState);
                                }
                            }, waitingForHdmiToConnect ? PlayerSDK.HDMI_CONNECTION_DELAY_MS : 0);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * The state goes back to Unknown even when no receiver was registered. The next Disconnected
     * event therefore cannot trigger the pause-on-disconnect path.
     */
    private void maybeUnsetHdmiListener() {
        if (ENABLED_HDCP_HANDLING && broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        hdmiState = HdmiState.Unknown;
    }

    /**
     * Synchronized because delayed broadcast runnables and controller calls can both reach it. The
     * new state is stored last, so the checks below compare against the previous state.
     */
    private synchronized void setHdmiState(@NonNull HdmiState hdmiState) {
        Log.d(TAG, "HDMI state changed from " + this.hdmiState + " to " + hdmiState);
        if (hdmiState == HdmiState.Connected) {
            // A Connected event runs a deferred open only while the controller is waiting for
            // HDMI. Otherwise it just records the state.
            if (waitingForHdmiToConnect) {
                if (openBundleOnHdmiConnected != null) {
                    openOnHdmiConnected(openBundleOnHdmiConnected, configurationProvider);
                    // Cleared after the open, so a repeated Connected broadcast cannot open the
                    // same bundle a second time.
                    openBundleOnHdmiConnected = null;
                }
                waitingForHdmiToConnect = false;
            }
        } else if (hdmiState == HdmiState.Disconnected && this.hdmiState == HdmiState.Connected) {
            final PlayerConfig playerConfig = originalPlayerConfig.get();
            // Skipped when no config has been stored yet or the config does not ask for a pause on
            // disconnect.
            if (playerConfig != null && playerConfig.pauseOnHdmiDisconnected) {
                Log.d(TAG, "Pausing on HDMI disconnected");
                pause();
            }
        }
        this.hdmiState = hdmiState;
    }

    /**
     * Rebuilds the config from the saved bundle and lets the provider replace it. A null result
     * from the provider keeps the bundle's config.
     */
    protected void openOnHdmiConnected(@NonNull Bundle openBundle, @Nullable ConfigurationProvider provider) {
        PlayerConfig config = new PlayerConfig.Builder(openBundle).get();
        if (provider != null) {
            PlayerConfig configurationUpdate = provider.getPlayerConfig(config);
            if (configurationUpdate != null) {
                Log.d(TAG, "Updated config before open");
                config = configurationUpdate;
            }
        }
        Log.d(TAG, "Open playback on HDMI connected");
        // The true flag tells open() that this call comes from an HDMI state change.
        open(config, new ExtraParameters(true));
    }


    /**
     * Linear search that returns the first component whose id() equals the given class, or null if
     * none matches. The unchecked cast is correct only if a component's id() names a type the
     * component is an instance of.
     */
    @Nullable
    public <T> T getComponent(Class<T> id) {
        for (PlayerControllerPlugin.Component playerControllerComponent: playerControllerComponents) {
            if (playerControllerComponent.id().equals(id)) {
                return (T)playerControllerComponent;
            }
        }
        return null;
    }

    public CmcdConfigurationFactory getCmcdConfigurationFactory() {
        return cmcdConfigurationFactory;
    }

    public void setCmcdConfigurationFactory(CmcdConfigurationFactory cmcdConfigurationFactory) {
        this.cmcdConfigurationFactory = cmcdConfigurationFactory;
    }

    public void setChangeFramerateStrategy(int strategyCode) {
        this.videoChangeFrameRateStrategy = strategyCode;
    }

    public void addPlayerListener(@NonNull PlayerListener listener) {
        playerListeners.addListener(listener);
    }

    public void removePlayerListener(@NonNull PlayerListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds a {@link LoadControlListener}.
     *
     * @param listener the listener to add
     */
    public void addLoadControlListener(@NonNull LoadControlListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes a {@link LoadControlListener}.
     *
     * @param listener the listener to remove
     */
    public void removeLoadControlListener(@NonNull LoadControlListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds an {@link DrmEventListener} to be notified of DRM related events.
     *
     * @param listener the listener to add
     * @see DrmEventListener
     */
    public void addDrmEventListener(@NonNull DrmEventListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes an {@link DrmEventListener} from being notified of DRM related events.
     *
     * @param listener the listener to remove
     * @see DrmEventListener
     */
    public void removeDrmEventListener(@NonNull DrmEventListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds an {@link StreamingEventListener} to be notified of streaming related events.
     *
     * @param listener the listener to add
     * @see StreamingEventListener
     */
    public void addStreamingEventListener(@NonNull StreamingEventListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes an {@link StreamingEventListener} from being notified of streaming related events.
     *
     * @param listener the listener to remove
     * @see StreamingEventListener
     */
    public void removeStreamingEventListener(@NonNull StreamingEventListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds a {@link PlayerControllerListener}.
     *
     * @param listener the listener to add
     * @see PlayerControllerListener
     */
    public void addPlayerControllerListener(@NonNull PlayerControllerListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes a {@link PlayerControllerListener}.
     *
     * @param listener the listener to remove
     * @see PlayerControllerListener
     */
    public void removePlayerControllerListener(@NonNull PlayerControllerListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Adds an {@link FormatChangeListener} to be notified of format changes.
     *
     * @param listener the listener to add
     * @see FormatChangeListener
     */
    public void addFormatChangeListener(@NonNull FormatChangeListener listener) {
        playerListeners.addListener(listener);
    }

    /**
     * Removes an {@link FormatChangeListener} from being notified of format changes.
     *
     * @param listener the listener to remove
     * @see FormatChangeListener
     */
    public void removeFormatChangeListener(@NonNull FormatChangeListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addMetadataListener(@NonNull MetadataListener listener) {
        playerListeners.addListener(listener);
    }

    public void addCustomDashEventListener(@NonNull CustomDashEventListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeCustomDashEventListener(@NonNull CustomDashEventListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Enables the metadata listener on every add, not only the first one.
     */
    public void addEventStreamListener(@NonNull EventStreamListener listener) {
        enableEventMetadataListener();
        playerListeners.addListener(listener);
    }

    public void removeEventStreamListener(@NonNull EventStreamListener listener) {
        playerListeners.removeListener(listener);
        // Checked after the removal, so metadata listening stops once the last event stream
        // listener is gone.
        if (playerListeners.getEventStreamListeners().isEmpty()) {
            disableEventMetadataListener();
        }
    }

    public void addEventStreamListListener(@NonNull EventStreamListListener listener) {
        // Checked before the add, so the provider is enabled only when the first listener arrives.
        if (playerListeners.getEventStreamListListeners().isEmpty()) {
            eventStreamListProvider.enable();
        }
        playerListeners.addListener(listener);
    }

    public void removeEventStreamListListener(@NonNull EventStreamListListener listener) {
        playerListeners.removeListener(listener);
        // Disables the provider when no list listeners remain. This also runs when removing a
        // listener that was never added to an already empty list.
        if (playerListeners.getEventStreamListListeners().isEmpty()) {
            eventStreamListProvider.disable();
        }
    }

    public void addTimelineListener(@NonNull TimelineListener listener) {
        playerListeners.addListener(listener);
    }

    public void addTimelineChangedListener(TimelineChangedListener listener) { playerListeners.addListener(listener); }

    public void addPeriodChangedListener(PeriodChangedListener listener) { playerListeners.addListener(listener); }

    public void addTrackSelectionListener(@NonNull TrackSelectionListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeMetadataListener(@NonNull MetadataListener listener) {
        playerListeners.removeListener(listener);
    }

    public void removeTimelineListener(@NonNull TimelineListener listener) {
        playerListeners.removeListener(listener);
    }

    public void removeTimelineChangedListener(TimelineChangedListener listener) { playerListeners.removeListener(listener); }

    public void removePeriodChangedListener(@NonNull PeriodChangedListener listener) { playerListeners.removeListener(listener); }

    public void addEventMessagesListener(@NonNull EventMessagesListener eventMessagesListener) {
        playerListeners.addListener(eventMessagesListener);
    }

    public void removeEventMessagesListener(@NonNull EventMessagesListener eventMessagesListener) {
        playerListeners.removeListener(eventMessagesListener);
    }

    public void removeTrackSelectionListener(@NonNull TrackSelectionListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addVideoRendererListener(@NonNull com.branovex.android.player.VideoRendererListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeVideoRendererListener(@NonNull com.branovex.android.player.VideoRendererListener listener) {
        playerListeners.removeListener(listener);
    }

}
