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
import com.branovex.android.subtitles.SubtitlesStyle;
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
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.ModifierDataSourceFactory;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.net.URL;
import java.util.Collection;
import android.graphics.Point;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import java.util.LinkedList;
import com.branovex.analytics.AnalyticsSessionProxy;
import com.branovex.analytics.Crashlog;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import android.net.Uri;
import android.util.Pair;
import android.view.ViewGroup;
import androidx.annotation.IdRes;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.network.Request;
import com.branovex.android.utils.SelectorUtils;
import com.branovex.utils.Codecs;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlayerMessage;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.player.exceptions.BlocklistException;
import com.branovex.android.player.exceptions.FilterException;
import com.branovex.android.player.exceptions.TunnelingException;
import com.branovex.android.subtitles.ExoSubtitlesStyleObserver;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.Util;
import com.branovex.android.downloader.DownloadInfo;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.player.models.SideloadedTrack;
import com.google.android.exoplayer2.ExoConfiguration;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import java.util.Iterator;
import android.annotation.SuppressLint;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ClientAdProvider;
import com.branovex.android.adverts.ServerAdProvider;
import com.branovex.android.player.exceptions.DownloadException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import android.media.MediaCodec;
import android.media.MediaFormat;
import androidx.annotation.CallSuper;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdApiWrapper;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.utils.Validate;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ManifestFallbackException;
import com.google.android.exoplayer2.source.dash.DashPeriodNotFoundException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.DrmConfiguration;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MimeTypes;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import android.os.AsyncTask;
import com.branovex.android.drm.DrmUtils;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Implements a common api for controlling playing media.
 * These operations can relate to player capabilities but also decoder specific issues.
 */
public class PlayerController {

    /**
     * Extra flags passed to open() alongside the PlayerConfig. hdmiStateChanged is true when the
     * open was deferred until HDMI connected.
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
        public AdClientInterface.Listener getClientListener() {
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
        /**
         * Pause the playback.
         */
        void pause();

        /**
         * Start playback.
         */
        void play();

        void setPosition(long positionMs);

        /**
         * Called when trick play config changed.
         *
         * @param trickplayConfiguration configuration to apply.
         */
        void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration);

        /**
         * Called on attach the controller.
         *
         * @param playerController controller instance.
         */
        void attach(@NonNull PlayerController playerController);
        void detach(@NonNull PlayerController controller, boolean resetTrickPlayModeToNormal);

        /**
         * Store required state information to the provided bundle.
         *
         * @param targetBundle bundle to receive the information
         */
        void saveState(Bundle targetBundle);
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
  @Nullable
  protected MediaSource mediaSource;
    /**
     * True during a seek operation.
     */
    private boolean seeking;
    @NonNull
    private final ExoPlayerEventListener exoPlayerEventListener = new ExoPlayerEventListener();
    private static final String TAG = "PlayerController";

    /**
     * The context
     */
    @NonNull
    private final Context context;

    /**
     * A callback that can be implemented to react to state changes of the player
     */
    @NonNull
    protected final PlayerListeners playerListeners;
    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;

    /**
     * The current state of the {@link PlayerController}.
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
        Finished(),
    }

    /**
     * The current state of the player
     */
    @NonNull
    private State playerState = State.Idle;

    /**
     * The player which is used to play the stream.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @Nullable
    private PlayerPlugin playerPlugin;

    /**
     * The track selector instance
     */
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    @NonNull
    private final PendingResources pendingResources;
    private boolean loopingEnabled;

    // Main controllers
    /**
     * The main handler pushing all messages to be executed on the main thread.
     */
    @NonNull
    private final Handler mainHandler;

    /**
     * Serializes open and release so that teardown does not overlap with setting up a player.
     */
    @NonNull
    private final Semaphore openReleaseLock;

    /**
     * Asynchronous player loader
     */
    @Nullable
    AsyncPlayerLoader loader;

    /**
     * Read from the loader's background thread as well as the main thread.
     */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    /**
     * The set of available TrackRenderers
     */
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;
    private int hdContentFilter = PlayerSDK.PLAYBACK_HD_CONTENT;
    @Nullable
    private IPlayerView playerView;
  /**
   * the playerModel the player is aware of right now
   */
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

    /**
     * The current volume of the player (user set)
     */
    private float volume = 1.0f;

    /**
     * A bit set that is tested with bit value 8 when the loader decides about the MediaRouter
     * callback.
     */
    private int secondaryDisplay = 1;
    /**
     * Saved player state, restored once the display allows playback again.
     */
    @Nullable
    private Bundle secondaryDisplayPlayerConfig;
    /**
     * Decides whether a null selected track keeps the configured index or reports -1 in
     * getPlayerConfig.
     */
    private boolean firstTrackSelectionCompleted;

    /**
     * If {@code true}, currently in background.
     */
    private boolean backgrounded;

    /**
     * If {@code true}, analytics handling is disabled.
     */
    private boolean disableAnalytics;
    private boolean analyticsSeekRequested;

    /**
     * Set in preparePlayer when latency is preferred over buffer safety, and cleared by the first
     * licence key load.
     */
    private boolean latencySeekPending;

    /**
     * The analytics session type used during the load.
     */
    private int analyticsSessionType = 0;

    /**
     * Set when an ad ends, and cleared on play, pause, an API 23 speed change, or when the content
     * ends or the player goes idle.
     */
    private boolean waitingForContentFinished;
    private boolean seekToEndRequested;
    /**
     * Null means no play state has been set explicitly, and isPlayWhenReady then falls back to the
     * config's autoPlay.
     */
    private Boolean playWhenReady;
    /**
     * Indicates if the trickplay mode is enabled through the playerConfig
     */
    private boolean trickplayMode;

    private boolean waitingForHdmiToConnect;

    /**
     * A flag if we had a fatal error which happened on a separate display hence we are still recovering.
     */
    private boolean recoveringHdmi;
    @NonNull
    private HdmiState hdmiState = HdmiState.Unknown;
    @Nullable
    private String lastHdcpLevel;
    @Nullable
    private Bundle openBundleOnHdmiConnected;
    @NonNull
    protected final List<DrmLicenseManager<FrameworkMediaCrypto>> drmLicenseManagers;

    /**
     * Holds the DRMs that have failed during fallback. It is never cleared in this class.
     */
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
  /**
   * The video track of the last activated track selection.
   */
  @Nullable
  private VideoTrack selectedVideoTrack;

  /**
   * The video track the listeners were last notified about.
   */
  @Nullable
  private VideoTrack activatedVideoTrack;
    @Nullable
    private AudioTrack selectedAudioTrack;
    @Nullable
    private AudioTrack activatedAudioTrack;
  /**
   * Combined with the uid of a model selection to form the DRM key group id of the current source.
   */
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
  /**
   * Defaults to the video filter configuration of {@link PlayerSDK#VIDEO_FILTER}.
   */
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
  /**
   * A surface which is set once the {@link ExoPlayer} has been created.
   */
  @Nullable
  private Surface pendingSurface;

    //region Components management
    private SparseArray<View> componentViews;
    //endregion

    private Surface surface;
  /**
   * Manages audio focus while playing
   */
  private AudioFocusManagerProxy audioFocusManagerProxy;
    @Nullable
    private BroadcastReceiver broadcastReceiver;
    /**
     * Non-null exactly while catching up, and it then takes precedence over
     * trickplayConfiguration.
     */
    @Nullable private TrickplayConfiguration catchupTrickplayConfiguration;
    @Nullable
    private HlsClearKeyCache hlsKeyCache;

    private boolean isViewDataReported = false;

    private boolean isAudioFocusDisabled = false;

    private AudioMismatchListener audioMismatchListener;

    private EventStreamListProvider eventStreamListProvider;
  private int videoChangeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS;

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

    /**
     * Seeks to a given position with the default seek mode. Unlike {@link #setPosition(long)},
     * the {@link AdLoader} is not asked to adjust the position.
     *
     * @param positionUs      The position to seek to, in microseconds.
     * @param sendToAnalytics Whether the seek is reported to the analytics session.
     */
    public void setPosition(long positionUs, boolean sendToAnalytics) {
        setPosition(positionUs, sendToAnalytics, PlayerSDK.SEEK_MODE);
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

    public void setHlsKeyCache(@Nullable HlsClearKeyCache hlsKeyCache) {
        this.hlsKeyCache = hlsKeyCache;
    }

    /**
     * A catch-up configuration, when present, overrides the user's trickplay configuration for
     * both the delegate and the track selector.
     */
    @NonNull
    private TrickplayConfiguration getCatchupOrTrickplayConfiguration() {
        if (catchupTrickplayConfiguration != null) {
            return catchupTrickplayConfiguration;
        } else {
            return trickplayConfiguration;
        }
    }

    /**
     * Check whether Player is in TrickplayMode.
     */
    public boolean isTrickplayMode() {
        return trickplayMode;
    }

    /**
     * Check whether Player is in Catch up mode.
     */
    public boolean isCatchingUp() {
        return catchupTrickplayConfiguration != null;
    }

    /**
     * Enables and disables trickplay mode.
     * @param enable enable or disable TrickplayMode depending on this value
     */
    public void enableTrickplayMode(boolean enable) {
        // Any active speed-up is stopped before the delegate and track selector are updated for
        // the new mode.
        this.trickplayMode = enable;
        catchupManager.stopSpeeding();
        updateTrickplayMode();
    }

    /**
     * Chooses the API delegate for the current mode and swaps it only when the delegate's type
     * must change, so repeated calls in the same mode keep the existing delegate. The
     * configuration is still reapplied on every call. A speedup mode other than DECODER or SEEK
     * leaves the current delegate in place.
     */
    private void updateTrickplayMode() {
        final TrickplayConfiguration tpCfg = getCatchupOrTrickplayConfiguration();
        ControllerAPIDelegate apiDelegate = null;
        if (trickplayMode || isCatchingUp()) {
            switch (tpCfg.speedupMode) {
                case DECODER:
                    if (!(this.apiDelegate instanceof DecoderMode)) {
                        apiDelegate = new DecoderMode(this.apiDelegate);
                    }
                    break;
                case SEEK:
                    if (!(this.apiDelegate instanceof SeekMode)) {
                        apiDelegate = new SeekMode(this.apiDelegate);
                    }
                    break;
            }
        } else {
            if (!(this.apiDelegate instanceof DefaultAPI)) {
                apiDelegate = new DefaultAPI();
            }
        }
        if (apiDelegate != null) {
            // The old delegate is detached before the new one is attached, so two delegates are
            // never attached at once. Passing false keeps detach from resetting trick-play mode to
            // normal in the middle of a switch.
            this.apiDelegate.detach(this, false);
            this.apiDelegate = apiDelegate;
            this.apiDelegate.attach(this);
        }

        final ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            // The track selector receives the configuration only while trickplay mode is on.
            // Catch-up alone passes null here, even though the delegate still runs in a speed-up
            // mode.
            trackSelector.setTrickplayConfiguration(trickplayMode ? tpCfg : null);
        }

        this.apiDelegate.applyTrickPlayConfig(tpCfg);
    }

    /**
     * @return number of required {@link ExoPlayer}s for the implementation.
     */
    int requiredConcurrentSessions() {
        // by default we only need one
        return 1;
    }

    /**
     * Gets the current playback speed.
     *
     * @return the current playback speed
     */
    public float getSpeed() {
        return playbackSpeed;
    }

    /**
     * Configure a {@link android.graphics.Point} for video track filtering.
     * Prefer using {@link #setVideoFilterConfiguration(VideoFilterConfiguration, VideoFilterConfiguration)}
     * as it allows more fine grained video filtering.
     *
     * @param maxVideoSize the maximum video width and height in pixel that will be accepted or null for no filtering
     * @see VideoFilterConfiguration for details on which video tracks get filtered out
     */
    public void setMaxVideoSizeFilter(@Nullable Point maxVideoSize) {
        // A null size resets both filters: the main filter falls back to the SDK default and the
        // ads filter is cleared. A non-null size copies each existing filter with new maximums and
        // the viewport filter turned off. An ads filter is updated only if one already exists.
        if (maxVideoSize == null) {
            setVideoFilterConfiguration(null, null);
        } else {
            if (adsFilterConfiguration != null) {
                adsFilterConfiguration = new VideoFilterConfiguration.Builder(adsFilterConfiguration).maxWidth(maxVideoSize.x).maxHeight(maxVideoSize.y).enableViewportFilter(false).get();
            }
            videoFilterConfiguration = new VideoFilterConfiguration.Builder(videoFilterConfiguration).maxWidth(maxVideoSize.x).maxHeight(maxVideoSize.y).enableViewportFilter(false).get();
            setVideoFilterConfiguration(videoFilterConfiguration, adsFilterConfiguration);
        }
    }

    /**
     * Configure a {@link VideoFilterConfiguration} for video track filtering.
     * @param videoFilterConfiguration the video filter to apply to the main program (if null the SDK default filter is used)
     * @param adsFilterConfiguration the video filter to apply to Ad playback (can be null)
     */
    public void setVideoFilterConfiguration(@Nullable VideoFilterConfiguration videoFilterConfiguration, @Nullable VideoFilterConfiguration adsFilterConfiguration) {
        // A null main filter means the SDK default, so this field is never null. The ads filter
        // may stay null.
        if (videoFilterConfiguration == null) {
            videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
        }
        this.videoFilterConfiguration = videoFilterConfiguration;
        this.adsFilterConfiguration = adsFilterConfiguration;
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            // Without a track selector, the filters are only stored on this controller.
            trackSelector.setVideoFilter(this.videoFilterConfiguration, adsFilterConfiguration);
        }
    }

    /**
     * Adds the given {@link PlayerModelFilter} to filter out unwanted tracks.
     */
    public void addPlayerModelFilter(@NonNull PlayerModelFilter filter) {
        // Without a track selector the filter is queued in a list that is created on first use.
        // The same filter can be queued more than once.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            trackSelector.addPlayerModelFilter(filter);
        } else {
            if (pendingPlayerModelFilters == null) {
                pendingPlayerModelFilters = new LinkedList<>();
            }
            pendingPlayerModelFilters.add(filter);
        }
    }

    /**
     * Removes the given {@link PlayerModelFilter}.
     */
    public void removePlayerModelFilter(@NonNull PlayerModelFilter filter) {
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            trackSelector.removePlayerModelFilter(filter);
        } else {
            if (pendingPlayerModelFilters != null) {
                // LinkedList.remove drops only the first matching entry, so a filter queued twice
                // stays queued once.
                pendingPlayerModelFilters.remove(filter);
            }
        }
    }

    /**
     * Sets the playback speed.
     * Calling this method with a playback speed != 1, will enable trickplay mode.
     *
     * @param speed the speed to set
     * @see TrickplayConfiguration
     */
    public void setSpeed(float speed) {
        // The new config starts as a copy of the current trickplay config with only the speed
        // changed. If it is rejected, trickplay mode and the dash callback state stay as they
        // were.
        final TrickplayConfiguration newConfig = new TrickplayConfiguration.Builder(trickplayConfiguration).speed(speed).get();
        if (!setTrickplayConfiguration(newConfig)) {
            return;
        }
        // Exact float comparison: only 1.0 leaves trickplay mode, and any other value, including
        // 0.999, enables it.
        enableTrickplayMode(speed != 1.0f);
        final DashCallbackListener dashCallbackListener = this.dashCallbackListener.get();
        if (dashCallbackListener != null) {
            if (getSpeed() == 1) {
                // When switching to normal speed we always enable the dash callback
                dashCallbackListener.setEnabled(true);
            } else {
                // At any speed other than normal, the dash callback follows the configuration's
                // keepDashEventCallbackEnabled flag.
                dashCallbackListener.setEnabled(trickplayConfiguration.keepDashEventCallbackEnabled);
            }
        }
    }

    /**
     * Adds a subtitles track (side load).
     *
     * @param uri      the uri to stream the side loaded subtitle from
     * @param mimeType the mime type of the track
     * @param language the language to indicate
     * @param label    (optional) label of the track, can be null
     */
    public void addSubtitleTrack(@NonNull String uri, @NonNull String mimeType, @Nullable String language, @Nullable
            String label) {
        final SubtitleTrack subtitleTrack = new SubtitleTrack();
        subtitleTrack.setUrl(uri);
        subtitleTrack.setMimeType(mimeType);
        subtitleTrack.setLanguage(language);
        subtitleTrack.setName(label);
        addSubtitleTrack(subtitleTrack);
    }

    /**
     * Add a {@link SubtitleTrack} that should be side loaded
     *
     * @param subtitleTrack subtitle track
     */
    private void addSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        subtitleTrack.setSideloaded(true);
        playerModel.addSubtitleTrack(subtitleTrack);
    }

    /**
     * Adds a thumbnail track to the player model.
     */
    public void addThumbnailTrack(ThumbnailDataTrack thumbnailDataTrack) {
        playerModel.addThumbnailTrack(thumbnailDataTrack);
    }

    /**
     * @return list of all subtitle tracks (main + sideloaded)
     */
    @NonNull
    public List<SubtitleTrack> getSubtitleTracks() {
        return playerModel.getSubtitleTracks();
    }

    /**
     * Gets the current subtitle track.
     *
     * @return null if no subtitles track is set.
     */
    @Nullable
    public SubtitleTrack getSubtitleTrack() {
        return selectedSubtitleTrack;
    }

    /**
     * Set the current subtitle track.
     * <p>
     * Pass null to disable subtitles.
     * </p>
     */
    public void setSubtitleTrack(@Nullable SubtitleTrack track) {
        // The override is ignored while an ad plays or before a track selector exists, and the
        // selected track only changes when the override is applied. The log line may therefore
        // report the previous track.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            trackSelector.setSubtitleTrackOverride(track);
            this.selectedSubtitleTrack = track;
        }
        if (selectedSubtitleTrack != null) {
            Log.i("PlayerController", "Subtitle :  Mime Type:" + selectedSubtitleTrack.getMimeType() + " Language:" + selectedSubtitleTrack.getLanguage() + " Label:" + selectedSubtitleTrack.getLabel());
        }
    }

    /**
     * Sets the {@link SubtitlesStyle} to be used for rendering subtitles
     */
    public void setSubtitlesStyle(@Nullable SubtitlesStyle style) {
        this.subtitlesStyle = style;
        if (subtitlesStyleObserver != null) {
            subtitlesStyleObserver.onStyleChange(subtitlesStyle);
        }
    }

    /**
     * Gets the current {@link SubtitlesStyle} for rendering subtitles.
     */
    @Nullable
    public SubtitlesStyle getSubtitlesStyle() {
        return subtitlesStyle;
    }

    /**
     * Gets the current audio track.
     *
     * @return null if no audio track is set.
     */
    @Nullable
    public AudioTrack getAudioTrack() {
        return selectedAudioTrack;
    }

    /**
     * Sets the audio track.
     * <p>
     * Please check if there are multiple {@link AudioTrack}s available before calling this method.
     *
     * @param audioTrack the audio track
     */
    public void setAudioTrack(@Nullable AudioTrack audioTrack) {
        // Same rule as for subtitles: no change while an ad plays or without a track selector.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            trackSelector.setAudioTrackOverride(audioTrack);
            this.selectedAudioTrack = audioTrack;
        }
    }

    /**
     * @return list of all supported {@link com.branovex.android.player.models.AudioTrack}s
     */
    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return playerModel.getAudioTracks();
    }

    /**
     * Gets the list of available thumbnail tracks.
     */
    @NonNull
    public List<ThumbnailDataTrack> getThumbnailTracks() {
        return playerModel.getThumbnailDataTracks();
    }

    /**
     * Get current video track.
     *
     * @return the current video track or null if no video track is set.
     * @see com.branovex.android.player.models.VideoTrackQuality for more fine grained selection
     */
    @Nullable
    public VideoTrack getVideoTrack() {
        return selectedVideoTrack;
    }

    /**
     * Set video track.
     * <p>
     * Please use {@link VideoTrack#getQualities()} to check which qualities are available for this
     * {@link VideoTrack}.
     * </p>
     *
     * @param videoTrack video track to set or null
     * @see #setVideoTrack(VideoTrack, VideoTrackQuality) to restrict the set of video track renditions for adaptive playbacks
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack) {
        // Selects the track without touching the ABR quality settings, unlike the overload that
        // takes a quality.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            trackSelector.setVideoTrackOverride(videoTrack);
            this.selectedVideoTrack = videoTrack;
        }
    }

    /**
     * Set the video track with a manually selected quality.
     *
     * @param videoTrack video track to select
     * @param maxQuality quality to be used, or null to remove the manual selection.
     * @see #setVideoTrack(VideoTrack)
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack, @Nullable VideoTrackQuality maxQuality) {
        // Uses the manual-selection path: the quality is stored as a manual format and initial
        // selection is left alone.
        setVideoTrack(videoTrack, maxQuality, false);
    }

    private void setupDashCallback(@NonNull PlayerConfig playerConfig) {
        // At most one dash callback listener exists. It is created once and reused while the
        // callback is enabled for content type 0, and is removed and cleared in every other case,
        // so repeated calls are idempotent.
        if (playerConfig.enableDashEventCallback && playerConfig.contentType == SdkConsts.CONTENT_TYPE_DASH) {
            DashCallbackListener dcl = dashCallbackListener.get();
            if (dcl == null) {
                dcl = new DashCallbackListener(playerConfig.networkConfiguration.dashCallbackConnectionTimeoutMs, playerConfig.networkConfiguration.dashCallbackReadTimeoutMs, this);
                addMetadataListener(dcl);
                dashCallbackListener.set(dcl);
            }
        } else {
            DashCallbackListener dcl = dashCallbackListener.get();
            if (dcl != null) {
                removeMetadataListener(dcl);
                dashCallbackListener.set(null);
            }
        }
    }

    private void enableEventMetadataListener() {
        EventMetadataListener eventMetadataListener = this.eventMetadataListener.get();
        // Idempotent: a second call keeps the existing listener instead of registering another
        // one.
        if (eventMetadataListener == null) {
            eventMetadataListener = new EventMetadataListener(this);
            addMetadataListener(eventMetadataListener);
            this.eventMetadataListener.set(eventMetadataListener);
        }
    }

    private void disableEventMetadataListener() {
        EventMetadataListener eventMetadataListener = this.eventMetadataListener.get();
        if (eventMetadataListener != null) {
            removeMetadataListener(eventMetadataListener);
            this.eventMetadataListener.set(null);
        }
    }

    /**
     * With clearPreviousQuality set, videoTrack must be non-null because its qualities are read. A
     * maxQuality that is null or not in the list gives index -1, which means no initial selection.
     * Without the flag the quality is applied as a manual format selection, and null clears it.
     */
    private void setVideoTrack(@Nullable VideoTrack videoTrack, @Nullable VideoTrackQuality maxQuality, boolean clearPreviousQuality) {
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            final AbrConfiguration.Builder cfg = getAbrConfiguration().update();
            if (clearPreviousQuality) {
                int initialSelection = videoTrack.getQualities().indexOf(maxQuality);
                cfg.initialTrackSelection(initialSelection != -1 ? initialSelection : -1, false);
            } else {
                cfg.manualSelection(maxQuality == null ? null : maxQuality.getFormat());
            }
            // The ABR config is stored before the override is set, so the selection that the
            // override triggers already sees the new quality.
            setAbrConfiguration(cfg.get());
            trackSelector.setVideoTrackOverride(videoTrack);
            this.selectedVideoTrack = videoTrack;
        }
    }


    /**
     * Gets the current timeline.
     *
     * @return the current playback timeline
     */
    @NonNull
    public com.branovex.android.player.models.Timeline getTimeline() {
        return timelineManager.getPrestoTimeline();
    }

    @NonNull
    TimelineManager getTimelineManager() {
        return timelineManager;
    }


    /**
     * @return the video track set for this presentation.
     */
    @NonNull
    public List<VideoTrack> getVideoTracks() {
        return playerModel.getVideoTracks();
    }

    /**
     * @return list of all {@link VideoTrackQuality}s available for the active video track
     * or an empty list if there is no active video track.
     */
    @NonNull
    public List<VideoTrackQuality> getVideoQualities() {
        VideoTrack vt = getVideoTrack();
        if (vt == null) {
            return Collections.emptyList();
        }
        return vt.getQualities();
    }

    /**
     * @return the {@link com.branovex.android.player.models.VideoTrackQuality} of the currently played back video track.
     */
    @Nullable
    public VideoTrackQuality getVideoQuality() {
        return playerModel.getCurrentVideoQuality();
    }

    /**
     * Selects the desired {@link VideoTrackQuality} of the currently selected {@link VideoTrack}.
     *
     * @param videoQuality the quality to use.
     *                     Pass null to remove any manual video quality selection.
     */
    public void setVideoQuality(@Nullable VideoTrackQuality videoQuality) {
        final ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null && !adInterfaceImpl.isPlaying()) {
            // Clearing the initial selection (-1) lets the manual format take over. refresh()
            // re-runs selection so the change applies without a track switch.
            final AbrConfiguration cfg = getAbrConfiguration().update().initialTrackSelection(-1, false).manualSelection(videoQuality == null ? null : videoQuality.getFormat()).get();
            setAbrConfiguration(cfg);
            trackSelector.refresh();
        }
    }

    /**
     * @return the current video quality mode: -2 if a quality is selected manually, else -1.
     */
    public int getVideoQualityMode() {
        // Returns -2 (manual) when a kept initial selection exists, or when the manual format
        // matches one of the active track's qualities. A manual format that matches none of them
        // counts as automatic (-1). For example, a manual format left over from another video
        // track reports -1.
        final AbrConfiguration abrCfg = getAbrConfiguration();
        if (abrCfg.keepInitialSelection && abrCfg.initialTrackSelection != -1) {
            return SdkConsts.VIDEO_QUALITY_MANUAL;
        }
        final Format manualFormat = abrCfg.manualSelection;
        if (manualFormat != null) {
            final List<VideoTrackQuality> videoQualities = getVideoQualities();
            for (VideoTrackQuality vtq : videoQualities) {
                if (VideoTrackSelection.matches(manualFormat, vtq.getFormat())) {
                    return SdkConsts.VIDEO_QUALITY_MANUAL;
                }
            }
        }
        return SdkConsts.VIDEO_QUALITY_ADAPTIVE;
    }

    /**
     * @return the {@link AbrConfiguration} the algorithms and configurations the SDK uses to choose ABR renditions.
     */
    @NonNull
    public AbrConfiguration getAbrConfiguration() {
        // Creates and stores a default configuration on first use. After setAbrConfiguration(null)
        // the next call creates a fresh default, so this method never returns null.
        AbrConfiguration abrCfg = abrConfiguration.get();
        if (abrCfg == null) {
            abrCfg = new AbrConfiguration.Builder().get();
            abrConfiguration.set(abrCfg);
        }
        return abrCfg;
    }

    /**
     * Returns the current video size filter in pixels.
     * See {@link #setVideoFilterConfiguration(VideoFilterConfiguration, VideoFilterConfiguration)}
     *
     * @return the current video size filter
     */
    @NonNull
    public Point getVideoSizeFilter() {
        // A new Point is returned on each call, so changing it does not alter the stored filter.
        return new Point(videoFilterConfiguration.maxWidth, videoFilterConfiguration.maxHeight);
    }

    /**
     * Gets the {@link VideoFilterConfiguration} that is used for filtering video tracks.
     * @return current video filter configuration
     */
    @NonNull
    public VideoFilterConfiguration getVideoFilterConfiguration() {
        return videoFilterConfiguration;
    }

    /**
     * Configures various ABR properties of the SDK.
     *
     * @param abrConfiguration the new ABR configuration to use.
     */
    public void setAbrConfiguration(@Nullable AbrConfiguration abrConfiguration) {
        this.abrConfiguration.set(abrConfiguration);
    }

    /**
     * Forces a reset of the bandwidth estimate.
     */
    void resetBandwidthEstimation() {
        bandwidthMeterWrapper.resetEstimation();
    }

    /**
     * Override this method if you're encountering problems with the default media codec selector.
     *
     * @return a media codec selector used to instantiate media codecs.
     */
    @NonNull
    public MediaCodecSelector getMediaCodecSelector() {
        // The selector is created on first use and then reused for every later call.
        DefaultMediaCodecSelector mediaCodecSelector = this.mediaCodecSelector;
        if (mediaCodecSelector == null) {
            mediaCodecSelector = new DefaultMediaCodecSelector();
            this.mediaCodecSelector = mediaCodecSelector;
        }
        return mediaCodecSelector;
    }

    /**
     * Returns the original group index of the selected track, -1 if no track is selected after the
     * first track selection, or the given original value before it.
     */
    private int getSelectedGroupIndex(Track track, int originalVal) {
        // A null track means two different things. Before the first track selection completes it
        // means nothing has been chosen yet, so the configured value is kept. After that it means
        // the track was deliberately turned off, so -1 is returned.
        if (track != null) {
            return track.getOriginalGroupIndex();
        } else {
            if (firstTrackSelectionCompleted) {
                return -1;
            } else {
                return originalVal;
            }
        }
    }

    /**
     * Returns the original track index of the selected track, -1 if no track is selected after the
     * first track selection, or the given original value before it.
     */
    private int getSelectedTrackIndex(Track track, int originalVal) {
        if (track != null) {
            return track.getOriginalTrackIndex();
        } else {
            if (firstTrackSelectionCompleted) {
                return -1;
            } else {
                return originalVal;
            }
        }
    }

    /**
     * @return The {@link PlayerConfig} for this {@link PlayerController} or null if no presentation
     * is loaded.
     */
    @Nullable
    public PlayerConfig getPlayerConfig() {
        // Rebuilds a config that can restore the current session: position, selected tracks, play
        // state, volume and the current ABR, buffer, live, network, filter and trickplay settings
        // all override the values originally loaded.
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig == null) {
            return null;
        } else {
            AudioTrack audio = selectedAudioTrack;
            // The audio track chosen before a speed change takes precedence over the current one,
            // so a restored session gets back the track that was active at normal speed.
            if (selectedAudioTrackBeforeSpeedChange != null) {
                audio = selectedAudioTrackBeforeSpeedChange;
            }
            final VideoTrack video = selectedVideoTrack;
            // The selected video group is used only when video output is allowed for the model.
            // Otherwise the originally configured group index is kept unchanged.
            final int videoGroupIndex = isVideoOutputAllowed(playerModel) ? getSelectedGroupIndex(video, originalPlayerConfig.videoTrackGroupIndex) : originalPlayerConfig.videoTrackGroupIndex;
            final PlayerConfig.Builder builder = originalPlayerConfig.buildUpon().positionUs(getPosition()).audioTrackGroupIndex(getSelectedGroupIndex(audio, originalPlayerConfig.audioTrackGroupIndex)).audioTrackIndex(getSelectedTrackIndex(audio, originalPlayerConfig.audioTrackIndex)).subtitlesTrackGroupIndex(getSelectedGroupIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackGroupIndex)).subtitlesTrackIndex(getSelectedTrackIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackIndex)).autoPlay(isPlaying()).volume(getVolume()).videoTrackGroupIndex(videoGroupIndex).analyticsSessionType(analyticsSessionType).abrConfiguration(getAbrConfiguration()).bufferConfiguration(getBufferConfiguration()).liveConfiguration(getLiveConfiguration()).networkConfiguration(getNetworkConfiguration()).videoFilterConfiguration(getVideoFilterConfiguration()).enableTrickplayMode(isTrickplayMode()).trickplayConfiguration(getTrickplayConfiguration());
            // An explicit size filter is written back only when the original config was not set to
            // auto sizing, so auto sizing survives a save and restore.
            if (!SdkConsts.VIDEO_SIZE_FILTER_AUTO.equals(originalPlayerConfig.videoSizeFilter)) {
                builder.videoSizeFilter(getVideoSizeFilter());
            }
            return builder.get();
        }
    }

    /**
     * Gets the offline path of the {@link PlayerConfig}.
     * <p>
     * The offline path is only defined if the download folder property and the content url property are used
     *
     * @return offline path of the PlayerConfig contentUrl.
     */
    @Nullable
    public String getOfflinePath() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig != null && originalPlayerConfig.downloadFolder != null && originalPlayerConfig.contentUrl != null) {
            String downloadFolderUri = originalPlayerConfig.downloadFolder.startsWith("file://") ? originalPlayerConfig.downloadFolder : "file://" + originalPlayerConfig.downloadFolder;
            return originalPlayerConfig.contentUrl.startsWith(downloadFolderUri) ? downloadFolderUri : null;
        }
        return null;
    }

    /**
     * Gets the forward buffer position in microseconds.
     *
     * @return current forward buffer position in [us]
     */
    public long getPreBufferTime() {
        final ExoPlayer player = this.player.get();
        // ExoPlayer reports the buffered position in milliseconds, so it is multiplied by 1000:
        // 2500 ms becomes 2,500,000 µs.
        return player == null ? 0 : player.getBufferedPosition() * 1000;
    }

    /**
     * Gets the size of the current buffer in bytes.
     * <p>
     * Please note the buffer size is not equivalent to the forward buffer position
     *
     * @return size of the current buffer in bytes or -1 if there is no buffer set up yet
     */
    public int getBufferSizeBytes() {
        final BranovexLoadControl loadControl = this.loadControl.get();
        // -1 when either the load control or its allocator is missing.
        return loadControl != null && loadControl.getAllocator() != null ? loadControl.getAllocator().getTotalBytesAllocated() : -1;
    }

    /**
     * Gets the forward buffer time in microseconds.
     *
     * @return current forward buffer time in [us]
     */
    public long getBufferSizeTime() {
        final ExoPlayer player = this.player.get();
        // Forward buffer equals the buffered position in microseconds minus the current position,
        // which is also in microseconds. For example, 12,000 ms buffered at position 10,000,000 µs
        // gives 2,000,000 µs.
        return player == null ? 0 : player.getBufferedPosition() * 1000 - getPosition();
    }

    /**
     * @return the current buffered position in microseconds or 0 if no player is available.
     */
    public long getBufferedPosition() {
        final ExoPlayer player = this.player.get();
        return player == null ? 0 : TimeUtils.ms2us(player.getBufferedPosition());
    }

    /**
     * @return the current buffered position in percent, i.e. an integer within [0, 100]
     */
    public int getBufferedPercentage() {
        final ExoPlayer player = this.player.get();
        return player == null ? 0 : player.getBufferedPercentage();
    }

    /**
     * Get the configured maximum size of the buffer in bytes.
     * <p>
     * @return maximum size of the buffer or -1 if there is no buffer set up yet.
     * @see #getBufferSizeBytes() to get the current size of the buffer
     */
    public int getMaxBufferSizeBytes() {
        final BranovexLoadControl loadControl = this.loadControl.get();
        // Requires an allocator even though only the target size is read, so this returns -1 under
        // the same conditions as getBufferSizeBytes.
        return loadControl != null && loadControl.getAllocator() != null ? loadControl.getTargetBufferSize() : -1;
    }

    /**
     * @return the current {@link com.google.android.exoplayer2.audio.AudioAttributes}.
     */
    @NonNull
    public com.google.android.exoplayer2.audio.AudioAttributes getAudioAttributes() {
        final ExoPlayer player = this.player.get();
        // Falls back to the default attributes when there is no player or the player has no audio
        // component.
        return player == null ?
                com.google.android.exoplayer2.audio.AudioAttributes.DEFAULT :
                player.getAudioComponent() == null ?
                        com.google.android.exoplayer2.audio.AudioAttributes.DEFAULT :
                        player.getAudioComponent().getAudioAttributes();
    }

    /**
     * @return the back buffer time i.e. how much data has been played back already in microseconds.
     */
    public long getBackBufferTime() {
        final ExoPlayer player = this.player.get();
        // Back-buffered position is in milliseconds, so it is converted to microseconds here.
        return player == null ? 0 : player.getBackBufferedPosition() * 1000;
    }

    /**
     * Checks whether the player is actively playing back a presentation or not.
     *
     * @return true if the player should play and has not reached the end, else false
     * @see #isPlayWhenReady() to check the player play state
     */
    public boolean isPlaying() {
        final ExoPlayer player = this.player.get();
        // 4 is the ended playback state
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() != 4;
    }

    /**
     * @return true if player is seeking, false else.
     */
    public boolean isSeeking() {
        return seeking;
    }

    /**
     * @return true if the player's play state is set to playing else false
     * @see #isPlaying() to check if the player is playing back media
     */
    public boolean isPlayWhenReady() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        // An explicit play state wins. Otherwise the loaded config's autoPlay is used, and false
        // is returned when no config is loaded.
        return playWhenReady != null ? playWhenReady : originalPlayerConfig != null && originalPlayerConfig.autoPlay;
    }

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
                        BranovexPlayerException.SEVERITY_ERROR,
                        BranovexPlayerException.TYPE_PLAYBACK_ERROR,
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

  /**
   * Only the first BranovexDrmSessionManager whose track type matches is asked. Null is returned
   * if there is no such manager or its key status is not available.
   */
  @Nullable
  public Map<String, String> queryKeyStatus(@NonNull TrackRendererPlugin.Type type) {
    if (!drmLicenseManagers.isEmpty()) {
      for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
        if (drmLicenseManager instanceof BranovexDrmSessionManager) {
          BranovexDrmSessionManager manager = (BranovexDrmSessionManager) drmLicenseManager;
          if (type.equals(manager.getTrackType())) {
            try {
              return manager.queryKeyStatus();
            } catch (IllegalStateException e) {
              // Key status is not available
              return null;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Managers are tried in the order Other, Video, Audio; the first non-null result wins.
   */
  public Map<String, String> queryKeyStatus() {
    Map<String, String> keyStatus = queryKeyStatus(TrackRendererPlugin.Type.Other);
    if (keyStatus == null) {
      keyStatus = queryKeyStatus(TrackRendererPlugin.Type.Video);
      if (keyStatus == null) {
        keyStatus = queryKeyStatus(TrackRendererPlugin.Type.Audio);
      }
    }
    return keyStatus;
  }

  /**
   * Returns the value of the first BranovexDrmSessionManager of the given type, or C.TIME_UNSET if
   * there is none.
   */
  public long getLicenseRemainingDurationSec(@NonNull TrackRendererPlugin.Type type) {
    if (!drmLicenseManagers.isEmpty()) {
      for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
        if (drmLicenseManager instanceof BranovexDrmSessionManager) {
          BranovexDrmSessionManager manager = (BranovexDrmSessionManager) drmLicenseManager;
          if (type.equals(manager.getTrackType())) {
            return manager.getRemainingDurationSec();
          }
        }
      }
    }
    return C.TIME_UNSET;
  }

  /**
   * Same fallback order as queryKeyStatus(). A manager that itself reports C.TIME_UNSET also falls
   * through to the next type.
   */
  public long getLicenseRemainingDurationSec() {
    long value = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Other);
    if (value == C.TIME_UNSET) {
      value = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Video);
      if (value == C.TIME_UNSET) {
        value = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Audio);
      }
    }
    return value;
  }

  private void notifyVisualComponents() {
    for (PlayerControllerPlugin.Component component : playerControllerComponents) {
      if (component instanceof PlayerControllerPlugin.VisualComponent) {
        ((PlayerControllerPlugin.VisualComponent) component).onComponentViewsChanged(this);
      }
    }
  }

  /**
   * Adds the key ids of the video and audio tracks of the selection to the BranovexDrmSessionManagers.
   * The groupId is the pair of the openCounter and the uid of the track selection.
   */
  private void setKeyIdsToDrmSessionManagers(@NonNull ExtendedTrackSelector.ModelSelection selection) {
    for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
      if (drmLicenseManager instanceof BranovexDrmSessionManager) {
        BranovexDrmSessionManager manager = (BranovexDrmSessionManager) drmLicenseManager;
        // The group id pairs openCounter with the selection uid, so equal uids from different
        // opens map to different key groups.
        Pair<Integer, Object> groupId = new Pair<>(this.openCounter, selection.uid);
        // only add video KeyIds for Other or, if a single DRM session is forced, for Video
        if (manager.getTrackType() == TrackRendererPlugin.Type.Other
            || (manager.getTrackType() == TrackRendererPlugin.Type.Video && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          for (VideoTrack videoTrack : selection.playerModel.getVideoTracks()) {
            for (VideoTrackQuality videoTrackQuality : videoTrack.getQualities()) {
              if (videoTrackQuality.getDrmInitData() != null) {
                for (int i = 0; i < videoTrackQuality.getDrmInitData().schemeDataCount; i++) {
                  DrmInitData.SchemeData data = videoTrackQuality.getDrmInitData().get(i);
                  // Scheme data without key ids is skipped, so no group is added with an empty key
                  // list.
                  if (data.keyIds != null && data.keyIds.length != 0) {
                    manager.addGroupWithKeys(groupId, data.keyIds);
                  }
                }
              }
            }
          }
        }

        // only add audio KeyIds for Other or, if a single DRM session is forced, for Audio
        if (manager.getTrackType() == TrackRendererPlugin.Type.Other
            || (manager.getTrackType() == TrackRendererPlugin.Type.Audio && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          for (AudioTrack audioTrack : selection.playerModel.getAudioTracks()) {
            if (audioTrack.getDrmInitData() != null) {
              for (int i = 0; i < audioTrack.getDrmInitData().schemeDataCount; i++) {
                DrmInitData.SchemeData data = audioTrack.getDrmInitData().get(i);
                if (data.keyIds != null && data.keyIds.length != 0) {
                  manager.addGroupWithKeys(groupId, data.keyIds);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * True if the model has no video tracks, or if at least one track that is not a trick-mode track
   * allows output. Trick-mode tracks never count, so a model whose only permitted track is
   * trick-mode yields false.
   */
  private boolean isVideoOutputAllowed(@NonNull PlayerModel playerModel) {
    if (playerModel.getVideoTracks().isEmpty()) {
      // We only handle video tracks, so if we don't have them assume it is allowed
      return true;
    } else {
      boolean result = false;
      for (VideoTrack track : playerModel.getVideoTracks()) {
        result = !track.isTrickModeTrack() && track.isOutputAllowed();
        if (result) {
          break;
        }
      }
      return result;
    }
  }

  /**
   * Renderer containers are appended, not replaced. If several text or video renderers are given,
   * the last one sets the subtitles observer or video renderer.
   */
  private synchronized void onRenderers(@NonNull PlayerPlugin playerPlugin, @Nullable final ExtraParameters extraParameters, @NonNull List<TrackRendererPlugin.TrackRendererContainer> safeTrackRendererContainers) {
    Renderer videoRenderer = null;
    for (int i = 0; i < safeTrackRendererContainers.size(); i++) {
      this.trackRendererContainers.add(safeTrackRendererContainers.get(i));
      if (safeTrackRendererContainers.get(i).renderer.getTrackType() == C.TRACK_TYPE_TEXT) {
        // We got a text render so let's check if it is an observable text renderer
        TrackRendererPlugin.TrackRendererContainer trackRendererContainer = safeTrackRendererContainers.get(i);
        if (trackRendererContainer.renderer instanceof SubtitlesStyleObserver) {
          this.subtitlesStyleObserver = (SubtitlesStyleObserver) trackRendererContainer.renderer;
        } else if (trackRendererContainer.viewId != null) {
          // if none is provided by the renderer, look up the view by its id
          View view = getComponentView(trackRendererContainer.viewId);
          if (view instanceof SubtitleView) {
            this.subtitlesStyleObserver = new ExoSubtitlesStyleObserver(((SubtitleView) view));
          }
        }
      } else if (safeTrackRendererContainers.get(i).renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
        videoRenderer = safeTrackRendererContainers.get(i).renderer;
      }
    }

    // Re-applies the stored style so a newly found subtitles observer picks it up.
    this.setSubtitlesStyle(this.subtitlesStyle);
    final PlayerConfig config = originalPlayerConfig.get();
    // Without a player config nothing is set up: no track selector, no player and no media source.
    if (config != null) {
      final VideoTrackSelection.Factory adaptiveTrackSelectionFactory = new VideoTrackSelection.Factory(this, videoRenderer);
      // A pending track selector is consumed once; a new one is built only when none is pending.
      ExtendedTrackSelector playerTrackSelector = this.pendingResources.trackSelector.getAndSet(null);
      if (playerTrackSelector == null) {
        playerTrackSelector = new ExtendedTrackSelector(Util.getCurrentDisplayModeSize(this.context),
            adaptiveTrackSelectionFactory,
            new ExtendedTrackSelector.PlayerInfoProvider() {
              @Override
              public int getCurrentPeriodIndexInCurrentWindow() {
                final ExoPlayer player = PlayerController.this.player.get();
                // -1 while no player exists yet.
                return player == null ? -1 : PlayerController.getCurrentPeriodIndexInCurrentWindow(player);
              }

              @Override
              @NonNull
              public KeyStatus getDrmKeyStatus(@NonNull VideoTrackQuality videoTrackQuality,
                                               @Nullable Format videoInputFormat) {
                // The first BranovexDrmSessionManager of type Video or Other answers; any later
                // managers are not consulted.
                BranovexDrmSessionManager drmSessionManager = null;
                for (DrmLicenseManager<FrameworkMediaCrypto> manager : PlayerController.this.drmLicenseManagers) {
                  if (manager instanceof BranovexDrmSessionManager) {
                    drmSessionManager = (BranovexDrmSessionManager) manager;
                    if (drmSessionManager.getTrackType() == TrackRendererPlugin.Type.Video
                        || drmSessionManager.getTrackType() == TrackRendererPlugin.Type.Other) {
                      KeyStatus keyStatus = drmSessionManager.getDrmKeyStatus(videoTrackQuality);
                      // if the key status of the quality is unknown, fall back to the input format
                      if (keyStatus == KeyStatus.Unknown && videoInputFormat != null) {
                        keyStatus = drmSessionManager.getDrmKeyStatus(videoInputFormat);
                      }
                      return keyStatus;
                    }
                  }
                }
                return KeyStatus.Unknown;
              }
            },
            new ExtendedTrackSelector.EventListener() {
              @Override
              public void onTrackSelectionActivated(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
                // Ad selections change neither the player model, the selected tracks nor the
                // listeners.
                if (!modelSelection.isAd) {
                  firstTrackSelectionCompleted = true;
                  // Computed before migrateFromPlayerModel runs, so the comparison is against the
                  // model in effect before this selection.
                  final boolean playerModelChanged = !PlayerController.this.playerModel.equals(modelSelection.playerModel);
                  PlayerController.this.migrateFromPlayerModel(modelSelection.playerModel);
                  PlayerController.this.selectedVideoTrack = modelSelection.selectedVideoTrack;
                  PlayerController.this.selectedAudioTrack = modelSelection.selectedAudioTrack;
                  PlayerController.this.selectedSubtitleTrack = modelSelection.selectedSubtitleTrack;

                  if (playerModelChanged) {
                    playerListeners.firePlayerModelChanged();
                  }

                  // Fire video stream changed listener if a different video track has been selected.
                  if (!Util.areEqual(activatedVideoTrack, modelSelection.selectedVideoTrack)) {
                    playerListeners.fireVideoTrackChanged(modelSelection.selectedVideoTrack);
                  }

                  // Fire audio stream changed listener if a different audio track has been selected.
                  if (!Util.areEqual(activatedAudioTrack, modelSelection.selectedAudioTrack)) {
                    playerListeners.fireAudioTrackChanged(modelSelection.selectedAudioTrack);
                  }

                  // Fire subtitle stream changed listener if a different subtitle track has been selected.
                  if (!Util.areEqual(activatedSubtitleTrack, modelSelection.selectedSubtitleTrack)) {
                    playerListeners.fireSubtitleTrackChanged(modelSelection.selectedSubtitleTrack);
                  }

                  // Fire error when no video track is selected and the output of the
                  // video tracks is not allowed
                  final boolean videoOutputNotAllowed = modelSelection.selectedVideoTrack == null
                      && !isVideoOutputAllowed(modelSelection.playerModel);
                  if (videoOutputNotAllowed) {
                    playerListeners.fireError(createOutputNotAllowedException(null));
                  }

                  // Update activated tracks after the listeners have been notified
                  activatedVideoTrack = modelSelection.selectedVideoTrack;
                  activatedAudioTrack = modelSelection.selectedAudioTrack;
                  activatedSubtitleTrack = modelSelection.selectedSubtitleTrack;

                  // Pausing comes after the activated tracks are updated, so a re-entrant
                  // selection during pause() compares against the new tracks.
                  if (videoOutputNotAllowed && isPauseOnHdmiDisconnected()) {
                    pause();
                  }
                }
              }

              @Override
              public void onTrackSelection(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
                // Registers the DRM key groups for every selection, ads included.
                PlayerController.this.setKeyIdsToDrmSessionManagers(modelSelection);
              }

              @Override
              public void onVideoKeyStatusChanged(List<VideoTrackQuality> qualityList) {
                playerListeners.fireTrackKeyStatusChanged(qualityList);
              }

              @Override
              public void onUnsupportedContent(int contentType, int filterReason) {
                playerListeners.fireError(FilterException.create(contentType, filterReason,
                    SdkConsts.filterReasonToString(filterReason)));
              }

              @Override
              public void onNoRendererFound(int contentType) {
                Log.w("PlayerController", "No renderer found for content type: " + SdkConsts.mediaTypeToString(contentType));
              }

              @Override
              public void onTunnelingError(@NonNull TunnelingException exception) {
                // Tunneling failures are reported with code 40 and the exception's own reason
                // text.
                playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, 40,
                    exception.reasonString(), exception));
              }

              @Override
              public void onVideoBlocklistError(@NonNull BlocklistException exception) {
                // Blocklist failures are reported with code 41.
                playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, 41,
                    "Video blocklist error", exception));
              }
            }, config
        );
      }

      trackSelector.set(playerTrackSelector);
      // The pending load control is consumed here, and getLoadControl() below is what the builder
      // uses.
      loadControl.set(pendingResources.loadControl.getAndSet(null));

      setDownloaderPreselectedTracks(playerTrackSelector, config);
      setVideoHdEnabled(playerTrackSelector, isHdPlaybackEnabled());
      setInitialVideoTrack(playerTrackSelector, config);

      setVideoFilterConfiguration(videoFilterConfiguration, adsFilterConfiguration);
      setVideoCodec(playerTrackSelector, getMediaCodecSelector(), config);
      setAudioPreferredTrack(playerTrackSelector, config);
      setSubtitlePreferredTrack(playerTrackSelector, config);
      // Filters collected before the selector existed are handed over and cleared, so they are
      // never added twice.
      playerTrackSelector.addPlayerModelFilters(pendingPlayerModelFilters);
      pendingPlayerModelFilters = null;

      applyExoConfiguration();

      if (playerView != null) {
        playerView.prepareSurface();
      }

      // Create player
      final ExoPlayer exoPlayer;
      // A pending player is consumed once and reused; the renderer array and builder below are
      // used only when none is pending.
      if (this.pendingResources.player.get() != null) {
        exoPlayer = this.pendingResources.player.getAndSet(null);
      } else {
        // Renderer order follows trackRendererContainers, including containers appended by earlier
        // calls.
        Renderer[] renderers = new Renderer[trackRendererContainers.size()];
        int pos = 0;
        for (TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
          renderers[pos++] = container.renderer;
        }

        exoPlayer = new ExoPlayer.Builder(context, renderers).setTrackSelector(playerTrackSelector)
            .setLoadControl(getLoadControl())
            .setBandwidthMeter(bandwidthMeterWrapper)
            .setLooper(Util.getLooper())
            .useStandaloneMediaClock(config.useStandaloneMediaClock)
            .releaseTimeoutMs(PlayerSDK.PLAYER_RELEASE_TIMEOUT_MS)
            .build();
      }
      // Publishing the player, adding the listener and creating the audio focus proxy happen under
      // one lock on the player reference.
      synchronized (player) {
        this.player.set(exoPlayer);
        this.player.get().addListener(this.exoPlayerEventListener);
        createAudioFocusManagerProxy();
      }

      setTrickplayConfiguration(getTrickplayConfiguration());

      Log.d("PlayerController", "Setting FrameRate Strategy to " + videoChangeFrameRateStrategy);
      exoPlayer.setVideoChangeFrameRateStrategy(videoChangeFrameRateStrategy);

      exoPlayer.setSeekParameters(getSeekParameters(PlayerSDK.SEEK_MODE));

      // Hook up the track selector to the DRM and video renderer events
      addDrmEventListener(playerTrackSelector);
      addVideoRendererListener(playerTrackSelector);

      // Set surface if pending
      if (this.pendingSurface != null) {
        // A surface set before the player existed is applied now and then cleared.
        setSurface(pendingSurface);
        pendingSurface = null;
      }

      // The video metadata listener is enabled only if listeners were registered before the player
      // existed.
      if (!playerListeners.getVideoMetadataListeners().isEmpty()) {
        enableVideoMetadataListener(exoPlayer, true);
      }

      // Exo Player is ready: Allow operations on the player to be executed now.
      this.openReleaseLock.release();

      // Apply volume
      if (volume != 1.0f) {
        // We just re-apply the volume as it will be set on the new players
        setVolume(volume);
      }

      // Create media source and prepare
      final AdLoader adLoader = createAdLoader(config);
      // No ad loader while an ad request or schedule is configured is fatal, and the method
      // returns before any media source is prepared.
      if (adLoader != null) {
        setAdLoader(adLoader);
        adLoader.setPlayerController(this);
      } else if (config.adRequest != null || config.adSchedule != null) {
        onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AD_REQUEST_UNSUPPORTED,
            "Ad request is not supported", null, null));
        return;
      }

      // With a media source hook the source is built asynchronously, and preparing, seeking and
      // playing happen in the callback.
      if (adLoader != null && adLoader.requiresMediaSourceHook()) {
        // Add the ad container to the player view
        final ViewGroup adContainer = adLoader.getAdContainer();
        // The ad container is added only when both a player view and a container exist.
        if (playerView != null && adContainer != null) {
          playerView.getRootView().addView(adContainer);
        }
        try {
          PlayerConfig playerConfig = config;
          adLoader.createMediaSource(playerConfig, playerPlugin, new AdLoader.Listener() {
            @Override
            public void onMediaSource(@NonNull MediaSource mediaSource) {
              // The player can be released before the callback runs, which is reported as fatal.
              ExoPlayer exoPlayer = player.get();
              if (exoPlayer != null) {
                audioFocusManagerProxy.updateAudioFocus(
                    exoPlayer.getPlayWhenReady(),
                    Player.STATE_BUFFERING);
                exoPlayer.prepare(mediaSource);

                // seekTo takes milliseconds, so 2500000 µs becomes 2500 ms. This path skips the
                // InitialPositionProvider and HDMI checks used below.
                if (playerConfig.positionUs > 0) {
                  exoPlayer.seekTo(TimeUtils.us2ms(playerConfig.positionUs));
                }

                if (isPlayWhenReady()) {
                  PlayerController.this.play();
                }
              } else {
                onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AD_REQUEST_UNSUPPORTED,
                    "Error player is null", null, null));
              }
            }

            @Override
            public void onError(@NonNull Exception error) {
              onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AD_REQUEST_UNSUPPORTED,
                  "Error creating media source", error, null));
            }
          });
        } catch (Exception e) {
          onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_AD_REQUEST_UNSUPPORTED,
              "Error creating media source", e, null));
        }
      } else {
        try {
          mediaSource = createMediaSource(playerPlugin);
        } catch (RuntimeException e) {
          onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_PLAYBACK_ERROR,
              "Error creating media source", e, null));
          return;
        }
        // Audio focus is updated as if buffering before prepare, using the current play-when-ready
        // flag.
        audioFocusManagerProxy.updateAudioFocus(
            exoPlayer.getPlayWhenReady(),
            Player.STATE_BUFFERING);
        exoPlayer.prepare(mediaSource);
        if (config.positionUs > 0) {
          // When an InitialPositionProvider is set, it takes precedence and positionUs is ignored.
          if (timelineManager.getProvider() != null) {
            Log.w("PlayerController", "Ignoring configuration positionUs since an InitialPositionProvider is set");
          } else {
            exoPlayer.seekTo(TimeUtils.us2ms(config.positionUs));
          }
        }
        // Autoplay is suppressed only when pauseOnHdmiDisconnected is configured and this open
        // came from an HDMI state change.
        boolean pauseOnHdmiDisconnected = config.pauseOnHdmiDisconnected && (extraParameters != null && extraParameters.hdmiStateChanged);
        if (isPlayWhenReady() && !pauseOnHdmiDisconnected) {
          this.play();
        }
      }
    }
  }
    final private class VolumeListener implements AudioFocusManagerProxy.VolumeMultiplayerListener {
        /**
         * The multiplier argument is not passed on; setVolume is called again with the stored
         * volume.
         */
        @Override
        public void onVolumeMultiplier(float volumeMultiplier) {
            // updates the multiplied volume
            setVolume(volume);
        }
}

    @NonNull
    private SeekParameters getSeekParameters(int seekMode) {
        // Unknown modes, including 0 and negative values, fall back to exact seeking.
        switch (seekMode) {
            case 1:
                return SeekParameters.PREVIOUS_SYNC;
            case 2:
                return SeekParameters.NEXT_SYNC;
            case 3:
                return SeekParameters.CLOSEST_SYNC;
            default:
                return SeekParameters.EXACT;
        }
    }

    /**
     * Inverse of getSeekParameters: 1, 2 and 3 round-trip, and everything else maps to 0, which
     * becomes EXACT again. The check uses reference identity, so an equal but separately built
     * SeekParameters also gives 0.
     */
    private int getSeekMode(@NonNull SeekParameters parameters) {
        if (parameters == SeekParameters.PREVIOUS_SYNC) {
            return 1;
        } else if (parameters == SeekParameters.NEXT_SYNC) {
            return 2;
        } else if (parameters == SeekParameters.CLOSEST_SYNC) {
            return 3;
        }

        return 0;
    }

    /**
     * These are static fields, so copying the SDK flags here affects every player in the process,
     * not just this controller.
     */
    private void applyExoConfiguration() {
        ExoConfiguration.ENABLE_FATAL_RETRY_MIME_APPLICATION = PlayerSDK.ENABLE_FATAL_RETRY_MIME_APPLICATION;
        ExoConfiguration.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = PlayerSDK.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION;
    }

    /**
     * Creates a new audio focus manager proxy, releasing the previous one.
     */
    private void createAudioFocusManagerProxy() {
        final PlayerConfig playerConfig = getPlayerConfig();
        com.google.android.exoplayer2.audio.AudioAttributes exoAudioAttributes = null;
        // check if they're not set -> will use default AOSP/Exo audio attributes
        // They can be disabled ( AUDIO_ATTRIBUTES_FOCUS_DISABLED )
        if (playerConfig != null &&
            playerConfig.audioAttributes != null &&
            !playerConfig.audioAttributes.equals(SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED) &&
            !isAudioFocusDisabled
        ) {
            exoAudioAttributes = new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                .setFlags(playerConfig.audioAttributes.getFlags())
                .setContentType(playerConfig.audioAttributes.getContentType())
                .setUsage(playerConfig.audioAttributes.getUsage())
                .build();
        }

        // The previous proxy is released before being replaced, so only one proxy is active at a
        // time.
        if (audioFocusManagerProxy != null) {
            audioFocusManagerProxy.release();
        }
        audioFocusManagerProxy = new AudioFocusManagerProxy(player.get(), context, new VolumeListener(), exoAudioAttributes, audioFocusCallback);
    }

    /**
     * Disables audio focus - runtime override
     */
    public void disableAudioFocus() {
        // The flag is set first so that any later proxy rebuild is created without audio
        // attributes; the current proxy is kept but gives up focus.
        isAudioFocusDisabled = true;
        if (audioFocusManagerProxy != null) {
            audioFocusManagerProxy.abandonAudioFocus();
        }
    }

    /**
     * Resets to the original audio focus
     */
    public void resetAudioFocus() {
        // Nothing happens unless focus was disabled at runtime.
        if (!isAudioFocusDisabled){
            return;
        }
        // The flag is cleared before rebuilding so the new proxy gets the configured attributes.
        // It stays cleared even if the rebuild below fails, since failures are ignored.
        isAudioFocusDisabled = false;
        try {
            createAudioFocusManagerProxy();
            final ExoPlayer p = player.get();
            if (p != null) {
                audioFocusManagerProxy.updateAudioFocus(p.getPlayWhenReady(), p.getPlaybackState());
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Creates the content media source for the original player configuration.
     * <p>
     * Could be overriden by subclasses to provide custom content media sources.
     *
     * @param playerPlugin The player plugin should be used for the data source factory.
     * @return Returns the new media source.
     */
    protected MediaSource createMediaSource(@NonNull PlayerPlugin playerPlugin) {
        // Built from the original config, with the initial position provider always attached.
        return createContentMediaSource(originalPlayerConfig.get(), true, playerPlugin);
    }

    private void migrateFromPlayerModel(@NonNull PlayerModel newPlayerModel) {
        // Only sideloaded thumbnail tracks carry over to the new model; all other tracks come from
        // the new model. This reads the old model, so it must run before the field is replaced.
        for (ThumbnailDataTrack tt : playerModel.getThumbnailDataTracks()) {
            if (tt.isSideloaded()) {
                newPlayerModel.addThumbnailTrack(tt);
            }
        }
        playerModel = newPlayerModel;
    }

    private boolean isPauseOnHdmiDisconnected() {
        // Returns false when no config has been set.
        final PlayerConfig playerConfig = originalPlayerConfig.get();
        return (playerConfig != null && playerConfig.pauseOnHdmiDisconnected);
    }

    private void setDownloaderPreselectedTracks(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {

        DownloadInfo info = DownloadInfo.load(playerConfig.contentUrl);
        int[] videoTracks = info.videoTracks;
        List<TrackIndexOverride> audioTracks = info.getAudioTracks();

        // For downloaded content, empty track lists are handled the same way as null.
        if (playerConfig.contentType == SdkConsts.CONTENT_TYPE_MP4) {
            // Other content types pass empty lists through unchanged.
            if (videoTracks != null && videoTracks.length == 0) {
                videoTracks = null;
            }
            if (audioTracks != null && audioTracks.size() == 0) {
                audioTracks = null;
            }
        }

        trackSelector.setPreselectedVideoQualities(videoTracks);
        trackSelector.setPreselectedAudio(audioTracks);
        trackSelector.setPreselectedSubtitle(info.getSubtitleTracks());
        // Sideloaded subtitles come from the current player model, so it must be populated before
        // this runs.
        trackSelector.setPreselectedSideloadedTracks(playerModel.getSideloadedSubtitleTracks());
    }

    private void setVideoHdEnabled(@NonNull ExtendedTrackSelector trackSelector, boolean isHdPlaybackEnabled) {
        trackSelector.setVideoHdEnabled(isHdPlaybackEnabled);
    }

    private void setInitialVideoTrack(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {
        trackSelector.setInitialVideoTrackGroupIndex(playerConfig.videoTrackGroupIndex);
    }

    private void setVideoCodec(@NonNull ExtendedTrackSelector trackSelector, @NonNull MediaCodecSelector mediaCodecSelector, @NonNull PlayerConfig playerConfig) {
        // Only the default codec selector gets the codec filter and preferred codec infos. Custom
        // selectors are filtered at track level only, by the line below.
        if (mediaCodecSelector instanceof DefaultMediaCodecSelector) {
            final DefaultMediaCodecSelector defaultMediaCodecSelector = (DefaultMediaCodecSelector) mediaCodecSelector;
            defaultMediaCodecSelector.setVideoCodecFilter(playerConfig.videoCodecFilter);
            defaultMediaCodecSelector.setPreferredCodecInfos(playerConfig.preferredCodecInfos);

        }
        trackSelector.setVideoCodecFilter(playerConfig.videoCodecFilter);
    }

    private void setAudioPreferredTrack(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {
        // A group index of -2 switches to language preference. A non-negative index sets an
        // explicit override, and -1 clears it.
        if (playerConfig.audioTrackGroupIndex != -2) {
            if (playerConfig.audioTrackGroupIndex >= 0) {
                trackSelector.setAudioTrackIndexOverride(new TrackIndexOverride(playerConfig.audioTrackGroupIndex, playerConfig.audioTrackIndex));
            } else if (playerConfig.audioTrackGroupIndex == -1) {
                trackSelector.setAudioTrackIndexOverride(null);
            }
        } else {
            trackSelector.setPreferredAudioLanguage(playerConfig.preferredAudioLanguage);
        }
        // The codec filter is applied whichever branch was taken.
        trackSelector.setAudioCodecFilter(playerConfig.audioCodecFilter);
    }

    private void setSubtitlePreferredTrack(@NonNull ExtendedTrackSelector trackSelector, @NonNull PlayerConfig playerConfig) {
        // With an explicit index, any negative value other than -2 clears the override. With -2
        // and no preferred language, the override is cleared as well.
        if (playerConfig.subtitlesTrackGroupIndex != -2) {
            if (playerConfig.subtitlesTrackGroupIndex >= 0) {
                trackSelector.setSubtitleTrackIndexOverride(new TrackIndexOverride(playerConfig.subtitlesTrackGroupIndex, playerConfig.subtitlesTrackIndex));
            } else {
                trackSelector.setSubtitleTrackIndexOverride(null);
            }
        } else {
            if (playerConfig.preferredTextLanguage != null) {
                trackSelector.setPreferredSubtitleLanguage(playerConfig.preferredTextLanguage);
            } else {
                trackSelector.setSubtitleTrackIndexOverride(null);
            }
        }
    }

    /**
     * Indices are positions in customTrackRenderers, so they must match the order in which the
     * renderers were built. For example, renderers [video, audio, text] with audio disabled give
     * [1].
     */
    private void setRenderersEnabled(@NonNull ExtendedTrackSelector trackSelector, @NonNull List<TrackRendererPlugin.TrackRendererContainer> customTrackRenderers, int trackType, boolean enabled) {
        List<Integer> disabledIndices = null;
        // When enabled, null is passed instead of an empty list.
        if (!enabled) {
            disabledIndices = new ArrayList<>();
            for (int i = 0; i < customTrackRenderers.size(); ++i) {
                final Renderer renderer = customTrackRenderers.get(i).renderer;
                if (renderer.getTrackType() == trackType) {
                    disabledIndices.add(i);
                }
            }

        }
        trackSelector.setDisabledRendererIndices(disabledIndices);
    }

    public void setPlayerView(@Nullable IPlayerView playerView) {
        if (adLoader.get() != null) {
            ViewGroup adContainer = adLoader.get().getAdContainer();
            // The ad container is added only when it has no parent, so a container still attached
            // elsewhere is not moved to the new view.
            if (playerView != null && adContainer != null) {
                // attach the ad container to the new player view if it is not attached yet
                if (adContainer.getParent() == null) {
                    playerView.getRootView().addView(adContainer);
                }
            } else {
                // player view is null, attempt to remove the old one
                if (this.playerView != null) {
                    this.playerView.getRootView().removeView(adContainer);
                }
            }
        }
        // The field is updated last because the removal branch above needs the previous view's
        // root.
        this.playerView = playerView;
    }

    @Nullable
    public IPlayerView getPlayerView() {
        return playerView;
    }

    public void setAudioFocusCallback(@Nullable AudioFocusCallback audioFocusCallback) {
        this.audioFocusCallback = audioFocusCallback;
    }

    /**
     * Moves any listeners registered to this instance to a new player.
     *
     * @param newPlayer The player to move all listeners to.
     */
    public void movePlayerListeners(@Nullable PlayerController newPlayer) {
        // A null target leaves all listeners registered here.
        if (newPlayer != null) {
            final PlayerListeners oldPlayerListeners = getPlayerListeners();
            final PlayerListeners newPlayerListeners = newPlayer.getPlayerListeners();
            for (PlayerListener listener : oldPlayerListeners.getPlayerListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (StreamingEventListener listener : oldPlayerListeners.getStreamingEventListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }


            for (DrmEventListener listener : oldPlayerListeners.getDrmEventListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (MetadataListener listener : oldPlayerListeners.getMetadataListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (PlayerControllerListener listener : oldPlayerListeners.getPlayerControllerListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (AdInterface.Listener listener : oldPlayerListeners.getAdsListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (TrackSelectionListener listener : oldPlayerListeners.getTrackSelectionListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (FormatChangeListener listener : oldPlayerListeners.getFormatChangeListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (LoadControlListener listener : oldPlayerListeners.getLoadControlListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (TransferListener listener : oldPlayerListeners.getTransferListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (com.branovex.android.player.VideoRendererListener listener : oldPlayerListeners.getVideoRendererListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (CatchupListener listener : oldPlayerListeners.getCatchupListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (HttpListener listener : oldPlayerListeners.getHttpListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            for (RequestModifier.Listener listener : oldPlayerListeners.getModifierListeners()) {
                oldPlayerListeners.removeListener(listener);
                newPlayerListeners.addListener(listener);
            }

            // Listener kinds not moved above are dropped by this clear.
            oldPlayerListeners.clear();
        }
    }

    /**
     * @param format           The {@link Format} of the video data being loaded.
     * @param trackSelection   The reason for the selection.
     * @param mediaTimeMs      The current playback position in milliseconds.
     */
    void videoFormatChange(@NonNull Format format, int trackSelection, long mediaTimeMs) {
        Log.d(TAG, "Video format change triggered: " + SdkConsts.selectionReasonToString(trackSelection) +
            ". New format:" +
            format.codecs + " " +
            format.width + "x" + format.height + " " +
            format.bitrate +
            ", at mediaTimeMs = " + mediaTimeMs);
        // The selector is told about the new format before the model updates, and the quality
        // computed by the model is what listeners receive.
        final ExtendedTrackSelector selector = trackSelector.get();
        if (selector != null) {
            selector.onDownstreamVideoFormatChanged(format);
        }

        VideoTrackQuality currentVideoTrackQuality = playerModel.setVideoFormat(format);
        playerListeners.fireVideoFormatChanged(format, trackSelection, mediaTimeMs, currentVideoTrackQuality);
    }

    /**
     * @param format           The {@link Format} of the audio data being loaded.
     * @param trackSelection   The reason for the selection.
     * @param mediaTimeMs      The current playback position in milliseconds.
     */
    void audioFormatChange(@NonNull Format format, int trackSelection, long mediaTimeMs) {
        Log.i(TAG, "Audio format changed triggered: " + SdkConsts.selectionReasonToString(trackSelection) +
            " New format:" +
            format.codecs +
            " Language: " + format.language +
            " Bitrate:" + format.bitrate);
        playerListeners.fireAudioFormatChanged(format, trackSelection, mediaTimeMs);
    }

    /**
     * @param format           The {@link Format} of the subtitle data being loaded.
     * @param trackSelection   The reason for the selection.
     * @param mediaTimeMs      The current playback position in milliseconds.
     */
    void subtitleFormatChange(@NonNull Format format, int trackSelection, long mediaTimeMs) {
        Log.i(TAG, "Subtitle format changed triggered: " + SdkConsts.selectionReasonToString(trackSelection) + " Language: " + format.language);
        playerListeners.fireSubtitleFormatChanged(format, trackSelection, mediaTimeMs);
    }

    /**
     * @param displayInfo Display information of the display the player is mostly on.
     */
    void onDisplayInfoChanged(@NonNull DisplayInfo displayInfo) {
        Log.i(TAG, "Display information changed: " + displayInfo.toString());
        PlayerConfig playerConfig = originalPlayerConfig.get();
        // The DRM configuration is passed as null when there is no original config.
        boolean secondaryDisplayAllowed = DisplayHelper.secondaryDisplayAllowed(displayInfo, getSecondaryDisplay(), playerConfig != null ? playerConfig.drmConfiguration : null);

        // State is saved only on the first disallowed event, so repeated events after pause()
        // cannot overwrite it with the paused state. pause() runs after saving so the bundle still
        // holds the playing state.
        if (!secondaryDisplayAllowed) {
            Log.w(TAG, "Secondary display not permitted");
            if (secondaryDisplayPlayerConfig == null) {
                Log.d(TAG, "Saving secondary display state");
                secondaryDisplayPlayerConfig = new Bundle();
                // Save player
                saveState(secondaryDisplayPlayerConfig);
            }

            if (playerView != null) {
                playerView.setVisible(false);
            }
            pause();

            playerListeners.fireDisplayChanged(displayInfo, false);
            final String msg = "Secondary display not permitted";

            // The SDK-wide flag decides whether a disallowed display is fatal or only reported as
            // an error; playback is paused and the view hidden either way.
            if (PlayerSDK.FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED) {
                onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_SECONDARY_DISPLAY, msg));
            } else {
                playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, BranovexPlayerException.TYPE_SECONDARY_DISPLAY, msg));
            }
        } else {
            playerListeners.fireDisplayChanged(displayInfo, true);

            if (playerView != null) {
                playerView.setVisible(true);
            }

            if (secondaryDisplayPlayerConfig != null) {
                // Reload player
                try {
                    Log.i(TAG, "Display state changed, resuming playback");
                    // The saved bundle is cleared only after open() succeeds, so a failed reopen
                    // keeps it and the next allowed display event tries again.
                    open(secondaryDisplayPlayerConfig);
                    secondaryDisplayPlayerConfig = null;
                } catch (Exception e) {
                    Log.e(TAG, "Error while resuming playback: " + e.getMessage(), e);
                }
            }
        }
    }

    void fetchLicenses(@Nullable DrmInitData videoInitData, @Nullable DrmInitData audioInitData) throws BranovexPlayerException {
        // At least one of video or audio init data is required; an empty manager list is also an
        // error, not a no-op.
        if (videoInitData == null && audioInitData == null) {
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "No DRM init data found!", null);
        }

        if (drmLicenseManagers.isEmpty()) {
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "No DRM license managers found!", null);
        } else {
            // Managers are loaded in list order and the first failure stops the loop, so later
            // managers are not asked for licenses.
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                try {
                    //noinspection unchecked
                    drmLicenseManager.load(videoInitData, audioInitData);
                } catch (ProvisioningManager.ProvisionException provisionException) {
                    // This exception is used to separate provisioning errors from other DRM errors.
                    throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_PROVISION_ERROR, "Error during provisioning: " + provisionException.getMessage(), provisionException);
                } catch (Exception exception) {
                    throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "Error while fetching licenses: " + exception.getMessage(), exception);
                }
            }
        }
    }

    void removeLicense() throws BranovexPlayerException {
        if (drmLicenseManagers.isEmpty()) {
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "No DRM license managers found!", null);
        } else {
            // Removal also stops at the first failing manager, leaving later managers untouched.
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                try {
                    drmLicenseManager.remove();
                } catch (Exception exception) {
                    throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR, "Error while removing licenses: " + exception.getMessage(), exception);
                }
            }
        }
    }

    /**
     * @param hdcpLevel The HDCP level to which the current signal is restricted, or
     *                  {@code null} if can not be determined.
     */
    void updateHdcpLevel(@Nullable String hdcpLevel) {
        // A null level is logged as "Undefined"; the value is only stored, with no effect on
        // playback here.
        Log.d(TAG, "HDCP updated from "
            + ((lastHdcpLevel != null) ? lastHdcpLevel : "Undefined")
            + " to "
            + ((hdcpLevel != null) ? hdcpLevel : "Undefined"));

        lastHdcpLevel = hdcpLevel;
    }
    //region Sideloaded tracks
    private void loadSideloadedSubtitles(@NonNull PlayerConfig playerConfig) {

        //Add retained previously added sideloaded subtitle tracks
        for (SideloadedTrack track : playerConfig.sideloadedTracks) {
            if (track.trackType == SideloadedTrack.Type.SUBTITLE) {
                addSubtitleTrack(track.url, track.mimeType, track.language, track.label);
            }
        }

        final DownloadInfo info = DownloadInfo.load(playerConfig.contentUrl);

        final List<Track> downloadedSideloadedTracks = info.getSideloadedTracks();
        if (downloadedSideloadedTracks != null) {
            for (Track track : downloadedSideloadedTracks) {
                if (track instanceof SubtitleTrack) {
                    addSubtitleTrack((SubtitleTrack) track);
                }
            }
        }


    }

    @NonNull
    private List<MediaSource> getSideloadedSubtitleMediaSources(@NonNull List<SubtitleTrack> subtitleTracks) {
        final List<MediaSource> mediaSources = new ArrayList<>();
        // One source per track, in the same order as the input list.
        for (SubtitleTrack subtitleTrack : subtitleTracks) {
            Format format = Format.createTextSampleFormat(
                subtitleTrack.getId(),
                subtitleTrack.getMimeType(),
                null, // codecs
                Format.NO_VALUE, // bitrate
                0, // selectionFlags
                subtitleTrack.getLanguage(), //language
                Format.NO_VALUE, // accessibilityChannel
                null); // drmInitData
            // The URL and name are attached as metadata so they travel with the format.
            format = format.copyWithMetadata(new Metadata(new TextTrackMetadata(subtitleTrack.getUrl(), subtitleTrack.getName())));

            SingleSampleMediaSource subtitleMediaSource = new SingleSampleMediaSource(
                Uri.parse(subtitleTrack.getUrl()),
                getModifierDataSourceFactory(1),
                format,
                C.TIME_UNSET);
            mediaSources.add(subtitleMediaSource);
        }
        return mediaSources;
    }


    private void saveSideloadedSubtitleTracks(@NonNull Bundle bundle, @NonNull List<SubtitleTrack> sideloadedSubtitleTracks) {
        // An empty list leaves the bundle untouched, so subtitle entries already in it survive.
        if (sideloadedSubtitleTracks.size() > 0) {
            // replace old sideloaded subtitle tracks with the new ones
            ArrayList<SideloadedTrack> sideloadedTracks = bundle.getParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST");
            if (sideloadedTracks == null) {
                sideloadedTracks = new ArrayList<>();
            } else {
                // Only subtitle entries are replaced; other sideloaded track types in the bundle
                // are kept.
                Iterator<SideloadedTrack> iterator = sideloadedTracks.iterator();
                while (iterator.hasNext()) {
                    final SideloadedTrack sideloadedTrack = iterator.next();
                    if (sideloadedTrack.trackType == SideloadedTrack.Type.SUBTITLE) {
                        iterator.remove();
                    }
                }
            }

            for (SubtitleTrack subtitleTrack : sideloadedSubtitleTracks) {
                sideloadedTracks.add(new SideloadedTrack.SubtitleBuilder()
                    .url(subtitleTrack.getUrl())
                    .mimeType(subtitleTrack.getMimeType())
                    .language(subtitleTrack.getLanguage())
                    .label(subtitleTrack.getName())
                    .get()
                );

            }
            // The key must match the one read back when the bundle is opened.
            bundle.putParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST", sideloadedTracks);
        }
    }

    //endregion
    //region Updating configuration

    /**
     * This method creates a new media source from the resolved player configuration.
     * <p>
     * Could be overridden by subclasses to provide custom content media sources.
     *
     * @param playerConfig                 The player configuration.
     * @param attachInitialPositionProvider Whether an initial position provider should be attached.
     * @param playerPlugin                 The player plugin.
     * @return Returns the new media source.
     */
    @NonNull
    public MediaSource createContentMediaSource(@NonNull PlayerConfig playerConfig, boolean attachInitialPositionProvider,
                                                @NonNull PlayerPlugin playerPlugin) {
        // The config is resolved first, so the live configuration is always applied before the
        // source is built.
        playerConfig = resolvePlayerConfig(playerConfig).get();
        return createContentMediaSourceInternal(playerConfig, attachInitialPositionProvider, playerPlugin);
    }

    @NonNull
    protected PlayerConfig.Builder resolvePlayerConfig(@NonNull PlayerConfig playerConfig) {
        // The controller's live configuration overrides the one in the given config; subclasses
        // overriding this should keep that.
        return new PlayerConfig.Builder(playerConfig)
            .liveConfiguration(getLiveConfiguration());
    }

    @NonNull
    private static State translateExoPlayerState(int exoPlayerState, boolean playWhenReady) {
        State state = State.Idle;
        switch (exoPlayerState) {
            case ExoPlayer.STATE_BUFFERING:
                state = State.Buffering;
                break;
            case ExoPlayer.STATE_ENDED:
                state = State.Finished;
                break;
            // READY splits on playWhenReady into Playing or Pausing. Unknown ExoPlayer states fall
            // back to Idle.
            case ExoPlayer.STATE_READY:
                state = playWhenReady ? State.Playing : State.Pausing;
                break;
            case ExoPlayer.STATE_IDLE:
                state = State.Idle;
                break;
            default:
                Log.e(TAG, "Unknown ExoPlayer state: " + exoPlayerState);
                break;
        }
        return state;
    }

    @NonNull
    protected MediaSource createContentMediaSourceInternal(@NonNull PlayerConfig playbackState, boolean withInitialPositionProvider, @NonNull PlayerPlugin plugin) {


        MediaSource mediaSource = plugin.createMediaSource(playbackState, withInitialPositionProvider, this);

        List<MediaSource> sideloadedTracks = getSideloadedSubtitleMediaSources(playerModel.getSideloadedSubtitleTracks());
        if (!sideloadedTracks.isEmpty()) {
            // The main source goes first, ahead of the sideloaded subtitle sources, before they
            // are merged.
            sideloadedTracks.add(0, mediaSource);
            mediaSource = new MergingMediaSource(sideloadedTracks.toArray(new MediaSource[sideloadedTracks.size()]));
        }

        // Either clipping bound being set wraps the source. An unset start becomes 0, and an unset
        // end becomes Long.MIN_VALUE, which ExoPlayer's ClippingMediaSource reads as the end of
        // the source. Example: start unset and end 30_000_000 clip from 0 to 30_000_000 us.
        if (playbackState.clippingStartUs != C.TIME_UNSET || playbackState.clippingEndUs != C.TIME_UNSET) {
            long start = playbackState.clippingStartUs == C.TIME_UNSET ? 0 : playbackState.clippingStartUs;
            long end = playbackState.clippingEndUs == C.TIME_UNSET ? Long.MIN_VALUE : playbackState.clippingEndUs;
            Log.d(TAG, "Applying ClippingMediaSource, from " + start + " until " + end);
            mediaSource = new ClippingMediaSource(mediaSource, start, end);
        }

        if (adLoader.get() != null) {
            mediaSource = adLoader.get().maybeWrapMediaSource(mediaSource, playbackState);
        }

        return mediaSource;
    }

    @Nullable
    private AdLoader createAdLoader(@NonNull PlayerConfig playbackState) {
        // Check for server side ad support
        if (playbackState.adRequest == null && playbackState.adSchedule == null) {
            for (ServerAdProvider provider : Adverts.getServerProviders()) {
                AdLoader adLoader = provider.createAdLoader(playbackState);
                if (adLoader != null) {
                    return adLoader;
                }
            }
            return null;
        } else {
            for (ClientAdProvider provider : Adverts.getClientProviders()) {
                AdLoader adLoader = provider.createAdLoader(playbackState.adRequest);
                if (adLoader != null) {
                    return adLoader;
                }
            }
            return null;
        }
    }

    @Nullable
    protected PlayerPlugin getPlayerPlugin(@NonNull PlayerConfig playbackState) {
        // Plugins are asked in registration order, and the first that supports the content type
        // and DRM setup is used.
        for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isFormatSupported(playbackState.contentType, playbackState.drmConfiguration)) {
                return plugin;
            }
        }
        return null;
    }

    @SuppressLint("WrongConstant")
    protected void preparePlayer(@Nullable ExtraParameters extraParameters) {
        PlayerConfig currentConfig = originalPlayerConfig.get();
        // The lock is released on every path, including this early return, so a waiting open or
        // release is not blocked.
        if (currentConfig == null) {
            openReleaseLock.release();
            // Nothing to play
            Log.w(TAG, "No playback state available, unable to prepare player!");
            return;
        }

        Log.d(TAG, "Initializing player backend for: " + currentConfig.contentUrl);

        // Initialize the buffer configuration
        BufferConfiguration bufferConfiguration = getBufferConfiguration();
        {
            Log.d(TAG, "" + bufferConfiguration);
        }

        // Initialize the live configuration
        LiveConfiguration liveConfiguration = getLiveConfiguration();
        {
            // Set once per prepare; onLicenseKeysLoaded consumes it so the latency seek runs at
            // most once.
            if (liveConfiguration.preferLatencyOverBufferSafety) {
                latencySeekPending = true;
            }
            Log.d(TAG, "" + liveConfiguration);
        }

        PlayerPlugin plugin = getPlayerPlugin(currentConfig);

        if (plugin != null) {
            // A type of 0 marks the first preparation, so analytics sessions start only then.
            if (this.analyticsSessionType == 0) {
                // Initial preparation, start the analytics session
                maybeStartAnalyticsSessions();
            }

            // Released before loading starts, so the async loader cannot deadlock against open or
            // release.
            openReleaseLock.release();
            loader = new AsyncPlayerLoader(plugin, extraParameters);
            loader.execute();
        } else {
            openReleaseLock.release();
            // We do not have a player to play the content
            onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_PLAYBACK_ERROR, "No playback plugin is found", null));
        }

        // Registered whenever a config exists, even when no plugin was found.
        drmEventListener = new DrmEventListener() {
            @Override
            public void onLicenseKeysLoaded() {
                if (getLiveConfiguration().preferLatencyOverBufferSafety
                        && latencySeekPending) {
                    latencySeekPending = false;
                    seekToImproveLatency();
                }
            }

            @Override
            public void onLicenseKeysChanged() {
                Log.d(TAG, "License Keys Loaded Changed Now");
            }

            @Override
            public void onLicenseLoadError(int errorCount, int maxErrorCount, @Nullable DownloadException exception) {
                Log.d(TAG, "License Keys Load Error");
            }
        };
        this.addDrmEventListener(drmEventListener);
    }

    /**
     * Moves a live stream closer to its edge once, after licence keys load. Worked example: edge
     * 60_000_000 us, position 50_000_000, segment 4_000_000, ATO 1_000_000, live edge latency 3000
     * ms, minPlaybackStartMs 2500 gives seekable edge 57_000_000, window 7_000_000, latency point
     * 7_000_000, offset 7_000_000 - 2_500_000 = 4_500_000.
     */
    private void seekToImproveLatency() {
        if (isLive()) {
            long currentEdgeTime = getLiveEdgeUs(false);
            long currentPositionInPeriod = getPositionInPeriod();
            // A zero position or an unset edge time means there is nothing reliable to measure
            // against, so no seek happens.
            if (currentPositionInPeriod != 0 &&
                    currentEdgeTime != C.TIME_UNSET) {
                long segmentDuration = DashUtils.getSegmentDurationTimeUs(player.get());
                long ato = DashUtils.getAvailabilityTimeOffset(player.get());
                long seekableEdgeTime = currentEdgeTime;
                // A segment duration of -1 means it is unknown; the raw edge is then used as the
                // seekable edge.
                if (segmentDuration != -1L) {
                    seekableEdgeTime = seekableEdgeTime - (segmentDuration - ato);
                }
                long forwardSeekOffsetWindow = seekableEdgeTime - currentPositionInPeriod;
                long seekOffset = 0;
                if (forwardSeekOffsetWindow > 0) {
                    seekOffset = forwardSeekOffsetWindow;
                }
                long latencySeekPoint = (currentEdgeTime) - currentPositionInPeriod - (getLiveEdgeLatency() * 1000L);
                if (latencySeekPoint > 0) {
                    // The latency point can only shrink the offset, never grow it past the
                    // seekable window.
                    seekOffset = Math.min(seekOffset, latencySeekPoint);
                }
                seekOffset = seekOffset - (getBufferConfiguration().minPlaybackStartMs * 1000L);
                Log.d(TAG, "Seeking " + seekOffset + " us Forward Seek Offset Window = " + forwardSeekOffsetWindow + " LatencySeekPoint = " + latencySeekPoint);
                Log.d(TAG, "Segment Duration = " + DashUtils.getSegmentDurationTimeUs(player.get()) + " ATO = " + DashUtils.getAvailabilityTimeOffset(player.get()));
                // Subtracting the start buffer can make the offset zero or negative; then no seek
                // is issued.
                if (seekOffset > 0) {
                    callAsyncSetPosition(seekOffset);
                }
            }
        }
    }

    private void maybeStartAnalyticsSessions() {
        AnalyticsMetaData analyticsMetaData = getAnalyticsMetaData();
        AnalyticsSession session = analyticsSession.get();
        if (analyticsMetaData != null && session != null) {
            session.start(this, analyticsMetaData);
        } else if (session != null) {
            String msg = "Analytics plugin registered, but not meta-data specified! Unable to initialize Analytics session!";
            Log.w(TAG, msg);
            Crashlog.log(TAG, msg);
        }
    }

    private void maybeChangePlayerState(@NonNull State newState) {
        State lastState = playerState;
        if (lastState != newState) {
            // Transitions that fail the table are logged and dropped, so playerState keeps its old
            // value.
            if (isValidPlayerStateTransition(lastState, newState)) {
                // Runs while playerState still holds the old state; the listeners in
                // onPlayerStateChangeCompleted only see the new one.
                onPlayerStateChangeRequested(lastState, newState);
                Log.d(TAG, "Playback state changed. Last: " + lastState + " New: " + newState);
                playerState = newState;
                // The seeking flag survives only into Buffering; any other new state clears it.
                seeking &= newState == State.Buffering;
                onPlayerStateChangeCompleted(newState);
            } else {
                Log.w(TAG, "Invalid playback state transition. Last: " + lastState + " New: " + newState);
            }
        }
    }

    /**
     * Idle may only go to Preparing, and only Idle may enter Preparing. Preparing cannot jump
     * straight to Playing.
     */
    private boolean isValidPlayerStateTransition(@NonNull State lastState, @NonNull State newState) {
        boolean transit = false;
        switch (lastState) {
            case Idle:
                transit = newState == State.Preparing;
                break;
            case Preparing:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Pausing || newState == State.Finished;
                break;
            case Buffering:
                transit = newState == State.Idle || newState == State.Pausing || newState == State.Playing || newState == State.Finished;
                break;
            case Pausing:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Playing || newState == State.Finished;
                break;
            case Playing:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Pausing || newState == State.Finished;
                break;
            case Finished:
                transit = newState == State.Idle || newState == State.Buffering || newState == State.Pausing || newState == State.Playing;
                break;
        }
        return transit;
    }

    private void onPlayerStateChangeRequested(@NonNull State lastState, @NonNull State newState) {
        // View data is reported once per controller, on the first Buffering to Playing or Pausing
        // change. If the config is null the flag stays false, so a later transition tries again.
        if (lastState == State.Buffering && (newState == State.Playing || newState == State.Pausing) && !isViewDataReported) {
            PlayerConfig currentConfig = originalPlayerConfig.get();
            if (currentConfig != null) {
                isViewDataReported = true;
                ViewLoader.register(this, currentConfig, getControllerRegisterViewType());
                Log.d(TAG, "View loader started");
            } else {
                Log.e(TAG, "Cannot start view loader with invalid playback state");
            }
        }

        maybeReportContentPosition(newState);

        AnalyticsSession session = this.analyticsSession.get();

        // A pending analytics seek ends on the first Playing or Pausing state and is reported only
        // once.
        if ((newState == State.Playing || newState == State.Pausing) && analyticsSeekRequested && session != null) {
            analyticsSeekRequested = false;
            session.seekEnd();
        }

        // Reset period tracking once playback finished
        if (newState == State.Finished && !playerListeners.getTimelineListeners().isEmpty()) {
            // Reset the last known period
            currentPeriodIndex = -1;
            // Report period changes
            playerListeners.firePeriodChanged((Timeline.Period) null);
            playerListeners.firePeriodChanged((com.branovex.android.player.models.Timeline.Period) null);
        }

        if (recoveringHdmi) {
            if (newState == State.Pausing || newState == State.Playing) {
                // We got recovered good
                recoveringHdmi = false;
            }
        }
    }

    /**
     * Defines the type how this controller has been registered on backend.
     *
     * @return The register view type
     */
    protected int getControllerRegisterViewType() {
        return 1;
    }

    /**
     * Every completed transition is also recorded in the crash log under the playback state key.
     */
    private void onPlayerStateChangeCompleted(@NonNull State newState) {


        playerListeners.fireStateChanged(newState);
        // Listeners get the Finished state before the looping seek to 0 is issued.
        checkLoopingAfterStateChange(newState);

        // Keep crashlog informed
        Crashlog.set("CL-Playback-State", newState.toString());
    }

    private void maybeReportContentPosition(@NonNull State newState) {
        ExoPlayer exoPlayer = this.player.get();
        // Content positions are held back while an ad is active; AdHelper reports ad positions
        // instead.
        if (!adHelper.adStarted()) {
            switch (newState) {
                case Pausing:
                case Finished:
                    playerListeners.firePlaybackPositionChanged(exoPlayer == null ? 0 : exoPlayer.getContentPosition());
                    break;
                case Playing:
                    // Removing before reposting keeps a single pending tick. The runnable reads
                    // the current state, so the chain stops as soon as playback leaves Playing.
                    mainHandler.removeCallbacks(updateProgressAction);
                    playerListeners.firePlaybackPositionChanged(exoPlayer == null ? 0 : exoPlayer.getContentPosition());
                    mainHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
                    break;
            }
        }
    }

    public long getBitrateEstimate() {
        return bandwidthMeterWrapper.getBitrateEstimate();
    }

    /**
     * Restarts playback from the beginning when it finished and looping is enabled.
     *
     * @param newState The new state
     */
    private void checkLoopingAfterStateChange(State newState) {
        if (newState == State.Finished && isLoopingEnabled()) {
            setPosition(0, false, PlayerSDK.SEEK_MODE);
        }
    }

    private void setPlaybackSpeed(float newSpeed) {
        // Listeners are only told about real changes to the speed.
        if (playbackSpeed != newSpeed) {
            Log.d(TAG, "Setting playback speed: " + newSpeed);
            this.playbackSpeed = newSpeed;
            this.playerListeners.fireSpeedChanged(newSpeed);
        }
    }

    @NonNull
    private PlaybackParameters getPlaybackParameters(float newSpeed) {
        PlaybackParameters params;
        PlayerConfig playerConfig = originalPlayerConfig.get();
        // Without a config, only the speed is set and the ad speed-up and restore options are not
        // applied.
        if (playerConfig == null) {
            params = new PlaybackParameters(newSpeed);
        } else {
            params = new PlaybackParameters(newSpeed, 1.0f,
                    false, playerConfig.enableAdSpeedUp,
                    playerConfig.restoreSpeed);
        }
        return params;
    }


    /**
     * Tracks at most one active ad and polls its position on its own runnable, separate from the
     * content position runnable.
     */
    private final class AdHelper {


        @Nullable
        private Ad ad;
        private long lastPositionMs = -1L;
        private boolean adWillStartReported = false;

        private void maybeReportAdsPosition() {
            Ad currentAd = this.ad;
            if (currentAd == null) {
                return;
            }

            long position = -1L;
            ExoPlayer exoPlayer = player.get();
            if (exoPlayer != null) {
                AdLoader loader = adLoader.get();
                if (loader != null) {
                    position = loader.getAdPositionMs(currentAd, exoPlayer);
                }
            }
            // -1 means the position is unknown; no report is made and the polling chain stops.
            if (position != -1L) {
                // Listeners are only told about positions that changed since the last tick.
                if (position != lastPositionMs) {
                    lastPositionMs = position;
                    playerListeners.fireOnAdSetPlaybackPosition(position);
                }
                mainHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
            }
        }

        @NonNull
        private final Runnable updateProgressAction = new Runnable() {
            @Override
            public void run() {
                maybeReportAdsPosition();
            }
        };

        private boolean adStarted() {
            return ad != null;
        }

        private void adWillStart(Ad ad) {
            // Reported once per ad; adCompleted clears the flag.
            if (!adWillStartReported) {
                adWillStartReported = true;
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adWillStart(ad);
                }
                playerListeners.fireOnAdWillStart(ad);
            }
        }

        private void adStarted(@Nullable Ad ad) {
            // Check for back to back ads
            if (!adStarted()) {
                this.ad = ad;
                lastPositionMs = -1L;
                if (ad != null) {
                    AnalyticsSession session = analyticsSession.get();
                    if (session != null) {
                        session.adStart(ad);
                    }
                    playerListeners.fireOnAdStarted(ad);
                    maybeReportAdsPosition();
                }
            }
        }

        private void adCompleted() {
            if (adStarted()) {
                mainHandler.removeCallbacks(updateProgressAction);
                AnalyticsSession session = analyticsSession.get();

                if (session != null) {
                    session.adStop();
                }

                boolean isPostRoll = false;
                if (ad != null) {
                    isPostRoll = ad.position == 2;
                    // Sends a last ad position before the ad is cleared.
                    maybeReportAdsPosition();
                    ad = null;
                    adWillStartReported = false;
                }
                lastPositionMs = -1L;

                playerListeners.fireOnAdCompleted();

                // Content position is not reported after a post-roll, taken here as ad position 2.
                if (!isPostRoll) {
                    // Trigger a progress update so listeners can sync the player state
                    maybeReportContentPosition(getPlayerState());
                }
            }
        }

        private void adError(Ad ad, BranovexPlayerException error) {
            AnalyticsSession session = analyticsSession.get();
            if (session != null) {
                session.adError(ad, error);
            }
            playerListeners.fireOnAdError(ad, error);
        }

        private void adSkipped() {
            if (adStarted()) {
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adSkipped();
                }
                playerListeners.fireOnAdSkipped();
            }
        }

        public void adPaused() {
            if (adStarted()) {
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adPause();
                }
                playerListeners.fireOnAdPaused();
            }
        }

        public void adResumed(@NonNull Ad ad) {
            // A different ad still replaces the current one; the mismatch is only logged.
            if (this.ad != null && this.ad != ad) {
                Log.w(TAG, "Resumed a different ad: " + ad);
            }
            AnalyticsSession session = analyticsSession.get();
            if (session != null) {
                session.adResume(ad);
            }
            this.ad = ad;
            playerListeners.fireOnAdResumed(ad);
        }

        public void adClicked(@Nullable String clickthroughUrl) {
            if (adStarted()) {
                AnalyticsSession session = analyticsSession.get();
                if (session != null) {
                    session.adClick(clickthroughUrl);
                }
                playerListeners.fireOnAdClicked(clickthroughUrl);
            }
        }
}

    void maybeChangePeriod(int reason) {
        ExoPlayer exoPlayer = this.player.get();
        if (exoPlayer != null) {
            int newPeriodIndex = exoPlayer.getCurrentPeriodIndex();
            // Reason 0 forces a report even when the period index is unchanged.
            if (reason == 0 || newPeriodIndex != currentPeriodIndex) { // Period changed
                // The index is updated even with no listeners, so later change detection stays
                // correct.
                currentPeriodIndex = newPeriodIndex;
                if (!(playerListeners.getTimelineListeners().isEmpty() && playerListeners.getPeriodChangedListeners().isEmpty())) { // Listeners registered
                    Timeline new_timeline = exoPlayer.getCurrentTimeline();
                    // Both the player timeline and getTimeline() must be non-empty before either
                    // period type is fired.
                    if (!getTimeline().isEmpty() && !new_timeline.isEmpty()) {
                        Timeline.Period exoTimelinePeriod = new Timeline.Period();

                        // Report period changes
                        playerListeners.firePeriodChanged(new_timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), exoTimelinePeriod, true));
                        playerListeners.firePeriodChanged(getTimeline().getPeriod(exoPlayer.getCurrentPeriodIndex()));
                    }
                }
            }
        }
    }

    /**
     * Default delegate
     */
    private class DefaultAPI implements ControllerAPIDelegate {

        @Override
        public void pause() {
            // The requested state is recorded even when no player exists yet. Waiting for the
            // content to finish is cancelled before the null check.
            playWhenReady = false;

            //stop waiting for content finished if we stop the playback
            waitingForContentFinished = false;

            // The player reference is read and used under its own lock, so the null check, the
            // audio focus update and setPlayWhenReady all act on the same instance. Audio focus is
            // updated first, with the current playback state.
            synchronized (player) {
                final ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Pause");
                audioFocusManagerProxy.updateAudioFocus(playWhenReady, p.getPlaybackState());
                p.setPlayWhenReady(playWhenReady);
            }
        }

        @Override
        public void play() {
            playWhenReady = true;

            //stop waiting for content finished if we start the playback again
            waitingForContentFinished = false;

            // A value of 1 is used up here. It is reset to 0 before the sessions start, so later
            // play calls do not start them again.
            if (analyticsSessionType == 1) {
                analyticsSessionType = 0;
                maybeStartAnalyticsSessions();
            }

            synchronized (player) {
                final ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Play");
                audioFocusManagerProxy.updateAudioFocus(playWhenReady, p.getPlaybackState());
                p.setPlayWhenReady(playWhenReady);
            }
        }

        @Override
        public void setPosition(long us) {
            final ExoPlayer p = player.get();
            if (p != null) {
                // TIME_UNSET is passed to seekTo unchanged rather than being converted. Any other
                // value is converted from µs to the ms that seekTo expects. For example, 2500000
                // µs becomes 2500 ms.
                if (us == C.TIME_UNSET) {
                    p.seekTo(C.TIME_UNSET);
                } else {
                    p.seekTo(C.usToMs(us));
                }
            }
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // Leaving trickplay for the default behaviour always resets the speed to 1, both on
            // the player and in the controller.
            final ExoPlayer p = player.get();
            if (p != null) {
                p.setPlaybackParameters(getPlaybackParameters(1f));
            }
            setPlaybackSpeed(1f);
        }

        @Override
        public void attach(@NonNull PlayerController playerController) {
            restoreTracksBeforeSpeedChange();
        }

        @Override
        public void detach(@NonNull PlayerController playerController, boolean isReleasing) {
            // The current audio selection is kept, so that the next attach re-enables the audio
            // renderers through restoreTracksBeforeSpeedChange.
            selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
        }

        @Override
        public void saveState(Bundle targetBundle) {
            // nothing to store
        }
}

    /**
     * Base for trickplay delegates. It captures the track group indices at attach time and saves
     * them in state bundles. Subclasses forward plain operations to a fresh DefaultAPI.
     */
    private abstract class TrickplayMode implements ControllerAPIDelegate {

        @NonNull
        protected final DefaultAPI defaultAPI;

        /**
         * Track group indices in use when trickplay was attached.
         */
        private int previousVideoTrackGroupIndex;
        private int previousAudioTrackGroupIndex;

        TrickplayMode(@Nullable final ControllerAPIDelegate previousAPI) {
            defaultAPI = new DefaultAPI();
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // nothing to apply
        }

        protected void setAudioEnabled(boolean enabled) {
            final ExtendedTrackSelector ts = trackSelector.get();
            if (ts != null) {
                setRenderersEnabled(ts, trackRendererContainers, C.TRACK_TYPE_AUDIO, enabled);
            }
        }

        @Override
        @CallSuper
        public void attach(@NonNull PlayerController playerController) {

            // store the current tracks
            previousVideoTrackGroupIndex = PlayerController.this.originalPlayerConfig.get().videoTrackGroupIndex;
            VideoTrack currentVideoTrack = getVideoTrack();
            if (currentVideoTrack != null) {
                previousVideoTrackGroupIndex = currentVideoTrack.getOriginalGroupIndex();
            }

            previousAudioTrackGroupIndex = PlayerController.this.originalPlayerConfig.get().audioTrackGroupIndex;
            AudioTrack currentAudioTrack = getAudioTrack();
            if (currentAudioTrack != null) {
                previousAudioTrackGroupIndex = currentAudioTrack.getOriginalGroupIndex();
            }
        }

        @Override
        @CallSuper
        public void saveState(Bundle targetBundle) {
            // Saves the group indices captured at attach, not the tracks in use during trickplay.
            targetBundle.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", previousVideoTrackGroupIndex);
            targetBundle.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", previousAudioTrackGroupIndex);
        }
}

    private void restoreTracksBeforeSpeedChange() {
        final ExtendedTrackSelector ts = trackSelector.get();
        if (ts == null) {
            return;
        }

        // restore audio track selection
        if (selectedAudioTrackBeforeSpeedChange != null) {
            // The marker is cleared after re-enabling, so a second call does nothing. Without a
            // track selector the marker is left in place.
            setRenderersEnabled(ts, trackRendererContainers, C.TRACK_TYPE_AUDIO, true);
            selectedAudioTrackBeforeSpeedChange = null;
        }
    }

    /**
     * Trickplay by changing the playback speed. Audio can optionally be disabled while the speed
     * is changed.
     */
    private final class DecoderMode extends TrickplayMode {

        private float appliedSpeed = 0;

        DecoderMode(@Nullable final ControllerAPIDelegate previousAPI) {
            super(previousAPI);
        }

        @Override
        public void pause() {
            defaultAPI.pause();
        }

        @Override
        public void play() {
            defaultAPI.play();
        }

        @Override
        public void setPosition(long us) {
            defaultAPI.setPosition(us);
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            super.applyTrickPlayConfig(trickplayConfiguration);
            final float speed = trickplayConfiguration.speed;
            // Zero or negative speeds are rejected before anything is changed.
            if (speed <= 0) {
                Log.w("PlayerController", "Cannot set a speed to " + speed);
                return;
            }
            // Repeating the applied speed does nothing. appliedSpeed starts at 0, so the first
            // valid speed is always applied.
            if (speed == appliedSpeed) {
                return;
            }
            final ExoPlayer ep = player.get();
            ExtendedTrackSelector ets = trackSelector.get();
            if (ep == null || ets == null) {
                return;
            }

            // When audio is dropped, the selected track is remembered so it can be restored later.
            // Audio is re-enabled only if it was previously disabled here, and the marker is
            // cleared so this happens once.
            if (!trickplayConfiguration.keepAudioEnabled) {
                // disable audio
                if (selectedAudioTrack != null) {
                    selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
                    setAudioEnabled(false);
                }
            } else {
                // restore audio
                if (selectedAudioTrackBeforeSpeedChange != null) {
                    selectedAudioTrackBeforeSpeedChange = null;
                    setAudioEnabled(true);
                }
            }

            Log.d("PlayerController", "Playback-Speed set to " + speed);
            ep.setPlaybackParameters(getPlaybackParameters(speed));
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                waitingForContentFinished = false;
                // On API 23 only, the new speed is followed by a one millisecond forward seek from
                // the current content position. waitingForContentFinished is cleared first so that
                // onPlayerStateChangedInternal does not mistake the state changes from this seek
                // for the end of an ad and seek to the content end.
                ep.seekTo(ep.getContentPosition() + 1);
            }
            // The speed is recorded only after the player has accepted the new parameters, and
            // appliedSpeed last of all.
            setPlaybackSpeed(speed);
            appliedSpeed = speed;
        }

        @Override
        public void detach(@NonNull PlayerController playerController, boolean isReleasing) {
            // nothing to detach
        }
}

    protected void onTimelineChangedInternal(Timeline newTimeline, int reason) {
        final ExoPlayer ep = player.get();
        timelineManager.onExoTimelineChanged(newTimeline);
        // Empty timelines are ignored entirely. Only reasons 0 and 2 refresh the period index, the
        // thumbnails and the timeline and period listeners. Duration, seek range and catchup are
        // updated for every non-empty timeline.
        if (ep != null && !newTimeline.isEmpty()) {
            if (reason == 0 || reason == 2) {
                this.currentPeriodIndex = ep.getCurrentPeriodIndex();
                Object manifest = ep.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    DashManifest dashManifest = (DashManifest) manifest;
                    ExtendedTrackSelector.extractDashThumbnails(dashManifest, newTimeline, playerModel);
                }
                if (!playerListeners.getTimelineListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(newTimeline, manifest);
                    Timeline.Period period = new Timeline.Period();
                    // The period is fetched with its ids set, so listeners receive the period's
                    // identifiers.
                    playerListeners.firePeriodChanged(newTimeline.getPeriod(this.currentPeriodIndex, period, true));
                }
                if (!playerListeners.getTimelineChangedListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(getTimeline());
                }
                if (!playerListeners.getPeriodChangedListeners().isEmpty()) {
                    playerListeners.firePeriodChanged(getTimeline().getPeriod(this.currentPeriodIndex));
                }
            }

            Timeline.Window w = new Timeline.Window();
            final long dur = newTimeline.getWindow(ep.getCurrentWindowIndex(), w).getDurationUs();
            // A negative duration, such as TIME_UNSET, is not reported as a duration change.
            if (dur >= 0) {
                playerListeners.fireDurationChanged(dur);
            }
            playerListeners.fireSeekRangeChanged(0, w.getDurationMs());
            this.catchupManager.manifestUpdated();
        }
    }

    protected void onPlayerErrorInternal(ExoPlaybackException error) {
        Throwable cause = error.getCause();
        // An error held by a branovex DRM session manager replaces the cause reported by the
        // player. The first manager that has an error wins.
        for (final DrmLicenseManager<?> drmLicenseManager : this.drmLicenseManagers) {
            if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                DrmSession.DrmSessionException drmError = ((BranovexDrmSessionManager) drmLicenseManager).getError();
                if (drmError != null) {
                    cause = drmError;
                    break;
                }
            }
        }
        if (cause != null) {
            // The cause types are tested in this order, and the first match decides which report
            // is raised. Reordering them changes which type wins when a cause matches more than
            // one.
            ParserException pe = Validate.instanceOf(cause, ParserException.class);
            if (pe != null) {
                onPlayerException(pe, cause);
                return;
            }
            DrmTodayException dte = Validate.instanceOf(cause, DrmTodayException.class);
            if (dte != null) {
                onPlayerException(dte, cause);
                return;
            }
            DrmSession.DrmSessionException dse = Validate.instanceOf(cause, DrmSession.DrmSessionException.class);
            if (dse != null) {
                onPlayerException(dse, cause);
                return;
            }
            KeysExpiredException ke = Validate.instanceOf(cause, KeysExpiredException.class);
            if (ke != null) {
                onPlayerException(ke, cause);
                return;
            }
            ManifestFallbackException mfe = Validate.instanceOf(cause, ManifestFallbackException.class);
            if (mfe != null) {
                onPlayerException(mfe, cause);
                return;
            }
            BehindLiveWindowException be = Validate.instanceOf(cause, BehindLiveWindowException.class);
            if (be != null) {
                onPlayerException(be, cause);
                return;
            }
            HttpDataSource.HttpDataSourceException httpE = Validate.instanceOf(cause, HttpDataSource.HttpDataSourceException.class);
            if (httpE != null) {
                onPlayerException(httpE, cause);
                return;
            }
            MediaCodec.CryptoException ce = Validate.instanceOf(cause, MediaCodec.CryptoException.class);
            if (ce != null) {
                // A crypto exception is the only one reported together with the track type of the
                // failing renderer.
                onPlayerException(ce, cause, getTrackType(error));
                return;
            }
            DashPeriodNotFoundException de = Validate.instanceOf(cause, DashPeriodNotFoundException.class);
            if (de != null) {
                onPlayerException(de, cause);
                return;
            }

            // This is an exact, case-sensitive match on the message text. A null message does not
            // match.
            if ("License Expired".equals(cause.getMessage())) {
                onFatalPlayerException(new BranovexPlayerException(
                        BranovexPlayerException.SEVERITY_ERROR,
                        BranovexPlayerException.TYPE_KEY_EXPIRED,
                        "The current license key expired",
                        cause));
                return;
            }
        }
        // This is reached when there is no cause or no check above matched. The original playback
        // error, not its cause, is attached.
        onFatalPlayerException(new BranovexPlayerException(
                BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_PLAYBACK_ERROR,
                "An error occurred during playback",
                error));
    }

    private void onPlayerException(@NonNull DrmTodayException error, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(
                BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_DRMTODAY_EXCEPTION,
                "An error occurred during license acquisition",
                cause,
                null));
    }

    protected void onPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        AnalyticsSession as = this.analyticsSession.get();
        if (as != null) {
            as.onExoPlayerStateChanged(playWhenReady, playbackState);
        }
        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPlayerStateChanged(playWhenReady, playbackState);
        }
        final ExoPlayer ep = this.player.get();
        if (ep != null) {
            // When an ad reaches STATE_ENDED, the controller starts waiting for the content to
            // finish. seekToEndRequested is reset so that exactly one seek to the end is issued
            // below.
            if (ep.isPlayingAd() && playbackState == ExoPlayer.STATE_ENDED) {
                this.waitingForContentFinished = true;
                this.seekToEndRequested = false;
            }
            // Once the ad is over, this seeks a single time to one millisecond before the content
            // end. For example, a content duration of 60000 ms gives a seek to 59999 ms. The wait
            // ends only on STATE_ENDED or STATE_IDLE.
            if (this.waitingForContentFinished && !ep.isPlayingAd()) {
                if (!this.seekToEndRequested) {
                    ep.seekTo(ep.getContentDuration() - 1);
                    this.seekToEndRequested = true;
                }
                if (playbackState == ExoPlayer.STATE_ENDED || playbackState == ExoPlayer.STATE_IDLE) {
                    this.waitingForContentFinished = false;
                }
            }
        }
        // While waiting for the content to finish, the intermediate states are not passed on, so
        // listeners do not see the seek to the end as buffering or playback.
        if (!this.waitingForContentFinished) {
            maybeChangePlayerState(translateExoPlayerState(playbackState, playWhenReady));
        }
    }

    protected void onPositionDiscontinuityInternal(int reason) {
        maybeChangePeriod(reason);

        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPositionDiscontinuity(reason);
        }
    }

    protected void onPlaybackParametersChangedInternal(PlaybackParameters params) {
        setPlaybackSpeed(params.speed);
    }

    protected void onSeekProcessedInternal() {
        this.playerListeners.fireSeekCompleted();
        AnalyticsSession as = this.analyticsSession.get();
        if (as != null) {
            as.seekProcessed();
        }
    }

    protected void onFullyBufferedInternal() {
        this.playerListeners.fireOnFullyBuffered();
    }

    protected void onIsPlayingChangedInternal(boolean playing) {
        // Only Pausing and Playing are toggled by this callback. Any other state is left to the
        // playback state handling.
        if (this.playerState == State.Pausing && playing) {
            maybeChangePlayerState(State.Playing);
        }
        if (this.playerState == State.Playing && !playing) {
            maybeChangePlayerState(State.Pausing);
        }
    }

    private final class AdInterfaceImpl implements AdInterface {

        @NonNull
        AdApiWrapper adApiWrapper = new AdApiWrapper();

        /**
         * The wrapper stays the same object for callers of getAdApi. Only its delegate is swapped,
         * and a null loader clears it.
         */
        void onLoaderSet(@Nullable AdLoader adLoader) {
            if (adLoader == null) {
                adApiWrapper.setDelegate(null);
            } else {
                adApiWrapper.setDelegate(adLoader.getAdApi());
            }
        }

        @Override
        public void addAdListener(@NonNull AdInterface.Listener adStatusReporter) {
            playerListeners.addListener(adStatusReporter);
        }

        @Override
        public void removeAdListener(@NonNull AdInterface.Listener adStatusReporter) {
            playerListeners.removeListener(adStatusReporter);
        }

        @Override
        public boolean isPlaying() {
            final ExoPlayer player = PlayerController.this.player.get();
            final AdLoader adLoader = PlayerController.this.adLoader.get();

            // This reports an ad as playing only when an ad loader is set and a player exists.
            return adLoader != null && player != null && player.isPlayingAd();
        }

        @Override
        public long getPosition() {
            final ExoPlayer player = PlayerController.this.player.get();
            if (player == null) {
                return 0;
            }
            if (player.isPlayingAd()) {
                // getCurrentPosition is in milliseconds and this method returns microseconds. For
                // example, 1500 ms becomes 1500000 µs. Negative positions are clamped to 0, and 0
                // is also returned when no ad is playing.
                long posUs = player.getCurrentPosition() * 1000L;
                return posUs < 0 ? 0 : posUs;
            }
            return 0;
        }

        @Override
        public void adWillStart(@NonNull Ad ad) {
            PlayerController.this.adHelper.adWillStart(ad);
        }

        @Override
        public void adStarted(@NonNull Ad ad) {
            PlayerController.this.adHelper.adStarted(ad);
        }

        @Override
        public void adCompleted() {
            PlayerController.this.adHelper.adCompleted();
        }

        @Override
        public void adClicked(@Nullable String clickThroughUrl) {
            PlayerController.this.adHelper.adClicked(clickThroughUrl);
        }

        @Override
        public void adError(Ad ad, BranovexPlayerException e) {
            PlayerController.this.adHelper.adError(ad, e);
        }

        @Override
        public void adPaused() {
            PlayerController.this.adHelper.adPaused();
        }

        @Override
        public void adResumed(@NonNull Ad ad) {
            PlayerController.this.adHelper.adResumed(ad);
        }

        @Override
        public void adSkipped() {
            PlayerController.this.adHelper.adSkipped();
        }

        @Override
        public void scheduleAd(@NonNull AdRequest adRequest) {
            Assertions.checkNotNull(adRequest, "Cannot schedule a null adRequest");
            // While an ad is playing, scheduling requests are dropped with a warning rather than
            // queued.
            if (this.isPlaying()) {
                Log.w("PlayerController", "Already playing an ad. Ignoring ad scheduling request.");
            } else {
                final AdLoader adLoader = PlayerController.this.adLoader.get();
                if (adLoader == null) {
                    Log.w("PlayerController", "No AdLoader available. Ignoring ad scheduling request.");
                    return;
                }
                adLoader.scheduleAd(adRequest);
            }
        }

        @Override
        public AdApi getAdApi() {
            return adApiWrapper;
        }
}

    /**
     * Passing false sends a null listener, which removes any listener set before. Only renderers
     * of video track type receive the message.
     */
    private void enableVideoMetadataListener(@NonNull ExoPlayer player, boolean enable) {
        VideoFrameMetadataListener listener = null;
        if (enable) {
            listener = new VideoFrameMetadataListener() {
                @Override
                public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
                                                          long releaseTimeNs,
                                                          Format format,
                                                          @Nullable MediaFormat mediaFormat) {

                    playerListeners.fireOnVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);
                }
            };
        }
        // send the listener (or null to remove it) to every video renderer
        for (final TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
            if (container.renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                player.createMessage(container.renderer)
                        .setType(6)
                        .setPayload(listener)
                        .send();
            }
        }
    }

    /**
     * Trick-play mode that emulates fast forward and rewind by keeping the player paused and
     * issuing a series of seeks, each sized by the elapsed time and the configured speed.
     */
    private final class SeekMode extends TrickplayMode {

        @NonNull
        private final Handler handler = new Handler();
        private StateChangedListener stateChangedListener;
        private VideoRendererListener videoRendererListener;

        private long lastTimeNs;

        private long playerPositionMs;

        private float seekSpeed;

        private long minSeekPeriodNs;

        private boolean resumePlayback;

        private boolean firstPause;

        private boolean pauseReceived;

        private boolean renderedFirstFrame;

        private long seekModeFrameRenderedTimeoutMs;


        @NonNull
        private final Runnable seekRunnable = new Runnable() {
            @Override
            public void run() {
                // Seeks only while the controller reports Pausing; in any other state this step
                // does nothing and reschedules nothing.
                ExoPlayer p = player.get();
                if (p != null && getPlayerState() == State.Pausing) {
                    long now = System.nanoTime();
                    long diff = now - lastTimeNs;

                    // Throttles seeks to at most one per minSeekPeriodNs by re-posting itself for
                    // the remaining time instead of seeking early.
                    if (diff < minSeekPeriodNs) {
                        handler.postDelayed(this, TimeUtils.ns2ms(minSeekPeriodNs - diff));
                        return;
                    }
                    lastTimeNs = now;

                    // The jump is the elapsed wall time scaled by the speed, for example 100 ms
                    // elapsed at speed 8 moves 800 ms, and at speed -4 moves back 400 ms.
                    long positionChange = (long) (TimeUtils.ns2ms(diff) * seekSpeed);
                    playerPositionMs = p.getCurrentPosition();

                    // Skips a zero jump and a backward jump while already at position 0, so
                    // rewinding stops at the start instead of seeking to 0 again and again.
                    if (positionChange != 0 && (playerPositionMs != 0 || positionChange > 0)) {
                        long currentWindowDuration = p.getDuration();
                        // Stops stepping once the position has reached a known window duration;
                        // with an unset duration there is no end check.
                        if (currentWindowDuration != C.TIME_UNSET && p.getCurrentPosition() >= currentWindowDuration) {
                            return;
                        }
                        playerPositionMs += positionChange;
                        // A backward jump past the start is clamped to 0.
                        if (playerPositionMs < 0) {
                            playerPositionMs = 0;
                        }
                        p.seekTo(playerPositionMs);
                    }
                }
            }
        };

        @NonNull
        private final Runnable forceRenderedFirstFrameRunnable = new Runnable() {
            @Override
            public void run() {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
        };

        SeekMode(@Nullable ControllerAPIDelegate previousAPI) {
            super(previousAPI);
        }

        @Override
        public void pause() {
            resumePlayback = false;
            maybeRemoveListener();
        }

        @Override
        public void play() {
            // A registered listener means a seek cycle is already running, so seeking is only
            // kicked off when play starts it fresh.
            boolean running = stateChangedListener != null;
            resumePlayback = true;
            maybeAddListener();
            if (!running) {
                startSeeking();
            }
        }

        @Override
        public void setPosition(long positionUs) {
            ExoPlayer p = player.get();
            if (p != null) {
                // C.TIME_UNSET is passed through unconverted rather than run through the
                // microsecond conversion.
                if (positionUs == C.TIME_UNSET) {
                    playerPositionMs = C.TIME_UNSET;
                } else {
                    playerPositionMs = C.usToMs(positionUs);
                }
                p.seekTo(playerPositionMs);
                // Resets the step clock so the next step measures elapsed time from this explicit
                // seek, not from the previous step.
                lastTimeNs = System.nanoTime();
            }
        }

        @Override
        public void saveState(Bundle targetBundle) {
            super.saveState(targetBundle);
            // Saved state records whether trick play was meant to run, so playback restored from
            // the bundle resumes or stays paused accordingly.
            targetBundle.putBoolean("INTENT_START_PLAYING", resumePlayback);
        }

        @Override
        public void attach(@NonNull PlayerController playerController) {
            super.attach(playerController);
            // Remembers whether playback was running before trick play took over, so detach can
            // resume it; the real player is then paused because seeking steps only happen while
            // paused.
            resumePlayback = getPlayerState() == State.Playing || isPlayWhenReady();
            firstPause = true;
            maybeAddListener();
            defaultAPI.pause();
        }

        private void maybeAddListener() {
            ExoPlayer p = player.get();
            if (resumePlayback && stateChangedListener == null && p != null) {
                stateChangedListener = new StateChangedListener();
                videoRendererListener = new VideoRendererListener();
                addVideoRendererListener(videoRendererListener);
                addPlayerListener(stateChangedListener);

                // force frequent video renderer refreshes while seeking
                p.setRenderingInterval(10);

            }
        }

        /**
         * When releasing, the listeners are removed but playback is not resumed, since the player
         * is going away.
         */
        @Override
        public void detach(@NonNull PlayerController playerController, boolean releasing) {
            maybeRemoveListener();
            if (releasing) {
                return;
            }
            if (resumePlayback) {
                defaultAPI.play();
                resumePlayback = false;
            }
            firstPause = true;


        }

        private void maybeRemoveListener() {
            // Pending seek and timeout callbacks are removed first so no step fires after the mode
            // stops; the rendering interval then goes back from 10 to 1000.
            handler.removeCallbacks(seekRunnable);
            handler.removeCallbacks(forceRenderedFirstFrameRunnable);
            if (stateChangedListener != null) {
                removePlayerListener(stateChangedListener);
                stateChangedListener = null;
            }
            if (videoRendererListener != null) {
                removeVideoRendererListener(videoRendererListener);
                videoRendererListener = null;
            }
            ExoPlayer p = player.get();
            if (p != null) {
                p.setRenderingInterval(1000);
            }
        }


        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // The current audio track is remembered before audio is disabled, and audio is
            // re-enabled only if it was disabled here, so a track the user turned off stays off.
            maybeAddListener();
            super.applyTrickPlayConfig(trickplayConfiguration);
            if (!trickplayConfiguration.keepAudioEnabled) {
                if (selectedAudioTrack != null) {
                    selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
                    setAudioEnabled(false);
                }
            } else {
                if (selectedAudioTrackBeforeSpeedChange != null) {
                    selectedAudioTrackBeforeSpeedChange = null;
                    setAudioEnabled(true);
                }
            }
            seekSpeed = trickplayConfiguration.speed;
            // Converts the maximum seek rate into a minimum gap between seeks, for example
            // maxSeekFps 10 gives 100,000,000 ns, which is 100 ms.
            minSeekPeriodNs = (long) (1E9 / trickplayConfiguration.maxSeekFps);

            seekModeFrameRenderedTimeoutMs = trickplayConfiguration.seekModeFrameRenderedTimeoutMs;

            PlayerController.this.setPlaybackSpeed(seekSpeed);
        }


        /**
         * The next seek waits until the player has paused after the last seek and a frame from it
         * has been rendered. If no frame arrives, the timeout runnable marks the frame as rendered
         * after seekModeFrameRenderedTimeoutMs, so stepping cannot stall.
         */
        void maybeScheduleNextSeek() {
            if (pauseReceived) {
                if (renderedFirstFrame) {
                    renderedFirstFrame = false;
                    pauseReceived = false;
                    // The pending timeout is dropped because a real frame has arrived.
                    handler.removeCallbacks(forceRenderedFirstFrameRunnable);
                    handler.post(seekRunnable);
                } else {
                    handler.postDelayed(forceRenderedFirstFrameRunnable, seekModeFrameRenderedTimeoutMs);
                }
            }
        }

        private final class VideoRendererListener extends AbstractVideoRendererListener {
            @Override
            public void onRenderedFirstFrame(Surface surface) {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
}

        private final class StateChangedListener extends AbstractPlayerListener {
            @Override
            public void onStateChanged(@NonNull State state) {
                if (state == State.Pausing) {
                    startSeeking();
                }
            }
}

        private void startSeeking() {
            ExoPlayer p = player.get();
            if (p != null) {
                // Acts only when the player is ready and not set to play, which is the paused
                // state that seeking relies on.
                if (p.getPlaybackState() == Player.STATE_READY && !p.getPlayWhenReady()) {
                    // On the first pause the start position and clock are recorded and the player
                    // is nudged 100 ms forward. The pause that follows this seek then drives the
                    // regular step cycle.
                    if (firstPause) {
                        firstPause = false;
                        playerPositionMs = p.getCurrentPosition();
                        lastTimeNs = System.nanoTime();
                        p.seekTo(playerPositionMs + 100);
                    } else {
                        pauseReceived = true;
                        maybeScheduleNextSeek();
                    }
                }
            }
        }
}




    /**
     * Pushes the current DRM configuration to the branovex session managers. Licenses for selected
     * audio or video formats that carry DRM init data are fetched when prefetch is forced. The
     * seek to improve latency runs here, unless a selected video track needs a license first.
     */
    protected void onPeriodPreparedInternal(@NonNull MediaPeriod mediaPeriod, @NonNull TrackSelectionArray selections) {
        PlayerConfig playerConfig = getPlayerConfigInternal(mediaPeriod);
        final DrmConfiguration drmConfiguration = playerConfig != null ? playerConfig.drmConfiguration : null;
        if (drmConfiguration != null) {
            // Setup DRM config
            for (DrmLicenseManager<FrameworkMediaCrypto> drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                    ((BranovexDrmSessionManager) drmLicenseManager).updateConfig(drmConfiguration);
                }
            }
        }
        if (PlayerSDK.FORCE_DRM_LICENSE_PREFETCH) {
            // If we should prefetch the license after we prepared we do it here
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection != null) {
                    Format selectedFormat = selection.getSelectedFormat();
                    if (selectedFormat != null && selectedFormat.drmInitData != null) {
                        TrackRendererPlugin.Type type = null;
                        if (MimeTypes.isAudio(selectedFormat.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Audio;
                        } else if (MimeTypes.isVideo(selectedFormat.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Video;
                        }
                        if (type != null) {
                            // Is there a drm manager for this type?
                            DrmLicenseManager<FrameworkMediaCrypto> drmLicenseManager = getDrmSessionManager(type);
                            if (drmLicenseManager != null && drmLicenseManager.canAcquireSession(selectedFormat.drmInitData)) {
                                // Yes.. lets prefetch here
                                drmLicenseManager.fetchLicence(Looper.myLooper(), selectedFormat, drmConfiguration, true);
                            }
                        }
                    }
                }
            }
        }


        if (getLiveConfiguration().preferLatencyOverBufferSafety && latencySeekPending) {
            boolean waitForLicenseFetch = false;
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection != null) {
                    Format selectedFormat = selection.getSelectedFormat();
                    boolean video = MimeTypes.isVideo(selectedFormat.sampleMimeType);
                    if (selectedFormat != null && selectedFormat.drmInitData != null && video) {
                        waitForLicenseFetch = true;
                        break;
                    }
                }
            }
            // With encrypted video selected, the latency seek stays pending and is not cleared
            // here.
            if (!waitForLicenseFetch) {
                latencySeekPending = false;
                seekToImproveLatency();
            }
        }
    }

    @Nullable
    protected PlayerConfig getPlayerConfigInternal(@NonNull MediaPeriod mediaPeriod) {
        return originalPlayerConfig.get();
    }

    /**
     * Falls back to C.TRACK_TYPE_UNKNOWN when the error has no renderer format or no sample MIME
     * type.
     */
    private int getTrackType(@NonNull ExoPlaybackException error) {
        if (error.rendererFormat == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        if (error.rendererFormat.sampleMimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        return MimeTypes.getTrackType(error.rendererFormat.sampleMimeType);
    }



    /**
     * Forwards player events to the controller's internal handlers; the empty callbacks are
     * ignored on purpose.
     */
    private final class ExoPlayerEventListener extends Player.DefaultEventListener {

        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        public void onLoadingChanged(boolean isLoading) {

        }

        public void onRepeatModeChanged(int repeatMode) {

        }

        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            onPlaybackParametersChangedInternal(playbackParameters);
        }

        public void onPeriodPrepared(MediaPeriod mediaPeriod, TrackSelectionArray trackSelections) {
            onPeriodPreparedInternal(mediaPeriod, trackSelections);
        }

        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            PlayerController.this.onPlayerStateChangedInternal(playWhenReady, playbackState);
        }

        public void onTimelineChanged(final Timeline newTimeline, int reason) {
            onTimelineChangedInternal(newTimeline, reason);
        }

        public void onPlayerError(ExoPlaybackException error) {
            onPlayerErrorInternal(error);
        }


        public void onPositionDiscontinuity(int reason) {
            onPositionDiscontinuityInternal(reason);
        }

        public void onSeekProcessed() {
            onSeekProcessedInternal();
        }

        public void onFullyBuffered() {
            onFullyBufferedInternal();
        }

        public void onIsPlayingChanged(boolean isPlaying) {
            onIsPlayingChangedInternal(isPlaying);
        }
}

    private void onPlayerException(@NonNull ParserException error, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_MANIFEST_PARSING_FAILED, "An error occurred while parsing the Manifest", cause, null));
    }

    /**
     * Checks the cause in a fixed order: expired keys, provisioning failure, then a media DRM
     * error. Anything not handled by those ends as a generic license acquisition error.
     */
    private void onPlayerException(@NonNull DrmSession.DrmSessionException error, @NonNull Throwable cause) {
        KeysExpiredException keysExpiredException = Validate.instanceOf(error.getCause(), KeysExpiredException.class);
        if (keysExpiredException != null) {
            onPlayerException(keysExpiredException, keysExpiredException);
            return;
        }
        ProvisioningManager.ProvisionException provisionException = Validate.instanceOf(error.getCause(), ProvisioningManager.ProvisionException.class);
        if (provisionException != null) {
            onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_PROVISION_ERROR, "Error during provisioning: " + provisionException.getMessage(), provisionException, null));
            return;
        }
        BranovexMediaDrm.BranovexMediaDrmException mediaDrm = Validate.instanceOf(error.getCause(), BranovexMediaDrm.BranovexMediaDrmException.class);
        if (mediaDrm != null) {
            // A media DRM error that is handled stops here; otherwise it falls through to the
            // generic fatal error.
            if (onPlayerException(mediaDrm)) {
                return;
            }
        }
        onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_DRM_EXCEPTION, "An error occurred during license acquisition", cause, null));
    }

    private void onPlayerException(@NonNull KeysExpiredException error, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_KEY_EXPIRED, "The current license key expired", cause, null));
    }

    private void onPlayerException(@NonNull BehindLiveWindowException error, @NonNull Throwable cause) {
        onFatalPlayerException(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_BEHIND_LIVE_WINDOW, "Playback position behind live window", error.getCause(), null));
    }

    private void onPlayerException(@NonNull HttpDataSource.HttpDataSourceException error, @NonNull Throwable cause) {
        //check if we're playing an ad
        if (player.get().isPlayingAd()) {
            player.get().seekToDefaultPosition();

            BranovexPlayerException exception = BranovexPlayerException.createError(2, "An error happened during ads", error);
            playerListeners.fireError(exception);
            adInterfaceImpl.adError(adHelper.ad, exception);
        } else {
            // Unknown host and socket timeout causes get their own error codes; any other cause is
            // wrapped as a download error.
            if (error.getCause() instanceof UnknownHostException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(error, 37));
                return;
            }

            if (error.getCause() instanceof SocketTimeoutException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(error, 38));
            } else {
                onFatalPlayerException(BranovexPlayerException.createFatal(DownloadException.create(cause)));
            }
        }
    }

    private void onPlayerException(@NonNull DashPeriodNotFoundException error, @NonNull Throwable cause) {
        onFatalPlayerException(BranovexPlayerException.createFatal(error));
    }

    /**
     * Synchronized because it reads and updates the HDCP and HDMI recovery fields together.
     */
    private synchronized void onPlayerException(@NonNull MediaCodec.CryptoException error, @NonNull Throwable cause, int trackType) {
        if (ENABLED_HDCP_HANDLING) {
            Log.d("PlayerController", "Crypto exception error code = " + error.getErrorCode());
            String hdcpLevel = getHdcpLevel();
            Log.d("PlayerController", "HDCP level was " + lastHdcpLevel + " now " + hdcpLevel + ", HDMI state = " + hdmiState + ", recovering = " + recoveringHdmi);
            // A changed HDCP level, or a crypto error while already recovering, is treated as an
            // output restriction. The state is saved, an HDCP error is fired as non-fatal, and the
            // player is released to wait for HDMI to reconnect.
            if (!Util.areEqual(hdcpLevel, lastHdcpLevel) || recoveringHdmi) {
                // If the HDCP level changed or we are recovering HDMI when we received the exception
                // save the state and release the player
                openBundleOnHdmiConnected = new Bundle();
                if (saveState(openBundleOnHdmiConnected)) {
                    waitingForHdmiToConnect = true;
                    recoveringHdmi = true;
                    playerListeners.fireError(createOutputNotAllowedException(error));
                    PlayerConfig playerConfig = originalPlayerConfig.get();
                    releaseInternal(playerConfig != null && playerConfig.preservePlayerResources, playerConfig != null && playerConfig.preservePlayerViewSurface);
                    return;
                }
                // If the state could not be saved, the new HDCP level is recorded and the error
                // falls through to the fatal decrypt error below.
                openBundleOnHdmiConnected = null;
                updateHdcpLevel(hdcpLevel);
            }
        }
        int category = 2;
        int errorCode;
        String m;
        // Audio decrypt errors use code 4; every other track type, including unknown, is reported
        // as video with code 6.
        if (trackType == C.TRACK_TYPE_AUDIO) {
            errorCode = 4;
            m = "Error decrypting audio data";
        } else {
            errorCode = 6;
            m = "Error decrypting video data";
        }
        onFatalPlayerException(new BranovexPlayerException(category, errorCode, m, error, error.getMessage() + " " + error.getErrorCode()));
    }

    @NonNull
    private BranovexPlayerException createOutputNotAllowedException(@Nullable Throwable cause) {
        return new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, BranovexPlayerException.TYPE_HDCP_CONNECTION_WARNING, "HDCP Connection Error", cause);
    }

    @Nullable
    private String getHdcpLevel() {
        if (drmLicenseManagers.size() > 0) {
            // Do we have any DRM plugin registered?
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                    return ((BranovexDrmSessionManager) drmLicenseManager).getHdcpLevel();
                }
            }
        }
        return null;
    }

    /**
     * The offset is applied to the position read when the runnable runs on the main handler, not
     * when it is posted.
     */
    private void callAsyncSetPosition(final long offset) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Seek relative to the current position on the main handler
                setPosition(getPosition() + offset, false, 0);
            }
        });
    }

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
                    BranovexPlayerException.SEVERITY_ERROR,
                    BranovexPlayerException.TYPE_MANIFEST_LOADING_FAILED,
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
                        BranovexPlayerException.SEVERITY_ERROR,
                        BranovexPlayerException.TYPE_UNKNOWN,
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
                        BranovexPlayerException.SEVERITY_ERROR,
                        BranovexPlayerException.TYPE_SDK_INIT_ERROR,
                        "Error while initializing the SDK", throwable, null));
            } else {
                PlayerConfig playerConfig = originalPlayerConfig.get();
                if (playerConfig == null) {
                    openReleaseLock.release();
                    onFatalPlayerException(new BranovexPlayerException(
                                BranovexPlayerException.SEVERITY_ERROR,
                                BranovexPlayerException.TYPE_SDK_INIT_ERROR,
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
                                BranovexPlayerException.SEVERITY_ERROR,
                                BranovexPlayerException.TYPE_SDK_INIT_ERROR,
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
                                BranovexPlayerException.SEVERITY_ERROR,
                                BranovexPlayerException.TYPE_UNKNOWN,
                                "Exception during opening player: " + e.getMessage(),
                                e,
                                null));
                        return;
                    }

                    if (released) {
                        Log.d(TAG, "Stop opening released player");
                        DisplayHelper.removeCallback(context.getApplicationContext(), mediaRouterCallback);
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
        if (getVideoQualityMode() == SdkConsts.VIDEO_QUALITY_MANUAL) {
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

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {
}
    //endregion
}
