package com.branovex.android;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.branovex.LicenseLoader;
import com.branovex.ManifestLicenseLoader;
import com.branovex.SimpleLicenseLoader;
import com.branovex.analytics.Crashlog;
import com.branovex.android.downloader.Downloadable;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManagerComponent;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.network.ConnectivityCheck;
import com.branovex.android.network.DefaultHttpDataSourceBuilder;
import com.branovex.android.network.GoogleDNSConnectivityCheck;
import com.branovex.android.network.HttpDataSourceBuilder;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.DefaultPlayerPlugin;
import com.branovex.android.player.DefaultTrackTypeProvider;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.TrackTypeProvider;
import com.branovex.android.player.VideoFilterConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.settings.AdSettings;
import com.branovex.android.settings.AnalyticsSettings;
import com.branovex.android.settings.ExperimentalFlags;
import com.branovex.android.subtitles.SubtitlesPreviewBuilder;
import com.branovex.logutils.Log;
import com.branovex.sdk.hooktools.HookTools;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import com.google.android.exoplayer2.upstream.SequentialSourceSelector;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This is main entry class for the branoVex Player SDK.
 *
 * @see #init(android.content.Context)
 * @see #init(android.content.Context, LicenseLoader)
 * @see #init(android.content.Context, String)
 */
public final class PlayerSDK {
    private static final String TAG = "PlayerSDK";
    /**
     * Upper bound for waitForInitialization, 10 * 1000 = 10000 ms.
     */
    private static final int DEFAULT_INITIALIZATION_TIMEOUT_MS = 10 * 1000;
    private final static List<TrackRendererPlugin> trackRendererPlugins = new ArrayList<>();
    private final static List<PlayerPlugin> playerPlugins = new ArrayList<>();
    private final static List<Downloadable> downloadablePlugins = new ArrayList<>();
    private final static List<PlayerViewPlugin> playerViewPlugins = new ArrayList<>();
    private final static List<PlayerControllerPlugin> playerControllerPlugins = new ArrayList<>();
    /**
     * Keyed by the plugin's concrete class, so at most one plugin per class.
     */
    private final static Map<Class, Plugin> pluginRegistry = new HashMap<>();
    private final static Map<Class, DrmLicenseManagerComponent> drmComponentRegistry = new HashMap<>();
    /**
     * A single fair permit acts as a gate. init() takes it on the calling thread, and it is given
     * back exactly once: by postLicenseLoading on success, or by the failure paths. Waiters block
     * until then.
     */
    private static final Semaphore initializerLock = new Semaphore(1, true);
    private static Context ctx;
    private static boolean initialized;
    /**
     * True from init() until a failure or deinit(). It marks initialization as started, not
     * finished.
     */
    private static boolean initializerCreated;
    private static Throwable initializerError;
    /**
     * Bound to the main looper. Post-init work and status callbacks run there.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    private static List<Drm> registeredPlugins = new ArrayList<>();
    /**
     * The Default CookieManager which is set to {@link CookiePolicy#ACCEPT_ORIGINAL_SERVER}.
     * <p/>
     * It is installed as the default {@link CookieHandler} after initialization if no other
     * cookie handler has been set.
     */
    private static final CookieManager defaultCookieManager;

    /**
     * The default license loader implementation.
     *
     * @see ManifestLicenseLoader
     */
    public static LicenseLoader licenseLoader;

    /**
     * Store the keys in a secure storage (i.e. keychain). If you set a custom keystore, make sure it
     * implements {@link KeyStore#storeKey(String, String)} and {@link KeyStore#fetchKey(String)}
     * securely.
     *
     * @see SharedPreferencesKeyStore
     */
    public static KeyStore DEFAULT_KEY_STORE;

    /**
     * Optional key store for SSL connections.
     */
    public static java.security.KeyStore SSL_KEY_STORE;

    /**
     * Provides the track types. Set to {@link DefaultTrackTypeProvider} during initialization
     * if not set.
     */
    public static TrackTypeProvider TRACK_TYPE_PROVIDER;
    public static boolean SECURE_SURFACE_VIEW_DISABLED;

    /**
     * Forces the usage of unsecured decoders.
     */
    public static boolean FORCE_UNSECURED_DECODER;

    /**
     * This flag disables usage of L1 widevine when L3 widevine is supported.
     */
    public static boolean FORCE_WIDEVINE_L3;

    /**
     * The workaround for the decoder initialization failure due to wrong MaxRefFrames setting in the H264 SPS header.
     * <p>
     * This flag can enable workaround for the decoder initialization failure due to wrong MaxRefFrames setting found
     * in the H264 SPS header. The workaround is disabled by default.
     */
    public static boolean ENABLE_MAX_REF_FRAME_WORKAROUND = false;

    /**
     * The settings for secondary displays, i.e. HDMI external displays.
     */
    public static int SECONDARY_DISPLAY = 6;

    /**
     * The settings for playback of HD and above contents.
     */
    public static int PLAYBACK_HD_CONTENT = 6;

    /**
     * The setting to allow or disable unsupported video codecs.
     */
    public static int VIDEO_CODEC_FILTER = 1;
    /**
     * The setting to allow or disable unsupported audio codecs.
     */
    public static int AUDIO_CODEC_FILTER = 1;

    /**
     * This flag enables catching decoder exceptions and fall back to a different track which has
     * an decoder assigned. To avoid playback errors where no decoder is available at all this flag
     * is enabled by default.
     */
    public static boolean ENABLE_VIDEO_DECODER_FALLBACK = true;

    /**
     * This flag enables catching decoder exceptions and fall back to a different track which has
     * an decoder assigned. To avoid playback errors where no decoder is available at all this flag
     * is enabled by default.
     */
    public static boolean ENABLE_AUDIO_DECODER_FALLBACK = true;

    /**
     * This flag enables sorting of the unsecured decoders last. It enables usage of such decoders
     * when only an unsecured decoder has been found.
     */
    public static boolean ENABLE_UNSECURE_DECODER_FALLBACK = true;

    /**
     * The seek mode used by the player.
     */
    public static int SEEK_MODE = 0;

    /**
     * The way a video codec should handle input buffers.
     */
    public static int VIDEO_CODEC_BUFFER_MODE = 2;

    /**
     * The way an audio codec should handle input buffers.
     */
    public static int AUDIO_CODEC_BUFFER_MODE = 2;

    /**
     * Synchronize video codec interactions with queueing of input buffers.
     */
    public static boolean ENABLE_VIDEO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING = false;

    /**
     * Synchronize audio codec interactions with queueing of input buffers.
     */
    public static boolean ENABLE_AUDIO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING = false;

    /**
     * Pause playback when HDMI gets disconnected.
     */
    public static boolean PAUSE_ON_HDMI_DISCONNECTED = true;

    /**
     * Enable ad speed-up.
     */
    public static boolean ENABLE_AD_SPEED_UP = false;

    /**
     * Restore speed to the original value after the ad is completed.
     *
     * @see #ENABLE_AD_SPEED_UP
     */
    public static boolean RESTORE_SPEED = true;

    /**
     * Filter that limits usage of video sizes above the given minPixelCount and minWidth.
     * <p/>
     * Video tracks will be excluded from the playback based on the following logic:
     * if {@code pointX >= toFilter.x || pointY >= toFilter.y} then the video track will be excluded from the playable
     * <p/>
     * The default filter is {@link SdkConsts#VIDEO_SIZE_FILTER_AUTO}.
     * <p/>
     * Known use cases:
     * <ul>
     * <li>
     * <pre>
     * PlayerSDK.VIDEO_SIZE_FILTER = new {@link Point}(1920, 1080)
     * </pre>
     * Let's assume in this case that a stream with 4k, 1080p and 720p video quality is started. With
     * the above settings quality 4k will be ignored.
     * </li>
     * <li>
     * <pre>
     * PlayerSDK.VIDEO_SIZE_FILTER = new {@link Point}(displayWidth, displayHeight)
     * </pre>
     * Limits the video tracks to the display size.
     * </li>
     * </ul>
     */
    public static Point VIDEO_SIZE_FILTER = SdkConsts.VIDEO_SIZE_FILTER_AUTO;

    /**
     * Configuration for filtering video tracks.
     */
    @NonNull
    public static VideoFilterConfiguration VIDEO_FILTER = SdkConsts.VIDEO_FILTER_AUTO;

    /**
     * Merge equally sized tracks when at least one of them could play securely.
     */
    public static boolean MERGE_VIDEO_TRACKS = true;

    /**
     * If this option is enabled, and there is no preferred language, we will choose using following rules:
     * - If only one text track exist - play it
     * - If a track  with no language tag exist - play it
     * - In other case - don't pick any text track for him
     * <p>
     * If option is disabled we will not select any text track if preferred language is undefined
     * and default behaviour is unknown
     */
    public static boolean ENABLE_TEXT_WITH_NO_PREFERRED_LANGUAGE = true;

    /**
     * Gets an callback if a dash event stream contains an event.
     *
     * @see com.google.android.exoplayer2.source.dash.DashManifest#eventStreams
     */
    public static boolean ENABLE_DASH_EVENT_CALLBACK = false;

    /**
     * Enable this flag if the video frames for this certain device were broken because every
     * video frame is reported as a sync frame.
     */
    public static boolean ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME = false;

    /**
     * Enabling this workaround will invalidate the track selection when the device detects new
     * renderer capabilities.
     * <p/>
     * To do this, we make sure that we listen to renderer capabilities changes and if they occur,
     * we invalidate the selection.
     * <p/>
     * Note that this flag only applies if your player was already initialized.
     */
    public static boolean ENABLE_INVALIDATE_SELECTION_ON_RENDERER_CAPS_CHANGED = true;

    /**
     * True if period should be clipped otherwise false.
     */
    public static boolean CLIP_PERIODS = true;

    /**
     * Enforce the on-demand flow to extract the init data from the stream and
     * ignore the DRM information in mpd.
     */
    public static boolean FORCE_IN_STREAM_DRM_INIT_DATA = false;

    public static NetworkConfiguration DEFAULT_DOWNLOADER_NETWORK_CONFIGURATION = new NetworkConfiguration();
    /**
     * The default offline internal source selector.
     * <p>
     * To change or moderate the segment loading strategy for offline/on-demand playback you can override
     * this or set a list filter.
     * <p>
     * Note that this does not overwrite the offline settings if you directly inject an internal source.
     * <p>
     * For example the following shows the usage of the {@link SequentialSourceSelector} as the default.
     * <p>
     * <pre>
     * PlayerSDK.DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY = new {@link SequentialSourceSelector}.Factory(true);
     * </pre>
     *
     * @see InternalSourceSelector
     * @see SequentialSourceSelector
     * @see SequentialSourceSelector.Factory
     */
    public static InternalSourceSelector.Factory DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY = new SequentialSourceSelector.Factory(true);
    /**
     * Analytics settings
     */
    public final static AnalyticsSettings ANALYTICS_SETTINGS = new AnalyticsSettings();
    /**
     * Experimental PlayerSDK flags
     */
    public final static ExperimentalFlags EXPERIMENTAL = new ExperimentalFlags();
    /**
     * Ad settings
     */
    public final static AdSettings AD_SETTINGS = new AdSettings();

    /**
     * Preference of the codec implementation. This is taken into account when creating the track
     * selection.
     * <p>
     * Any range can be set, default settings use a range of 0 to 100 to allow easy adjustment.
     */
    public static float PREFERENCE_CODEC_IMPL = 100.0f;

    /**
     * Preference of the track type. This is taken into account when creating the track
     * selection.
     */
    public static float PREFERENCE_TRACK_TYPE = 40.0f;

    /**
     * Preference of the codec mime type. This is taken into account when creating the track
     * selection.
     */
    public static float PREFERENCE_CODEC_MIME = 20.0f;

    /**
     * Preference of the pixel count. This is taken into account when creating the track
     * selection.
     */
    public static float PREFERENCE_PIXEL_COUNT = 10.0f;

    /**
     * The weight of the hw implementation of any other mime type. The weight influences the
     * track preference calculation and can be used to adjust weight of different aspects.
     * <p>
     * Any range can be set, default settings use a range of 0 to 1 to allow easy adjustment.
     */
    public static float CODEC_WEIGHT_IMPL_HW = 1.f;

    /**
     * The weight of the sw implementation of any other mime type. The weight influences the
     * track preference calculation and can be used to adjust weight of different aspects.
     * <p>
     * Any range can be set, default settings use a range of 0 to 1 to allow easy adjustment.
     */
    public static float CODEC_WEIGHT_IMPL_SW = 0.5f;

    /**
     * The weight of the hw implementation of any h265 mime type. The weight influences the
     * track preference calculation and can be used to adjust weight of different aspects.
     * <p>
     * Any range can be set, default settings use a range of 0 to 1 to allow easy adjustment.
     */
    public static float CODEC_WEIGHT_MIME_H265_HW = 1.f;

    /**
     * The weight of the sw implementation of any h265 mime type. The weight influences the
     * track preference calculation and can be used to adjust weight of different aspects.
     * <p>
     * Any range can be set, default settings use a range of 0 to 1 to allow easy adjustment.
     */
    public static float CODEC_WEIGHT_MIME_H265_SW = 0.3f;

    /**
     * The weight of the hw implementation of any h264 mime type. The weight influences the
     * track preference calculation and can be used to adjust weight of different aspects.
     * <p>
     * Any range can be set, default settings use a range of 0 to 1 to allow easy adjustment.
     */
    public static float CODEC_WEIGHT_MIME_H264_HW = 0.5f;

    /**
     * The weight of the sw implementation of any h264 mime type. The weight influences the
     * track preference calculation and can be used to adjust weight of different aspects.
     * <p>
     * Any range can be set, default settings use a range of 0 to 1 to allow easy adjustment.
     */
    public static float CODEC_WEIGHT_MIME_H264_SW = 0.4f;

    /**
     * The weight of the any other mime type. The weight influences the
     * track preference calculation and can be used to adjust weight of different aspects.
     * <p>
     * Any range can be set, default settings use a range of 0 to 1 to allow easy adjustment.
     */
    public static float CODEC_WEIGHT_MIME_OTHER = 0.2f;

    /**
     * Setup crash reporting.
     */
    public static int CRASHLOG_AUTO_REPORT = 2;

    /**
     * Enable the fast bitrate switching. It is always recommended to have this enabled but on some
     * devices enabling this has negative impact on the video quality
     */
    public static int FAST_BITRATE_SWITCHING = 0;
    /**
     * Here we blacklist devices / manufacturers that don't support fast bitrate switching on any os version.
     */
    private static final Device[] FAST_BITRATE_SWITCHING_BLACKLIST = {
            new Device("samsung", "Nexus 10"),
    };
    /**
     * Mode how to avoid surfaceless playback
     */
    public static int DUMMY_SURFACE_MODE = 0;
    /**
     * Here we blacklist devices / manufacturers that don't support dummy surfaces (on any os version)
     */
    private static final Device[] DUMMY_SURFACE_BLACKLIST = {
            new Device("Sony", "BRAVIA", true)
    };
    /**
     * Enable trick mode track switch
     */
    public static boolean ENABLE_TRICK_MODE_TRACK_SWITCH = false;
    /**
     * Determines if the SDK should perform periodic connectivity checks.
     */
    public static boolean ENABLE_CONNECTIVITY_CHECKS = false;
    /**
     * Determines the period by which periodic connectivity checks are performed (In ms).
     */
    public static int CONNECTIVITY_CHECK_PERIOD_MS = 10 * 1000;
    /**
     * The interval in (ms) for the playback position notifications. Defaults to 1 second intervals.
     */
    public static long PLAYBACK_POSITION_PERIOD_MS = 1000;
    /**
     * Prevent that manifests for DASH are downloaded twice.
     * <p>
     * By default this is disabled. Manifests for Dash may be downloaded in main thread for parsing before
     * Player initialization. Then the parsed manifest is passed to the Player to avoid that the manifest is
     * fetched twice.
     */
    public static boolean PRESCAN_DASH_MANIFESTS = false;
    /**
     * Set how to init and cancel http connections.
     */
    @NonNull
    public static HttpDataSourceBuilder HTTP_DATASOURCE_BUILDER = new DefaultHttpDataSourceBuilder();

    /**
     * Build instances of {@link MediaCodecAdapter} for raw video playback, or `null` to use default
     * implementations from ExoPlayer runtime.
     */
    @Nullable
    public static MediaCodecAdapter.Factory VIDEO_CODEC_ADAPTER_FACTORY = null;

    /**
     * Class that builds subtitle preview thumbnails.
     */
    @Nullable
    public static SubtitlesPreviewBuilder SUBTITLE_PREVIEW_BUILDER;
    /**
     * Defaulted in init() to GoogleDNSConnectivityCheck when null.
     */
    @Nullable
    public static ConnectivityCheck CONNECTIVITY_CHECKER;
    /**
     * Enforce that only a single DRM session is open at all time.
     */
    public static boolean FORCE_SINGLE_DRM_SESSION = false;
    /**
     * Enforce that DRM licenses get prefetched.
     */
    public static boolean FORCE_DRM_LICENSE_PREFETCH = true;
    /**
     * This custom exoplayer drm setting is used if no drm configuration is defined in the mpd. In
     * this case is handy to provide any widevine encrypted data sources with a default License Server.
     */
    @Nullable
    public static DrmConfiguration DEFAULT_DRM_CONFIGURATION = null;
    /**
     * Enables the usage of a DRM placeholder session. Enabled by default on API level 23 and above.
     */
    public static boolean ENABLE_DRM_PLACEHOLDER_SESSION = Util.SDK_INT >= 23;

    /**
     * Specify if the URL from a DRM configuration provided by the mpd overrides the one provided in the PlayerSDK.
     */
    public static boolean DEFAULT_DRM_PREFER_MANIFEST_URL = false;
    /**
     * Fallback to clear content if drm content fails
     * <p/>
     */
    public static boolean ENABLE_DRM_FALLBACK = true;
    /**
     * Allow usage of DRM keystatus
     */
    public static boolean ENABLE_CDM_KEY_STATUS = Util.SDK_INT >= 23;

    public static boolean FORCE_VIDEO_CODEC_MAX_INPUT_SIZE_UNKNOWN = false;

    /**
     * Set this to true to make a player fallback when it has maximally retried a mime type.
     */
    public static boolean ENABLE_FATAL_RETRY_MIME_APPLICATION = false;

    /**
     * Set this to true to trigger a manifest fallback for a mime type.
     */
    public static boolean ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = false;

    /**
     * This callback allows you to get notified if the system was tampered, i.e. the content may be rooted, on the local device,
     * and thus allows you to implement your own error handling logic.
     */
    public static SystemStatusCallback SYSTEM_STATUS_CALLBACK = null;
    /**
     * Forces a hdcp exception.
     */
    public static boolean FORCE_HDCP_EXCEPTION = false;
    /**
     * This will force a reopen of datasource, i.e. reload the whole stream
     * if the HDCP state has changed of the current stream
     */
    public static boolean FORCE_REOPEN_ON_HDCP_STATE_CHANGE = false;
    /**
     * The timeout for the forced hdcp restart, before we reinitialize the stream
     * with the same error as hdcp exception.
     */
    public static long HDCP_EXCEPTION_TIMEOUT_MS = 5 * 1000;
    /**
     * The delay until hdcp exceptions are received, after the secondary display
     * is attached. Devices have different delays when external secondary displays
     * become available. On API level 23 and above this delay is 0 ms, below it is 3 seconds.
     */
    public static long HDMI_CONNECTION_DELAY_MS = Util.SDK_INT >= 23 ? 0 : 3000;
    /**
     * Error when secondary display is active. This error is fatal, i.e. it will close playback
     * You can disable this, to avoid false negatives on certain devices.
     */
    public static boolean FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED = true;
    /**
     * Timeout to wait for releasing the player.
     */
    public static long PLAYER_RELEASE_TIMEOUT_MS = 500;
    /**
     * Timeout to wait the completion of setting a surface (or removing a surface).
     */
    public static long SET_SURFACE_TIMEOUT_MS = 2 * 1000;
    /**
     * Drop count of video frames to notify the exception about their dropping.
     */
    public static int DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;
    /**
     * Time duration to disable caused exceptions unless this timeout has expired.
     */
    public static long DROPPED_VIDEO_FRAME_DISABLE_DURATION_MS = 10 * 60 * 1000; // 10 minutes
    /**
     * Count of dropped video frames which trigger an exception during the given time period.
     */
    public static int DROPPED_VIDEO_FRAME_THRESHOLD_COUNT = -1;
    /**
     * The time period to check if the {@link #DROPPED_VIDEO_FRAME_THRESHOLD_COUNT} is hit.
     * The exception is triggered only if the dropped video frame count has reached
     * the threshold count during this time period.
     */
    public static long DROPPED_VIDEO_FRAME_THRESHOLD_DURATION_MS = 60 * 1000;
    /**
     * An override for the sdk name of the companion SDK of the Android PlayerSDK.
     */
    public static String COMPANION_SDK_NAME = null;
    /**
     * An override for the sdk version of the companion SDK of the Android PlayerSDK.
     */
    public static String COMPANION_SDK_VERSION = null;
    public static boolean ENABLE_ERROR_RESPONSE_BODY = false;

    static {
        // Registered at class load so the initializer thread's CLLibraryLoader.load() finds them.
        // The shared C++ runtime is registered first.
        CLLibraryLoader.register("c++_shared");
        CLLibraryLoader.register("abr");
        CLLibraryLoader.register("sdk");

        // register default plugin
        register(new DefaultPlayerPlugin());

        // Setup cookie handling
        defaultCookieManager = new CookieManager();
        // Accepts cookies only from the server that set them.
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Static API only, never instantiated.
     */
    private PlayerSDK() {
    }

    /**
     * Initialize the player SDK with the default license loader.
     * <p>
     * To initialize the license please see {@link #init(Context, LicenseLoader)}.
     *
     * @param ctx The context to init the player SDK. You should pass here the application context.
     * @see ManifestLicenseLoader
     * @see #init(Context, LicenseLoader)
     */
    public static void init(@NonNull Context ctx) {
        // The loader is built even if this call turns out to be a repeated, ignored init.
        init(ctx, new ManifestLicenseLoader(ctx));
    }

    /**
     * Initialize the SDK with an explicitly set License.
     * <p>
     * To initialize the license please see {@link #init(Context, LicenseLoader)}.
     *
     * @param ctx     The Application Context
     * @param license The License for the Player SDK.
     * @see #init(Context, LicenseLoader)
     */
    public static void init(@NonNull Context ctx, String license) {
        init(ctx, new SimpleLicenseLoader(license));
    }

    /**
     * Initialize and configures the SDK using the given {@link Context} and
     * {@link LicenseLoader}.
     * <p/>
     * Make sure to call this before you create any {@link IPlayer} based implementations.
     * <p/>
     * Call this in {@link android.app.Application#onCreate()}.
     * <p/>
     * Errors that occur during initialization are thrown by {@link #waitForInitialization()}.
     *
     * @param ctx           The context to init the player SDK. You should pass here the application context.
     * @param licenseLoader The licence loader which loads your provided license. In case you don't want
     *                      to use the default license loader, you can implement one on your own.
     * @see ManifestLicenseLoader
     */
    public static void init(@NonNull Context ctx, @NonNull LicenseLoader licenseLoader) {
        // A repeated call is ignored while initialization is running or has succeeded. After a
        // failure both flags are cleared, so calling init() again retries.
        if (PlayerSDK.ctx != null || initializerCreated) {
            return;
        }

        // Only the application context is kept, because this static field lives as long as the
        // process.
        PlayerSDK.ctx = ctx.getApplicationContext();
        PlayerSDK.licenseLoader = licenseLoader;

        initializerCreated = true;
        initializerError = null;

        // These defaults are filled only when null, so apps can set their own before init().
        if (DEFAULT_KEY_STORE == null) {
            DEFAULT_KEY_STORE = new SharedPreferencesKeyStore(PlayerSDK.ctx);
        }

        if (CONNECTIVITY_CHECKER == null) {
            // Not cleared by onInitError, only by deinit(). A checker from a failed attempt is
            // reused.
            CONNECTIVITY_CHECKER = new GoogleDNSConnectivityCheck(ctx);
        }

        if (TRACK_TYPE_PROVIDER == null) {
            TRACK_TYPE_PROVIDER = new DefaultTrackTypeProvider();
        }
        // The permit is taken before the thread starts. Otherwise a waitForInitialization call
        // could find a free permit and return before the initializer has run.
        try {
            initializerLock.acquire();

            new InitializerThread().start();
        } catch (Throwable e) {
            onInitError(e);

            // In order to unblock the calling thread!
            initializerLock.release();
        }
    }

    @VisibleForTesting
    static void deinit() {
        ctx = null;
        licenseLoader = null;
        initializerCreated = false;
        initializerError = null;
        DEFAULT_KEY_STORE = null;
        initialized = false;
        // Drain then release resets the semaphore to exactly one permit, whatever state a test
        // left it in.
        initializerLock.drainPermits();
        initializerLock.release(1);
        CONNECTIVITY_CHECKER = null;
        TRACK_TYPE_PROVIDER = null;
    }

    /**
     * Blocks the calling thread until the initialization of the Player SDK is finished. On success
     * the method returns, otherwise the exception, which could be thrown during initialization is
     * thrown.
     *
     * @throws Throwable If any exception occurred during initialization it's rethrown.
     */
    public static void waitForInitialization() throws Throwable {
        // This check comes first because a failed initialization clears initializerCreated.
        // Without it the caller would see "not initialized" instead of the real cause.
        maybeThrowInitializerError();

        // Reached only when init() was never called, or when an earlier failure has already been
        // reported.
        if (!initializerCreated) {
            throw new BranovexPlayerException(2, 8,
                    "PlayerSDK is not initialized! Make sure you call PlayerSDK.init!", null);
        }

        // Fast path once initialization has succeeded, without touching the semaphore.
        if (initialized) {
            return;
        }

        // The permit is released from a task posted to the main looper, so calling this on the
        // main thread before initialization finishes blocks that task and ends in the 10 second
        // timeout. Call it from a worker thread, or only after initialization has completed.
        if (!initializerLock.tryAcquire(DEFAULT_INITIALIZATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.e(TAG, "Unable to initialize in time!");
            throw new BranovexPlayerException(2, 8,
                    "Unable to initialize the player in time!", null);
        }

        // The permit is handed straight back, so any number of waiters and later calls can pass.
        // No caller keeps it.
        initializerLock.release();

        // The initializer may have failed while this thread was waiting, so the error is checked
        // again after the gate opens.
        maybeThrowInitializerError();
    }

    public static Context getContext() {
        if (ctx == null) {
            // The stored initialization error is attached as the cause, so a failed init explains
            // itself here.
            throw new RuntimeException("branoVex SDK not initialized!", initializerError);
        }
        return ctx;
    }

    /**
     * Register an {@link TrackRendererPlugin} which gets used to initialize renderer for the
     * {@link ExoPlayer}.
     * <p/>
     * The order of this call is important. {@link Plugin}s will be used to get an renderer for
     * the given track type.
     * <p/>
     * If multiple Plugins offer renderer for the same track format, priority will be given to the last
     * registered plugin. Hence such plugins should be registered before such plugins which offer
     * fallback track renderers.
     *
     * @param plugin The plugin which provides renderer for certain track formats.
     */
    public static void register(@NonNull TrackRendererPlugin plugin) {
        // One instance per concrete class. A second instance of a registered class is ignored with
        // a warning, and the first is kept.
        for (TrackRendererPlugin trackRendererPlugin : trackRendererPlugins) {
            if (trackRendererPlugin.getClass().equals(plugin.getClass())) {
                Log.w(TAG, "Renderer plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        if (!trackRendererPlugins.contains(plugin)) {
            // Inserting at index 0 puts the newest registration first, which gives it priority as
            // documented above.
            trackRendererPlugins.add(0, plugin);
        }
    }

    /**
     * Register an {@link PlayerPlugin} which is used by the IPlayer during playback.
     *
     * @param plugin The plugin for playback.
     * @hide
     */
    public static void register(@NonNull PlayerPlugin plugin) {
        for (PlayerPlugin playerPlugin : playerPlugins) {
            if (playerPlugin.getClass().equals(plugin.getClass())) {
                Log.w(TAG, "Player plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        // The newest player plugin goes first, so plugins registered later come before
        // DefaultPlayerPlugin.
        if (!playerPlugins.contains(plugin)) {
            playerPlugins.add(0, plugin);
        }
    }


    /**
     * Register an {@link Downloadable} which is used by the downloads.
     *
     * @param plugin The plugin for downloads.
     * @hide
     */
    public static void register(@NonNull Downloadable plugin) {
        for (Downloadable downloadablePlugin : downloadablePlugins) {
            if (downloadablePlugin.getClass().equals(plugin.getClass())) {
                Log.w(TAG, "Downloadable plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }

        // Same ordering rule, with the newest first.
        if (!downloadablePlugins.contains(plugin)) {
            downloadablePlugins.add(0, plugin);
        }
    }

    /**
     * Register a {@link Drm}.
     *
     * @param drm The drm to register.
     * @hide
     */
    public static void register(@NonNull Drm drm) {
        // No duplicate check. The same Drm can be added twice, and isPluginRegistered uses
        // equals().
        registeredPlugins.add(drm);
    }


    /**
     * Register a {@link Plugin}.
     *
     * @param plugin The plugin to register.
     * @hide
     */
    public static void register(@NonNull Plugin plugin) {
        // Late registration is only warned about and still goes ahead.
        if (initializerCreated) {
            Log.w(TAG, "Registering Plugin " + plugin.getClass().getSimpleName() + " after call to PlayerSDK.init(). This could provoke unspecified behaviour or crashes.");
        }
        if (pluginRegistry.containsKey(plugin.getClass())) {
            Log.w(TAG, "Plugin " + plugin.getClass().getName() + " already registered");
        } else {
            // register() is called before the plugin is stored. If it throws, the exception
            // propagates and the class stays unregistered, so a retry is possible.
            plugin.register();

            pluginRegistry.put(plugin.getClass(), plugin);
        }
    }


    /***
     * Sets the log level of the framework and the matching ExoPlayer log level.
     *
     * @param sdkLogLevel The log level of the log.
     *                    Values should be between 2-7 (VERBOSE - ASSERT).
     * @see Log
     */
    public static void setSdkLogLevel(int sdkLogLevel) {
        // 2 = VERBOSE, 3 = DEBUG, 4 = INFO, 5 = WARN, 6 = ERROR, 7 = ASSERT
        if (sdkLogLevel == 2 || sdkLogLevel == 3) {
            // Levels 2 and 3 both map to ExoPlayer's "all". Values outside 2 to 7 return early and
            // leave both loggers unchanged.
            com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_ALL);
        } else if (sdkLogLevel == 4) {
            com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_INFO);
        } else if (sdkLogLevel == 5) {
            com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_WARNING);
        } else if (sdkLogLevel == 6) {
            com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_ERROR);
        } else if (sdkLogLevel == 7) {
            com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_OFF);
        } else {
            Log.w(TAG, " Log Level value must be between 2-7 (VERBOSE - ASSERT)");
            return;
        }
        // The SDK level is changed only when the value mapped to an ExoPlayer level.
        Log.setLogLevel(sdkLogLevel);
    }


    public static void registerDrmLicenseManagerComponent(DrmLicenseManagerComponent component) {
        if (drmComponentRegistry.containsKey(component.getClass())) {
            Log.w(TAG, "DrmLicenseManagerComponent " + component.getClass().getName() + " already registered");
        } else {
            try {
                // Failures are logged and swallowed. The component is not stored, so a later call
                // may try again.
                component.register();

                drmComponentRegistry.put(component.getClass(), component);
            } catch (Exception e) {
                Log.w(TAG, "Exception while registering DrmLicenseManagerComponent " + component.getClass().getName() + ": " + e);
            }

        }
    }


    public static void register(@NonNull PlayerViewPlugin plugin) {
        for (PlayerViewPlugin contentViewPlugin : playerViewPlugins) {
            if (contentViewPlugin.getClass().equals(plugin.getClass())) {
                Log.w(TAG, "PlayerView-plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }
        // There is no identity check here. The class check already rejects any second instance.
        playerViewPlugins.add(0, plugin);
    }


    public static void register(@NonNull PlayerControllerPlugin plugin) {
        for (PlayerControllerPlugin playerControllerPlugin : playerControllerPlugins) {
            if (playerControllerPlugin.getClass().equals(plugin.getClass())) {
                Log.w(TAG, "PlayerController-plugin of type " + plugin.getClass() + " is already registered");
                return;
            }
        }
        playerControllerPlugins.add(0, plugin);
    }

    /**
     * Returns a plugin with the given class or null if no plugin of that type has been registered.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends Plugin> T getPlugin(Class<T> pluginClass) {
        // Keys are exact runtime classes, so asking for a superclass or interface returns null.
        // The cast holds because a key's value is an instance of that class.
        return (T) pluginRegistry.get(pluginClass);
    }

    /**
     * Return registered {@link TrackRendererPlugin}s.
     *
     * @hide
     */
    public static List<TrackRendererPlugin> getTrackRendererPlugins() {
        // Read-only view of the live list, in priority order. Later registrations show up in it.
        return Collections.unmodifiableList(trackRendererPlugins);
    }

    /**
     * Return registered {@link PlayerPlugin}s.
     *
     * @hide
     */
    public static List<PlayerPlugin> getPlayerPlugins() {
        return Collections.unmodifiableList(playerPlugins);
    }

    /**
     * Return registered {@link Plugin}s.
     *
     * @hide
     */
    public static Collection<Plugin> getPlugins() {
        // Read-only view of the registry values. Iteration order is not defined.
        return Collections.unmodifiableCollection(pluginRegistry.values());
    }


    /**
     * Return registered {@link DrmLicenseManagerComponent}s.
     *
     * @hide
     */
    public static Collection<DrmLicenseManagerComponent> getDrmLicenseManagerComponents() {
        return Collections.unmodifiableCollection(drmComponentRegistry.values());
    }

    /**
     * Return registered {@link Downloadable}s.
     *
     * @hide
     */
    public static List<Downloadable> getDownloadablePlugins() {
        return Collections.unmodifiableList(downloadablePlugins);
    }


    public static List<PlayerViewPlugin> getPlayerViewPlugins() {
        return Collections.unmodifiableList(playerViewPlugins);
    }

    public static List<PlayerControllerPlugin> getPlayerControllerPlugins() {
        return Collections.unmodifiableList(playerControllerPlugins);
    }

    /**
     * Compares with equals() against every registered Drm, duplicates included.
     */
    public static boolean isPluginRegistered(@NonNull Drm drm) {
        return registeredPlugins.contains(drm);
    }

    @NonNull
    public static String getVersion() {
        // Keep in sync with the Crashlog version and the log line in postLicenseLoading.
        return "4.4.5";
    }

    /**
     * Adding the device to the list of known devices, on which we don't trust the reported screen dimensions
     *
     * @param manufacturer Build.Manufacturer
     * @param model        Build.Model
     */
    public static void addLegacyDeviceScreenResolution(String manufacturer, String model) {
        // Appended with no duplicate check.
        Util.LEGACY_SCREEN_DIMENSIONS.add(new Pair<>(manufacturer, model));
    }

    private static void maybeThrowInitializerError() throws Throwable {
        if (initializerError != null) {
            Log.e(TAG, "Initialization failed: " + initializerError.getMessage(), initializerError);
            throw initializerError;
        }
    }

    private static void postLicenseLoading() {
        String userAgentString = new UserAgent().toString(); // do here because it uses PlayerSDK.getContext()
        // The version text here must match getVersion().
        Crashlog.set("CL-SDK-Version", "4.4.5 [1]");

        Log.d(TAG, "UserAgent: " + userAgentString);
        Log.i(TAG, "Initialized branoVex SDK version 4.4.5");

        // initialize player
        Device currentDevice = new Device(Build.MANUFACTURER, Build.MODEL);
        for (Device blacklisted : FAST_BITRATE_SWITCHING_BLACKLIST) {
            if (blacklisted.equals(currentDevice)) {
                Log.w(TAG, "Disabling Fast Bitrate Switching for known unsupported device: " + currentDevice);
                // This overrides whatever value the app set, for a listed device.
                FAST_BITRATE_SWITCHING = 2;
                break;
            }
        }
        // The dummy surface blacklist applies only while the mode is still the default 0, so an
        // app's explicit choice wins.
        if (DUMMY_SURFACE_MODE == 0) {
            for (Device blacklisted : DUMMY_SURFACE_BLACKLIST) {
                if (blacklisted.equals(currentDevice)) {
                    Log.w(TAG, "Disabling Dummy Surface usage for known unsupported device: " + currentDevice);
                    DUMMY_SURFACE_MODE = 2;
                    break;
                }
            }
        }

        // set default cookie handler if no cookie handler was set
        CookieHandler currentHandler = CookieHandler.getDefault();
        // An app that installed its own cookie handler before this point keeps it. Only an empty
        // default is replaced.
        if (currentHandler == null) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        initialized = true;

        // initialized is set before the release, so every later waitForInitialization call takes
        // the fast path. Plugin init(Context) runs after the release, so a waiter on another
        // thread may continue before the plugins are initialized.
        initializerLock.release();
        // Only plugins registered by this point get init(Context). A plugin registered after
        // initialization never receives it from here.
        for (Plugin plugin : pluginRegistry.values()) {
            plugin.init(getContext());
        }
    }

    /**
     * Called only when the native libraries are enabled.
     */
    private static native boolean validateLicense();

    /**
     * Runs in order: native load, hook check, license validation, DRM query, then the main thread
     * step.
     */
    private static class InitializerThread extends Thread {
        @Override
        public void run() {
            try {
                CLLibraryLoader.load();
                // When CLLibraryLoader.ENABLED is false, neither the hook check nor license
                // validation runs.
                if (CLLibraryLoader.ENABLED) {
                    HookTools.check(new HookCallback(), getContext());
                }
                // The outer exception uses the generic initialization code. The license failure is
                // carried as its cause.
                if (CLLibraryLoader.ENABLED && !validateLicense()) {
                    throw new BranovexPlayerException(2, 8, "Error while initializing the Player SDK",
                            new BranovexPlayerException(2, 23, "Invalid license!", null));
                }
                // The DRM query runs on its own thread and is not awaited, so initialization does
                // not depend on its result.
                SupportedDRMChecker.check();
                // Handler.post returns false when the main looper is exiting. The error is
                // recorded and the permit released, so waiters do not hang.
                if (!uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        postLicenseLoading();
                    }
                })) {
                    onInitError(new BranovexPlayerException(2, 8, "Error while initializing the Player SDK",
                            new IllegalStateException("Failed post license loading")));
                    initializerLock.release();
                }
            } catch (final Throwable e) {
                onInitError(e);
                initializerLock.release();
            }
        }
    }

    /**
     * Callers must release the permit themselves. This method only records the error and resets
     * state. Clearing ctx and initializerCreated lets a later init() start over. The key store and
     * track type provider are nulled even when the app supplied them, while licenseLoader and
     * CONNECTIVITY_CHECKER are kept.
     */
    private static void onInitError(@NonNull Throwable e) {
        Log.e(TAG, "Error while initializing the Player SDK: " + e.getMessage(), e);
        Crashlog.log(TAG, "Error while initializing the Player SDK: " + e.getMessage());
        Crashlog.report(e);

        PlayerSDK.ctx = null;
        DEFAULT_KEY_STORE = null;
        PlayerSDK.TRACK_TYPE_PROVIDER = null;

        initializerCreated = false;
        initializerError = e;
    }

    /**
     * Invoked on the main thread through uiHandler.
     */
    public interface SystemStatusCallback {
        /**
         * @param tampered if true the system may be in an unsupported state.
         */
        void onSystemStatusCheck(boolean tampered);
    }

    /**
     * A named thread, so the DRM query can be told apart in thread dumps.
     */
    private static class SupportedDRMChecker extends Thread {
        private SupportedDRMChecker() {
            super("DRMCheckerThread");
        }

        @Override
        public void run() {
            DrmUtils.getSupportedDRM();
        }

        public static void check() {
            new SupportedDRMChecker().start();
        }
    }

    private static final class HookCallback implements HookTools.Callback {
        @Override
        public void onSystemStatus(final boolean tampered) {
            // The status is handed to the main thread, where the app callback runs.
            if (PlayerSDK.SYSTEM_STATUS_CALLBACK != null && uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The public field can be cleared between posting and running, so it is
                        // checked again here.
                        if (PlayerSDK.SYSTEM_STATUS_CALLBACK != null) {
                            PlayerSDK.SYSTEM_STATUS_CALLBACK.onSystemStatusCheck(tampered);
                        }
                    }
                });
            }
        }
    }

    /**
     * Used only for the blacklist checks. The blacklist entry is always the receiver and the
     * current device is the argument.
     */
    private static class Device {

        public final String manufacturer;
        public final String model;
        public final boolean modelPrefixMatch;

        public Device(String manufacturer, String model) {
            this(manufacturer, model, false);
        }

        public Device(String manufacturer, String model, boolean modelPrefixMatch) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.modelPrefixMatch = modelPrefixMatch;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Device device = (Device) o;

            // The manufacturer must match exactly, with two nulls counting as equal.
            if ((manufacturer != null ? !manufacturer.equals(device.manufacturer) : device.manufacturer != null))
                return false;

            // The prefix rule applies only when the receiver has modelPrefixMatch set, so equals
            // is not symmetric here. For example, entry ("Sony", "BRAVIA", true) matches a current
            // model "BRAVIA X" with manufacturer "Sony", but the reverse call does not match.
            // Comparisons are case-sensitive.
            if (modelPrefixMatch) {
                if (device.model != null && model != null) {
                    return device.model.startsWith(model);
                }
            }
            // This is reached for exact entries, or for prefix entries where either model is null.
            // In both cases the models must be equal, or both null.
            return model != null ? model.equals(device.model) : device.model == null;
        }

        @Override
        public int hashCode() {
            int result = manufacturer != null ? manufacturer.hashCode() : 0;
            result = 31 * result + (model != null ? model.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Device{" +
                    "manufacturer='" + manufacturer + '\'' +
                    ", model='" + model + '\'' +
                    '}';
        }
    }
}
