/*
 * Implements a DrmLicenseManager for one DRM scheme UUID, handing out DrmSessionWrapper objects
 * for the DRM init data of formats. Each request first tries to reuse a stored session, matched by
 * init data, key IDs or Widevine crypto period; otherwise it opens a MediaDrm session and posts a
 * key request. Key requests run on a background HandlerThread via PostKeyRequestHandler, and their
 * responses and provisioning results return to the playback looper through PostResponseHandler.
 * The sessions map, the primary/additional/current session ids, openCount and keyMetadataStore are
 * shared by all paths, and every session request must come from the same playback looper. Offline
 * licenses are loaded, restored and removed through the KeyStore entry named by offlineId.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmLicenseManagerComponent;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.LicenseServerTimeProvider;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.drm.WidevineHeader;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.ModifierDataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RetryConfiguration;
import com.branovex.android.player.TrackRendererPlugin.Type;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.utils.SslUtils;
import com.branovex.logutils.Log;
import com.branovex.utils.TimeUtils;
import com.branovex.utils.Validate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocketFactory;

/**
 * Manages the DRM sessions of one DRM scheme, including key rotation, license renewal and
 * offline license storage.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BranovexDrmSessionManager implements DrmLicenseManager<FrameworkMediaCrypto> {

    private static final String TAG = "DrmSessionManager";
    public static final String PLAYREADY_CUSTOM_DATA_KEY = "PRCustomData";

    /**
     * Message codes. MSG_PROVISION and MSG_RETRY_PROVISION are only handled by
     * PostResponseHandler, while MSG_KEYS is handled first by PostKeyRequestHandler on the request
     * thread and then forwarded with the same code to PostResponseHandler, so the code must stay
     * equal on both handlers.
     */
    private static final int MSG_PROVISION = 0;
    private static final int MSG_KEYS = 1;
    private static final int MSG_RETRY_PROVISION = 2;

    /**
     * Created in the constructor and set to null by close(); onKeyResponse checks for null so that
     * a key response arriving after close() is dropped instead of being fed to a released
     * MediaDrm.
     */
    private BranovexMediaDrm mediaDrm;
    final UUID uuid;
    /**
     * Stays null when the manager was built without a DrmConfiguration; in that case load()
     * returns early and PostKeyRequestHandler ignores every queued request, so no key request is
     * ever executed.
     */
    @Nullable
    MediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;
    /**
     * Captured by the first session request that reaches the "fresh start" path of getSession;
     * from then on getSession asserts that every caller passes the same looper.
     */
    private Looper playbackLooper;
    /**
     * Runs on the playback looper and receives provisioning results, provisioning retries and key
     * responses; created together with mediaDrmHandler when playbackLooper is first set.
     */
    PostResponseHandler postResponseHandler;
    /**
     * Posts key requests to the background thread; created lazily in getSession and set to null by
     * closeInternal, which also quits requestHandlerThread, so the next fresh session request
     * starts a new thread.
     */
    private Handler postRequestHandler;
    private HandlerThread requestHandlerThread;
    /**
     * Receives MediaDrm events forwarded from MediaDrmEventListener so that provisioning and key
     * requests are started on the playback looper.
     */
    MediaDrmHandler mediaDrmHandler;
    /**
     * Track type this manager serves; it filters which init data load() uses and decides whether
     * key IDs share a single session (Type.Other) and whether crypto exceptions are handled
     * (Type.Video or Type.Other).
     */
    private final TrackRendererPlugin.Type type;
    /**
     * True by default and only recomputed below API 23; when true, openInternal opens additional
     * CDM sessions next to the primary one instead of closing the primary first.
     */
    private boolean keyRotationEnabled;
    /**
     * Sum of acquire() calls over all DrmSessionWrapper instances, maintained by
     * acquireSession/releaseSession; a value of zero makes mediaDrmHandler drop MediaDrm events
     * and makes getSession start from a fresh primary session.
     */
    private int openCount;
    /**
     * Counts CDM sessions opened minus closed; it is only written to log messages.
     */
    private int openSessionCounter = 0;
    /**
     * Set when openCount drops to zero. The actual teardown is deferred to the next getSession
     * that finds nothing to reuse, or to close(), so a session that is re-acquired in between
     * cancels the release and keeps its keys.
     */
    private boolean pendingRelease;
    @NonNull
    private final PlayerController playerController;
    /**
     * Replaced at runtime by updateConfig, for example when a renewal fetches a new configuration;
     * offline id, url and renewal threshold are always read from the current value.
     */
    private DrmConfiguration drmConfiguration;
    /**
     * Non-null only when the configuration is a DrmTodayConfiguration; prepareSchemeDatas then
     * builds generated Widevine headers with its merchant and the key id bytes instead of empty
     * values.
     */
    private DrmTodayConfiguration drmTodayConfiguration;
    @NonNull
    private final RetryConfiguration retryConfiguration;
    /**
     * Shared by every key request of this manager; a successful request resets it, so attempts are
     * counted over consecutive failures only.
     */
    @NonNull
    private final RetryCounter retryCounter;

    /**
     * Counts provisioning attempts; attempt() returns -1 once retries are exhausted, after which
     * the failure is reported to the sessions instead of being retried.
     */
    @NonNull
    private final RetryCounter provisioningRetryCounter;
    //to avoid multiple simultaneous provisioning
    private boolean allowProvisioning = true;

    /**
     * Created at most once by acquirePlaceholderSession and cleared by closeDrmSession when its
     * CDM session is closed, so a later call can create a new one.
     */
    @Nullable
    private DrmSession<FrameworkMediaCrypto> placeholderSession;

    /**
     * Starts from the SDK flag and is forced to false for DrmTodayConfiguration with a
     * non-Widevine scheme. When true, key states come from MediaDrmKeyStatusListener; when false,
     * load() and onKeyResponse report the key IDs returned by the callback, or no key information,
     * to keyMetadataStore.
     */
    private boolean CDM_KEY_STATUS_ENABLED = PlayerSDK.ENABLE_CDM_KEY_STATUS;

    /**
     * Handler on the playback looper that turns forwarded MediaDrm events into provisioning
     * requests, key requests or a stored KeysExpiredException.
     */
    @SuppressLint("HandlerLeak")
    private class MediaDrmHandler extends Handler {

        public MediaDrmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Events that arrive while no session is referenced are dropped, so a released manager
            // does not start network requests on behalf of sessions nobody uses.
            if (openCount == 0) {
                return;
            }
            switch (msg.what) {
                case ExoMediaDrm.EVENT_PROVISION_REQUIRED:
                    postProvisionRequest();
                    break;
                case ExoMediaDrm.EVENT_KEY_REQUIRED:
                    //as per Wiseplay spec
                    if (SdkConsts.WISEPLAY_UUID.equals(uuid)) {
                        // For WISEPLAY_UUID the CDM status map is checked first; when
                        // "RenewAllowed" is exactly "False" the event is ignored and no new key
                        // request is sent. queryKeyStatus requires sessionId to be set.
                        final Map<String, String> keyStatus = queryKeyStatus();
                        if ("False".equals(keyStatus.get("RenewAllowed"))) {
                            return;
                        }
                    }
                    // Re-requests keys for every stored session that is still opening or already
                    // has keys, see postKeyRequest().
                    postKeyRequest();
                    break;
                case ExoMediaDrm.EVENT_KEY_EXPIRED:
                    // Only records the error returned by getError(); session states are left
                    // unchanged here.
                    onError(new KeysExpiredException());
                    break;
            }
        }
    }

    /**
     * We should not query/modify the MediaDrm for KeyStatus when DRM session manager is closed
     * so it must be synchronized
     */
    @NonNull
    private final ConcurrentHashMap<DrmInitData, DrmSessionWrapper> sessions;

    /**
     * Reported by getError() of the manager and of every DrmSessionWrapper; overwritten by each
     * onError call and cleared only by closeInternal.
     */
    private DrmSession.DrmSessionException lastException;
    /**
     * CDM session opened when no reusable primary existed; closed and replaced when a new session
     * is opened without key rotation, prefetching or renewal.
     */
    private byte[] primarySessionId;
    /**
     * Session id of the last secondary session whose key response arrived; closeInternal closes it
     * together with the primary one.
     */
    private byte[] additionalSessionId;
    /**
     * The "current" session id used by queryKeyStatus, load() and storeOfflineKey. It is set to
     * the primary id when a primary is opened and to the additional id when a non-prefetching
     * secondary session receives its keys.
     */
    private byte[] sessionId;
    /**
     * Offline id whose keys were restored into the CDM; while it equals the configured offlineId,
     * later sessions are marked as having keys without another restoreKeys call. Reset by
     * closeInternal.
     */
    private String restoredOfflineId;
    /**
     * Maps key IDs to session ids and key states; the first constructor argument selects
     * single-session mode when FORCE_SINGLE_DRM_SESSION is set or the track type is Other.
     */
    private final KeyMetadataStore keyMetadataStore;

    /**
     * Chooses the license callback from the configuration class and the scheme UUID, validates the
     * renewal settings, creates the MediaDrm with optional session sharing and properties,
     * registers the event listeners and finally calls init on every DrmLicenseManagerComponent.
     * Any MediaDrm creation or setup failure is rethrown as UnsupportedDrmException, with
     * REASON_UNSUPPORTED_SCHEME only for UnsupportedSchemeException.
     */
    public BranovexDrmSessionManager(@NonNull UUID uuid, @NonNull PlayerController playerController, DrmConfiguration drmConfiguration, HashMap<String, String> optionalKeyRequestParameters,
                                     TrackRendererPlugin.Type type) throws UnsupportedDrmException {
        this.allowProvisioning = true;
        this.keyRotationEnabled = true;
        this.uuid = uuid;
        this.playerController = playerController;
        this.drmConfiguration = drmConfiguration;
        this.type = type;
        sessions = new ConcurrentHashMap<>();
        this.keyMetadataStore = new KeyMetadataStore(PlayerSDK.FORCE_SINGLE_DRM_SESSION || type == Type.Other, playerController.getPlayerListeners());
        playerController.registerDrmSession(this);

        if (drmConfiguration != null) {
            final SSLSocketFactory sslSocketFactory = SslUtils.getSslSocketFactory(playerController);
            final DataSourceFactory dataSourceFactory = playerController.getDataSourceFactory();
            Object connectionTag = null;
            // The connection tag is only taken from a ModifierDataSourceFactory; for any other
            // data source factory the callbacks receive null.
            if (dataSourceFactory instanceof ModifierDataSourceFactory) {
                connectionTag = ((ModifierDataSourceFactory) dataSourceFactory).getTag();
            }
            if (drmConfiguration instanceof DrmTodayConfiguration) {
                drmTodayConfiguration = (DrmTodayConfiguration) drmConfiguration;
                if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                    final NetworkConfiguration networkConfiguration = playerController.getNetworkConfiguration();
                    // For WIDEVINE_UUID a SimpleMediaDrmCallback built from the same configuration
                    // and timeouts is passed as an extra argument into WidevineDrmTodayCallback.
                    final MediaDrmCallback dashifDrmCallback = new SimpleMediaDrmCallback(drmConfiguration, playerController.getRequestModifiers(),
                            playerController.getResponseModifiers(), networkConfiguration.drmConnectionTimeoutMs,
                            networkConfiguration.drmReadTimeoutMs, networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, connectionTag);
                    callback = new WidevineDrmTodayCallback((DrmTodayConfiguration) drmConfiguration, playerController.getRequestModifiers(),
                            playerController.getResponseModifiers(), networkConfiguration.drmConnectionTimeoutMs,
                            networkConfiguration.drmReadTimeoutMs, networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory,
                            dashifDrmCallback, connectionTag);
                } else if (SdkConsts.WISEPLAY_UUID.equals(uuid)) {
                    final NetworkConfiguration networkConfiguration = playerController.getNetworkConfiguration();
                    callback = new WiseplayDrmTodayCallback((DrmTodayConfiguration) drmConfiguration, playerController.getRequestModifiers(),
                            playerController.getResponseModifiers(), networkConfiguration.drmConnectionTimeoutMs,
                            networkConfiguration.drmReadTimeoutMs, networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, connectionTag);
                    //key status changes are not used for Wiseplay
                    CDM_KEY_STATUS_ENABLED = false;
                } else {
                    final NetworkConfiguration networkConfiguration = playerController.getNetworkConfiguration();
                    callback = new PlayreadyDrmTodayCallback((DrmTodayConfiguration) drmConfiguration, playerController.getRequestModifiers(),
                            playerController.getResponseModifiers(), networkConfiguration.drmConnectionTimeoutMs,
                            networkConfiguration.drmReadTimeoutMs, networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, connectionTag);
                    //key status changes are not used for PlayReady
                    CDM_KEY_STATUS_ENABLED = false;
                }

                // Renewal is enabled by any threshold other than C.TIME_UNSET. It then needs an
                // offlineId, and when an auth token is set it also needs a configuration provider.
                // For example a threshold of 60000 ms with an empty offlineId fails construction
                // with REASON_INSTANTIATION_ERROR.
                if (drmTodayConfiguration.renewalThresholdMs != C.TIME_UNSET) {
                    if (drmTodayConfiguration.authToken != null
                            && !drmTodayConfiguration.authToken.isEmpty()
                            && !playerController.hasConfigurationProvider()) {
                        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR,
                                new Exception("DRM configuration provider is missing and shall be installed via PlayerController.setDrmConfigurationProvider"));
                    }
                    if (drmTodayConfiguration.offlineId == null || drmTodayConfiguration.offlineId.isEmpty()) {
                        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR,
                                new Exception("DRM renewal is configured but offlineId can not be null or empty"));
                    }
                }
            } else {
                // Any configuration other than DrmTodayConfiguration uses SimpleMediaDrmCallback
                // for every scheme and keeps CDM_KEY_STATUS_ENABLED at the SDK default.
                final NetworkConfiguration networkConfiguration = playerController.getNetworkConfiguration();
                callback = new SimpleMediaDrmCallback(drmConfiguration, playerController.getRequestModifiers(),
                        playerController.getResponseModifiers(), networkConfiguration.drmConnectionTimeoutMs,
                        networkConfiguration.drmReadTimeoutMs, networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, connectionTag);
            }
        } else {
            callback = null;
        }
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
        // Kept so that PostKeyRequestHandler can ask whether a failure's error code or exception
        // type is retryable; the counter created from it tracks the attempts.
        this.retryConfiguration = playerController.getNetworkConfiguration().drmRetryConfiguration;
        this.retryCounter = retryConfiguration.toCounter();

        this.provisioningRetryCounter = playerController.getNetworkConfiguration().provisioningRetryConfiguration.toCounter();

        try {
            // forceWidevineL3 is only read when a configuration exists; with a null configuration
            // the flag is passed as false.
            mediaDrm = DrmUtils.createMediaDrm(uuid, drmConfiguration != null && drmConfiguration.forceWidevineL3);

            //even if key rotation is requested on api >= 23 we do not need to set this
            if (Build.VERSION.SDK_INT < 23) {
                // Below API 23 key rotation is taken from the configuration, or forced on when
                // placeholder sessions are enabled; session sharing is only set from API 19, and
                // below that only a warning is logged while keyRotationEnabled stays true.
                keyRotationEnabled = drmConfiguration.keyRotation || PlayerSDK.ENABLE_DRM_PLACEHOLDER_SESSION;
                if (keyRotationEnabled) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        mediaDrm.setPropertyString("sessionSharing", "enable");
                        Log.i(TAG, "Enabled Key-Rotation via session sharing");
                    } else {
                        Log.w(TAG, "Unable to enable session sharing on API < 19! Key-Rotation is not supported on this device!");
                    }
                } else {
                    Log.i(TAG, "Key-Rotation support not enabled");
                }
            }

            // Must run after the MediaDrm exists; failures here are also converted into
            // UnsupportedDrmException by the catch below.
            setMediaDrmProperties();
        } catch (Exception e) {
            // Maps the failure to an UnsupportedDrmException reason: UnsupportedSchemeException
            // becomes REASON_UNSUPPORTED_SCHEME, every other exception REASON_INSTANTIATION_ERROR.
            int errorCode =
                    e instanceof UnsupportedSchemeException
                            ? UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                            : UnsupportedDrmException.REASON_INSTANTIATION_ERROR;
            throw new UnsupportedDrmException(errorCode, e);
        }
        // The event listener is always registered; the key status listener only when CDM key
        // status is enabled, so for DrmTodayConfiguration with WISEPLAY_UUID or PLAYREADY_UUID the
        // store is fed from the key responses instead.
        mediaDrm.setOnEventListener(new MediaDrmEventListener());
        if (CDM_KEY_STATUS_ENABLED) {
            mediaDrm.setOnKeyStatusChangeListener(new MediaDrmKeyStatusListener());
        }
        // Let all extensions know we created the DRM session!
        for (DrmLicenseManagerComponent component : PlayerSDK.getDrmLicenseManagerComponents()) {
            // Runs last so components see a fully initialised manager; an exception thrown by a
            // component here propagates out of the constructor.
            component.init(this, drmConfiguration, playerController);
        }

        Log.i(TAG, "DRM Session Manager created");
    }

    /**
     * Allows injecting the media DRM and the callback
     */
    BranovexDrmSessionManager(UUID uuid, PlayerController playerController, DrmConfiguration drmConfiguration, HashMap<String, String> optionalKeyRequestParameters,
                              TrackRendererPlugin.Type type, BranovexMediaDrm mediaDrm, @Nullable MediaDrmCallback callback) throws UnsupportedDrmException {
        // Runs the complete main constructor first, including MediaDrm creation and listener
        // registration on that instance, and only then replaces mediaDrm and callback with the
        // given ones.
        this(uuid, playerController, drmConfiguration, optionalKeyRequestParameters, type);
        this.mediaDrm = mediaDrm;
        this.callback = callback;
    }

    /**
     * Copies the configured MediaDrm properties; only String and byte[] values are applied, values
     * of other types are silently skipped.
     */
    private void setMediaDrmProperties() {
        final Bundle props = drmConfiguration.mediaDrmProperties;
        if (props == null) {
            return;
        }
        for (String key : props.keySet()) {
            final Object property = props.get(key);
            if (property instanceof String) {
                mediaDrm.setPropertyString(key, (String) property);
            } else if (property instanceof byte[]) {
                mediaDrm.setPropertyByteArray(key, (byte[]) property);
            }
        }
    }

    /**
     * Forwards a group and its key IDs to keyMetadataStore so it can track them together.
     */
    void addGroupWithKeys(@NonNull Object group, @NonNull UUID... uuids) {
        keyMetadataStore.onGroupCreatedWithKeys(group, uuids);
    }

    /**
     * Synchronized on the manager, like both onError overloads, so a reader sees the latest
     * recorded exception.
     */
    @Override
    public DrmSession.DrmSessionException getError() {
        synchronized (this) {
            return lastException;
        }
    }

    /**
     * Returns the currently negotiated HDCP level on the platform, or {@code null} if it is
     * unknown.
     *
     * @return The HDCP level or "null"
     */
    @Override
    @Nullable
    public String getHdcpLevel() {
        // Returns the raw platform property; callers such as getState(byte[]) treat null as
        // "unknown" and a value containing "HDCP" as a usable level.
        try {
            // MediaDrm.getPropertyString() throws, not documented(!)
            // Example "1.4"
            return mediaDrm.getPropertyString("hdcpLevel");
        } catch (Exception e) {
            Log.w(TAG, "Unknown HDCP level");
        }
        return null;
    }

    /**
     * Returns the track type which is handled by this instance
     *
     * @return {@link Type}
     */
    @Override
    public TrackRendererPlugin.Type getTrackType() {
        return type;
    }

    @Override
    public Map<String, String> queryKeyStatus() {
        // Requires an opened current session; before openInternal or load() has set sessionId this
        // throws IllegalStateException.
        if (sessionId == null) {
            throw new IllegalStateException();
        }
        return mediaDrm.queryKeyStatus(sessionId);
    }

    @Override
    public long getRemainingDurationSec() {
        // Searches all stored wrappers, including ended ones, for the one whose session id equals
        // the current sessionId and asks it for the remaining license time; without a current
        // session or a match the result is C.TIME_UNSET.
        if (sessionId != null) {
            for (DrmSessionWrapper wrapper : sessions.values()) {
                // Look for ended DRM sessions too. It's useful to query remaining duration even if
                // downloading the video is "done". However, try to get the duration only of the matching
                // ID.
                if (Arrays.equals(sessionId, wrapper.drmData.sessionId)) {
                    return wrapper.getRemainingDurationSec();
                }
            }
        }
        return C.TIME_UNSET;
    }

    /**
     * Looks up the key set id stored under the configured offlineId; returns null when there is no
     * key store, no offlineId or no stored entry.
     */
    private byte[] getOfflineLicenseKeySetId() {
        byte[] keySetId = null;
        final KeyStore keyStore = getKeyStore();
        if (keyStore != null && drmConfiguration.offlineId != null) {
            final DrmKeyStorage dks = keyStore.get(drmConfiguration.offlineId);
            if (dks != null) {
                keySetId = dks.keySetId;
            }
        }
        return keySetId;
    }

    @Override
    public void prepare() {
        // Not used
    }

    @Override
    public void release() {
        // Not used
    }

    /**
     * Reports keyRotationEnabled, which below API 23 means session sharing was requested on the
     * MediaDrm.
     */
    public boolean sessionSharingEnabled() {
        return keyRotationEnabled;
    }

    /**
     * Acquires a placeholder session
     */
    @Override
    @Nullable
    public DrmSession<FrameworkMediaCrypto> acquirePlaceholderSession(Looper playbackLooper, int type, @Nullable String id) {
        // A placeholder is created only when the SDK enables it, the device does not need keys to
        // configure the codec, and none exists yet. It uses empty DRM init data and is not ref
        // counted, so later calls return the same object until its CDM session is closed.
        if (PlayerSDK.ENABLE_DRM_PLACEHOLDER_SESSION
                && !FrameworkMediaCrypto.WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC
                && placeholderSession == null) {
            placeholderSession = acquireSessionInternal(playbackLooper, new DrmInitData(new DrmInitData.SchemeData[0]), false, true, type, id, null);
        }
        return placeholderSession;
    }

    /**
     * Checks whether a session can be acquired for the given DRM init data.
     *
     * @param drmInitData
     * @return true if scheme data for this manager exists or can be prepared and its encryption
     * scheme is supported, false otherwise
     */
    @Override
    public synchronized boolean canAcquireSession(@NonNull DrmInitData drmInitData) {
        // Returns true when scheme data for this UUID exists or can be generated from another
        // scheme. For example, init data whose only entry is the common PSSH UUID is accepted with
        // a warning, and scheme type cbcs on API 23 returns false because cbc modes need API 24. A
        // null or "cenc" scheme type, or any other unknown type, is accepted.
        DrmInitData.SchemeData schemeData = drmInitData.get(uuid);
        if (schemeData == null) {
            // No data for scheme.
            final List<DrmInitData.SchemeData> schemeDatas = prepareSchemeDatas(drmInitData);
            if (schemeDatas.isEmpty()) {
                if (drmInitData.schemeDataCount == 1
                        && drmInitData.get(0).matches(SdkConsts.COMMON_PSSH_UUID)) {
                    // Assume we can create an instance if CENC data is present
                    Log.w(TAG, "CENC init data is present only, assume supported");
                    return true;
                }
                return false;
            }
        }

        // TODO Check for encryption schemes?
        String schemeType = drmInitData.schemeType;
        if (schemeType != null && !C.CENC_TYPE_cenc.equals(schemeType)) {

            if (C.CENC_TYPE_cbc1.equals(schemeType) || C.CENC_TYPE_cbcs.equals(schemeType)
                    || C.CENC_TYPE_cens.equals(schemeType)) {
                // Support for cbc encryption modes is API level 24+
                return Util.SDK_INT >= 24;
            }
            // API level not relevant or unknown
            return true;
        }
        // TODO Assume support if no scheme is specified?
        return true;
    }

    @Override
    public void fetchLicence(Looper playbackLooper, Format format, DrmConfiguration drmConfiguration, boolean noop) {
        // A given configuration replaces the current one before the request, so the callback is
        // notified through updateConfig first.
        if (drmConfiguration != null) {
            updateConfig(drmConfiguration);
        }
        final int trackType = MimeTypes.getTrackType(format.sampleMimeType);
        // Runs as a prefetch without acquiring the returned session, so openCount is not changed.
        // noop keeps a pending release from being processed by this request.
        getSession(playbackLooper, format.drmInitData, true, false, trackType, format.id, noop, null);
    }

    @Override
    public DrmSession<FrameworkMediaCrypto> acquireSession(Looper playbackLooper, Format format, TrackOutput.Origin origin) {
        // Normal acquisition path: the session found or created is acquired once, which increments
        // both its refCount and the manager's openCount.
        return acquireSessionInternal(playbackLooper, format.drmInitData, false, false,
                MimeTypes.getTrackType(format.sampleMimeType), format.id, origin);
    }

    @Nullable
    @Override
    public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(DrmInitData drmInitData) {
        // Reports FrameworkMediaCrypto only for init data this manager can handle, so the player
        // does not pick this manager for other schemes.
        return canAcquireSession(drmInitData) ? FrameworkMediaCrypto.class : null;
    }

    private synchronized DrmSession<FrameworkMediaCrypto> acquireSessionInternal(Looper playbackLooper,
                                                                                 DrmInitData drmInitData, boolean prefetch, boolean placeholder,
                                                                                 int type, @Nullable String id, TrackOutput.Origin reason) {
        // Placeholder sessions are never acquired, so their refCount stays zero and they do not
        // keep the manager open.
        DrmSession<FrameworkMediaCrypto> session = getSession(playbackLooper, drmInitData, prefetch, placeholder, type, id, false, reason);
        if (session != null && !placeholder) {
            session.acquire();
        }
        return session;
    }

    private synchronized DrmSession<FrameworkMediaCrypto> getSession(Looper playbackLooper,
                                                                     DrmInitData drmInitData, boolean prefetch, boolean placeholder,
                                                                     int type, @Nullable String id, boolean noop, TrackOutput.Origin reason) {
        Log.d(TAG, "Session request: "
                + (prefetch ? "prefetch" : "acquire")
                + ", placeholder is " + placeholder
                + ", origin is " + reason
                + ", track is " + Util.getTrackTypeString(type)
        );
        // All sessions share handlers bound to the first playback looper, so a request from
        // another looper fails this assertion.
        Assertions.checkState(this.playbackLooper == null || this.playbackLooper == playbackLooper);
        // Reusing a stored session also cancels a pending release, because that session is
        // referenced again and its keys must stay loaded.
        DrmSession<FrameworkMediaCrypto> session = maybeReuseSession(drmInitData, prefetch, reason, type, id);
        if (session != null) {
            if (pendingRelease) {
                Log.d(TAG, "Cancel pending release");
                pendingRelease = false;
            }
            return session;
        }

        // Before adding a session, unreferenced and non-prefetching sessions other than the
        // primary and additional ones are closed so their CDM sessions do not pile up.
        closeUnusedSessions();

        Log.d(TAG, "Adding session, current open count is " + openCount);
        // A non-zero count means earlier sessions are still referenced, so the new one is added
        // next to them without provisioning (openInternal with false) and the handlers are kept.
        if (openCount != 0) {
            session = maybeAddSession(drmInitData, prefetch, placeholder, type, id);
            if (session instanceof ErrorStateDrmSessionWrapper) {
                Log.e(TAG, "Error adding session, open count is " + openCount);
            }
            return session;
        }

        // Deferred teardown from releaseSession: all sessions are closed before a new primary is
        // opened. A noop request leaves the pending release alone, and a placeholder request keeps
        // the old sessions because their key information is still needed.
        if (pendingRelease && !noop) {
            pendingRelease = false;
            Log.d(TAG, "Processing pending release");
            // Do not release a placeholder session here as we need it so we know what keys to fetch
            // when acquired
            if (!placeholder) {
                closeInternal();
            }
        }

        // Handlers bound to the playback looper are created only once per manager instance and are
        // never replaced.
        if (this.playbackLooper == null) {
            this.playbackLooper = playbackLooper;
            this.mediaDrmHandler = new MediaDrmHandler(playbackLooper);
            this.postResponseHandler = new PostResponseHandler(playbackLooper);
        }
        // Request our handler thread
        if (this.postRequestHandler == null) {
            // closeInternal quits this thread, so a fresh one is started whenever a new first
            // session is requested after teardown.
            this.requestHandlerThread = new HandlerThread("DrmRequestHandler");
            this.requestHandlerThread.start();
            this.postRequestHandler = new PostKeyRequestHandler(requestHandlerThread.getLooper());
        }

        // Without scheme data for this UUID, a non-placeholder request receives an
        // ErrorStateDrmSessionWrapper instead of an exception; placeholder requests continue with
        // an empty list.
        final List<DrmInitData.SchemeData> schemeDatas = prepareSchemeDatas(drmInitData);
        if (schemeDatas.isEmpty() && !placeholder) {
            Exception exception = new IllegalStateException("Error finding scheme data for uuid: " + uuid);
            Log.e(TAG, "Error adding session, open count is " + openCount);
            return createDrmSession(exception);
        }
        // The wrapper is stored in sessions before openInternal so that a later provisioning
        // response can find it through postKeyRequest() and open it again; openInternal with true
        // may start provisioning itself.
        final UUID[] keyIds = prepareDefaultKeyIds(drmInitData);
        final DrmData drmData = new DrmData(schemeDatas, prefetch, type, id);
        final DrmSessionWrapper drmSessionWrapper = createDrmSession(drmData, keyIds, placeholder);
        Log.d(TAG, "Created session, default key ids count is " + (keyIds != null ? keyIds.length : 0));
        sessions.put(drmInitData, drmSessionWrapper);
        openInternal(true, drmSessionWrapper);
        sessionAcquired(drmInitData);
        return drmSessionWrapper;
    }

    /**
     * Only called from DrmSessionWrapper.release(). The manager count never goes below zero;
     * reaching zero only marks the release as pending. Components are told about every release,
     * even one that leaves the count unchanged.
     */
    private void releaseSession(DrmSession<FrameworkMediaCrypto> session) {
        // Only called from DrmSessionWrapper
        // Note: It's not synchronized as all updates happen from consuming thread
        if (openCount > 0) {
            this.openCount--;
            Log.d(TAG, "Release session ref count is " + openCount);
            if (openCount == 0) {
                this.pendingRelease = true;
            }
        }
        sessionReleased(session);
    }

    /**
     * Only called from DrmSessionWrapper.acquire(), which has already incremented the wrapper's
     * own refCount.
     */
    private void acquireSession(DrmSession<FrameworkMediaCrypto> session) {
        // Only called from DrmSessionWrapper
        // Replicate exo ref counting as we want abstract DrmSession API without concrete
        // reference counting (with release(), acquire())
        // Note: It's not synchronized as all updates happen from consuming thread
        this.openCount++;
    }

    @Override
    public synchronized void close() {
        if (this.openCount > 0 || pendingRelease) {
            this.openCount = 0;
            this.pendingRelease = false;
            closeInternal();
        }
        if (mediaDrm != null) {
            mediaDrm.releaseAsync();
            mediaDrm = null;
        }
        sessionClosed();
    }

    /**
     * Each component is notified in its own try block, so one throwing component is logged and
     * does not stop the others from being notified.
     */
    private void sessionAcquired(DrmInitData drmInitData) {
        for (DrmLicenseManagerComponent component : PlayerSDK.getDrmLicenseManagerComponents()) {
            try {
                component.sessionAcquired(drmInitData);
            } catch (Exception e) {
                Log.w(TAG, "sessionAcquired exception for " + component.getClass().getName() + ": " + e);
            }
        }
    }

    private void sessionClosed() {
        for (DrmLicenseManagerComponent component : PlayerSDK.getDrmLicenseManagerComponents()) {
            try {
                component.sessionClosed();
            } catch (Exception e) {
                Log.w(TAG, "sessionClosed exception for " + component.getClass().getName() + ": " + e);
            }
        }
    }

    private void sessionReleased(DrmSession<FrameworkMediaCrypto> session) {
        for (DrmLicenseManagerComponent component : PlayerSDK.getDrmLicenseManagerComponents()) {
            try {
                component.sessionReleased(session);
            } catch (Exception e) {
                Log.w(TAG, "sessionReleased exception for " + component.getClass().getName() + ": " + e);
            }
        }
    }

    /**
     * Marks every stored session as STATE_ERROR and records the component's error, so the next
     * getError() of any wrapper reports it.
     */
    @Override
    public synchronized void onComponentError(@NonNull DrmLicenseManagerComponent drmTimingComponent, @NonNull Exception error) {
        // Set all sessions to error state and DRM session manager.
        for (DrmSessionWrapper session : sessions.values()) {
            session.setState(DrmSession.STATE_ERROR);
        }
        onError(error);
    }

    /**
     * Adds a session while others are still referenced: unsupported init data yields an
     * ErrorStateDrmSessionWrapper, otherwise a new wrapper is stored and opened without
     * provisioning.
     */
    @NonNull
    private DrmSession<FrameworkMediaCrypto> maybeAddSession(@NonNull DrmInitData drmInitData,
                                                             boolean prefetching, boolean placeholder, int trackType, @Nullable String id) {
        DrmSession<FrameworkMediaCrypto> session;
        final List<DrmInitData.SchemeData> schemeDatas = prepareSchemeDatas(drmInitData);
        if (schemeDatas.isEmpty() && !placeholder) {
            Exception exception = new IllegalStateException("Media does not support uuid: " + uuid);
            session = createDrmSession(exception);
        } else {
            final UUID[] keyIds = prepareDefaultKeyIds(drmInitData);
            final DrmSessionWrapper drmSessionWrapper = createDrmSession(new DrmData(schemeDatas, prefetching, trackType, id), keyIds, placeholder);
            sessions.put(drmInitData, drmSessionWrapper);
            openInternal(false, drmSessionWrapper);
            session = drmSessionWrapper;
        }
        return session;
    }

    /**
     * Returns the first crypto period index found among the init data entries, or -1 when none has
     * one.
     */
    private int getWidevineCryptoPeriodIndex(@NonNull DrmInitData drmInitData) {
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            final int index = getWidevineCryptoPeriodIndex(drmInitData.get(i));
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same search over already prepared scheme data, used for sessions that are stored with
     * converted entries.
     */
    private int getWidevineCryptoPeriodIndex(@NonNull List<DrmInitData.SchemeData> schemeDatas) {
        for (DrmInitData.SchemeData schemeData : schemeDatas) {
            final int index = getWidevineCryptoPeriodIndex(schemeData);
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Only entries with WIDEVINE_UUID are parsed. An index of 0, a missing header or an unparsable
     * header all yield -1, so index 0 cannot be told apart from "no crypto period".
     */
    private int getWidevineCryptoPeriodIndex(@NonNull DrmInitData.SchemeData schemeData) {
        if (SdkConsts.WIDEVINE_UUID.equals(schemeData.getUuid())) {
            final byte[] header = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.WIDEVINE_UUID);
            if (header != null) {
                try {
                    WidevineHeader.WidevineCencHeader widevineHeader = WidevineHeader.WidevineCencHeader.parseFrom(header);
                    return widevineHeader.cryptoPeriodIndex != 0 ? widevineHeader.cryptoPeriodIndex : -1;
                } catch (InvalidProtocolBufferNanoException e) {
                    Log.e(TAG, "Unable to parse Widevine header from given data!");
                }
            }
        }
        return -1;
    }

    /**
     * Looks for an existing session that can be reused for the given DRM init data.
     *
     * @param drmInitData
     * @return the {@link DrmSession} previously stored or null if any.
     */
    @Nullable
    private DrmSession<FrameworkMediaCrypto> maybeReuseSession(@NonNull DrmInitData drmInitData,
                                                               boolean prefetching, TrackOutput.Origin origin, int newType, @Nullable String newId) {
        // Lookup order: equal or overlapping init data, then a session holding one of the key IDs,
        // then a session whose DrmData supports the key ID. A key-ID match is rejected when the
        // crypto period differs or, for media segments, when track type and id are the same; in
        // single-session mode a media segment may also match by crypto period alone.
        DrmSessionWrapper drmSessionWrapper = findDrmSessionByDrmInitData(drmInitData);
        if (drmSessionWrapper == null) {
            // Computed once from the requested data and compared with the found session, for
            // example a request with index 5 is not served by a session whose scheme data has
            // index 4.
            int requestedCryptoPeriodIndex = getWidevineCryptoPeriodIndex(drmInitData);
            drmSessionWrapper = findDrmSessionInStoreByKeyId(drmInitData);
            if (drmSessionWrapper == null) {
                drmSessionWrapper = findDrmSessionInExtraDataByKeyId(drmInitData);
            }
            if (drmSessionWrapper != null) {
                int sessionCryptoPeriodIndex = getWidevineCryptoPeriodIndex(drmSessionWrapper.drmData.schemeDatas);
                Log.d(TAG, "Requested crypto period index = " + requestedCryptoPeriodIndex + ", found session with crypto period index = " + sessionCryptoPeriodIndex);
                if (requestedCryptoPeriodIndex != sessionCryptoPeriodIndex) {
                    Log.d(TAG, "No session to reuse, different crypto period");
                    return null;
                }
                Log.d(TAG, "DRM init data origin is " + origin);
                // For init data found in a media segment, an exact match of track type and id
                // means the track itself brought new init data, so a new session is opened instead
                // of reusing the one matched by key ID.
                if (origin == TrackOutput.Origin.MediaSegment) {
                    Log.d(TAG, "Requested track type = " + newType + ", found session with track type = " + drmSessionWrapper.drmData.trackType);
                    Log.d(TAG, "Requested id = " + newId + ", found session with id = " + drmSessionWrapper.drmData.trackId);
                    if (newType == drmSessionWrapper.drmData.trackType && Util.areEqual(newId, drmSessionWrapper.drmData.trackId)) {
                        Log.d(TAG, "No session to reuse, the same track type and id");
                        return null;
                    }
                }
            }
            if (drmSessionWrapper == null && (PlayerSDK.FORCE_SINGLE_DRM_SESSION || type == Type.Other)
                    && origin == TrackOutput.Origin.MediaSegment) {
                drmSessionWrapper = findDrmSessionByCryptoPeriodIndex(requestedCryptoPeriodIndex);
            }
        }

        // Released sessions are never handed out again; callers then open a new session.
        if (drmSessionWrapper == null || drmSessionWrapper.drmData.state == DrmSession.STATE_RELEASED) {
            Log.d(TAG, "No session to reuse");
            return null;
        }
        Log.d(TAG, "Reuse existing session with id " + DrmUtils.bytesToString(drmSessionWrapper.drmData.sessionId)
                + ", state is " + drmSessionWrapper.drmData.state);
        // A prefetch request only needs the session to exist, so the primary rotation below is
        // skipped for it.
        if (prefetching) {
            Log.d(TAG, "Ignoring requested prefetch as session exists and is valid");
        } else if (drmSessionWrapper.drmData.sessionId != null && Build.VERSION.SDK_INT < 23) {
            // Session id has been rotated. This only applies if key-rotation is not used and
            // on API < 23 as API >= 23 rotates session autonomously.
            if (!keyRotationEnabled && primarySessionId != null
                    && !Arrays.equals(drmSessionWrapper.drmData.sessionId, primarySessionId)) {
                // Close immediately (probably in most use cases still in state "opened" anyway, except maybe at start of periods).
                for (DrmSessionWrapper session : sessions.values()) {
                    if (Arrays.equals(session.drmData.sessionId, primarySessionId)) {
                        session.setState(DrmSession.STATE_RELEASED);
                        sessions.values().remove(session);
                        break;
                    }
                }
                // Below API 23 without key rotation, reusing a session other than the primary
                // closes the old primary synchronously and forgets its keys, then promotes the
                // reused session to primary and current session.
                keyMetadataStore.onSessionClosed(primarySessionId);
                closeDrmSession(primarySessionId, true);

                // Set new DRM session data and switch primary <-> secondary ID's.
                primarySessionId = drmSessionWrapper.drmData.sessionId;
                sessionId = primarySessionId;
                // If the promoted session was the additional one, that id is cleared so
                // closeInternal does not close the same CDM session twice.
                if (Arrays.equals(drmSessionWrapper.drmData.sessionId, additionalSessionId)) {
                    additionalSessionId = null;
                }
                drmSessionWrapper.drmData.isSecondary = false;
                return drmSessionWrapper;
            }
        }
        return drmSessionWrapper;
    }

    //region Session reuse methods

    @Nullable
    private DrmSessionWrapper findDrmSessionByDrmInitData(@NonNull DrmInitData drmInitData) {
        // Matches by map key equality first, then by equal scheme data, then by any shared scheme
        // data entry whose UUID also appears in the stored session's prepared scheme data.
        DrmSessionWrapper drmSessionWrapper = sessions.get(drmInitData);
        if (drmSessionWrapper != null) {
            Log.d(TAG, "Found existing session, equal DRM init data");
            return drmSessionWrapper;
        }
        for (Map.Entry<DrmInitData, DrmSessionWrapper> entry : sessions.entrySet()) {
            if (entry.getKey().hasEqualSchemeDatas(drmInitData)) {
                Log.d(TAG, "Found existing session, matching DRM init data");
                return entry.getValue();
            } else {
                // The stored scheme data may have been generated or converted by
                // prepareSchemeDatas, so the UUID of the shared entry is checked against it before
                // the match counts.
                final UUID matchId = getMatchingSchemeDataUUID(entry.getKey(), drmInitData);
                if (matchId != null) {
                    drmSessionWrapper = entry.getValue();
                    for (int i = 0; i < drmSessionWrapper.drmData.schemeDatas.size(); i++) {
                        final DrmInitData.SchemeData schemeData = drmSessionWrapper.drmData.schemeDatas.get(i);
                        if (schemeData.getUuid().equals(matchId)) {
                            Log.d(TAG, "Found existing session, matching DRM init data");
                            return drmSessionWrapper;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionByCryptoPeriodIndex(int requestedCryptoPeriodIndex) {
        // -1 means the request has no crypto period, so nothing is matched; sessions without an
        // index are skipped as well.
        if (requestedCryptoPeriodIndex != -1) {
            for (DrmSessionWrapper sessionWrapper : sessions.values()) {
                final int sessionCryptoPeriodIndex = getWidevineCryptoPeriodIndex(sessionWrapper.drmData.schemeDatas);
                if (sessionCryptoPeriodIndex != -1 && requestedCryptoPeriodIndex == sessionCryptoPeriodIndex) {
                    Log.d(TAG, "Found existing session, matching crypto period");
                    return sessionWrapper;
                }
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionInStoreByKeyId(@NonNull DrmInitData drmInitData) {
        // Tries every key ID of every entry in order and returns the first session that
        // keyMetadataStore has recorded for it.
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.keyIds != null) {
                for (UUID kid : schemeData.keyIds) {
                    DrmSessionWrapper drmSessionWrapper = findDrmSessionInStoreByKeyId(kid);
                    if (drmSessionWrapper != null) {
                        return drmSessionWrapper;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionInStoreByKeyId(@NonNull UUID keyId) {
        // The store only knows session ids, so the stored wrapper holding that id is looked up;
        // released and placeholder sessions are skipped so they are never reused.
        byte[] sessionId = keyMetadataStore.getSessionId(keyId);
        if (sessionId != null) {
            for (DrmSessionWrapper session : sessions.values()) {
                if (session.drmData.state == DrmSession.STATE_RELEASED) {
                    continue;
                }
                if (session.placeholder) {
                    continue;
                }
                if (Arrays.equals(session.drmData.sessionId, sessionId)) {
                    Log.d(TAG, "Found existing session, key id is ready");
                    return session;
                }
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionInExtraDataByKeyId(@NonNull DrmInitData drmInitData) {
        // Unlike the store lookup, this also skips sessions in STATE_ERROR, and matches on the key
        // IDs of the session's own scheme data or on the key IDs returned by its last license
        // response.
        for (DrmSessionWrapper session : sessions.values()) {
            if (session.drmData.state == DrmSession.STATE_RELEASED
                    || session.drmData.state == DrmSession.STATE_ERROR) {
                continue;
            }
            if (session.placeholder) {
                continue;
            }
            if (session.drmData.supports(drmInitData)) {
                Log.d(TAG, "Found existing session, matching response data");
                return session;
            }
        }
        return null;
    }

    @Nullable
    private UUID getMatchingSchemeDataUUID(@NonNull DrmInitData d1, @NonNull DrmInitData d2) {
        // Returns the UUID of the first scheme data entry that appears in both init data objects,
        // or null when they share none.
        for (int i = 0; i < d1.schemeDataCount; i++) {
            for (int j = 0; j < d2.schemeDataCount; j++) {
                if (d1.get(i).equals(d2.get(j))) {
                    return d1.get(i).getUuid();
                }
            }
        }
        return null;
    }

    //endregion

    //region Offline License Methods

    @Override
    public synchronized void load(DrmInitData initVideo, DrmInitData initAudio) throws Exception {
        if (callback == null) {
            Log.e(TAG, "Unable to store offline key: no loader callback specified!");
            return;
        }
        if (sessionId == null) {
            try {
                sessionId = openDrmSession();
            } catch (Exception e) {
                // UnsupportedSchemeException cannot be solved by provisioning, so it is rethrown
                // unchanged; any failure in the provisioning retry becomes a ProvisionException.
                if (e instanceof UnsupportedSchemeException) {
                    throw e;
                }
                try {
                    final ExoMediaDrm.ProvisionRequest provisionRequest = mediaDrm.getProvisionRequest();
                    final byte[] response = callback.executeProvisionRequest(uuid, provisionRequest);
                    mediaDrm.provideProvisionResponse(response);
                    sessionId = openDrmSession();
                } catch (Exception retry) {
                    throw new ProvisioningManager.ProvisionException(retry);
                }
            }
        }
        int type = ExoMediaDrm.KEY_TYPE_STREAMING;
        if (isOfflineSupported()) {
            type = ExoMediaDrm.KEY_TYPE_OFFLINE;
        }
        Log.d(TAG, "License request key type: " + (type == ExoMediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming"));
        boolean hasResult = false;
        // A null type loads both; Type.Audio loads only audio; any other type loads only video.
        // For example, an Audio manager given both init data ignores initVideo.
        if (initVideo != null && (this.type == null || this.type != Type.Audio)) {
            Log.i(TAG, "Load license with video init data");
            hasResult |= load(initVideo, type);
        }
        if (initAudio != null && (this.type == null || this.type == Type.Audio)) {
            Log.i(TAG, "Load license with audio init data");
            hasResult |= load(initAudio, type);
        }
        // Fallback for audio-only content: when nothing was loaded and there is no video init
        // data, audio is loaded regardless of the manager's type, for example for a Video manager
        // with only initAudio.
        if (!hasResult && initVideo == null && initAudio != null) {
            Log.i(TAG, "Load license with audio-only init data");
            hasResult = load(initAudio, type);
        }
        if (hasResult) {
            Log.i(TAG, "License data loaded");
        }
    }

    @Override
    public synchronized void remove() throws Exception {
        // Sends a KEY_TYPE_RELEASE request for the stored key set and deletes the stored entry
        // only when the CDM returns an empty key set id; a missing configuration, offline id or
        // stored entry throws IllegalStateException.
        if (drmConfiguration != null && drmConfiguration.offlineId != null) {
            final DrmKeyStorage drmKeyStorage = getFromKeyStore();
            if (drmKeyStorage != null && drmKeyStorage.keySetId != null) {
                ExoMediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(drmKeyStorage.keySetId,
                        null, ExoMediaDrm.KEY_TYPE_RELEASE, optionalKeyRequestParameters);
                final byte[] response = callback.executeKeyRequest(uuid, keyRequest);
                final byte[] keySetId = mediaDrm.provideKeyResponse(drmKeyStorage.keySetId, response);
                if (keySetId.length == 0) {
                    keyMetadataStore.removeKeys(drmKeyStorage.keySetId);
                    PlayerSDK.DEFAULT_KEY_STORE.delete(drmConfiguration.offlineId);
                }
            } else {
                throw new IllegalStateException("Cannot find the key for offlineId "
                        + drmConfiguration.offlineId + " in the KeyStore");
            }
        } else {
            throw new IllegalStateException("DrmConfiguration must be set and contain a non-null offline id in order to remove a license.");
        }
    }

    /**
     * Builds the stored entry with timing data when the callback reports the server date of its
     * last request. offset is local minus server time, so local 10000 and server 9000 give 1000.
     * Expiry is server date plus remaining seconds times 1000: date 1000000 and 3600 s give
     * 4600000. Without a server date, a duration or a parsable value, the entry has no timing
     * information.
     */
    private DrmKeyStorage getKeyStorage(byte[] keySetId) {
        if (callback instanceof LicenseServerTimeProvider) {
            final long date = ((LicenseServerTimeProvider) callback).getServerDateForLastRequest();
            if (date > 0) {
                final long localDate = System.currentTimeMillis();
                final long localElapsedDate = SystemClock.elapsedRealtime();

                final long offset = localDate - date;
                Log.i(TAG, "serverToLocalOffset: " + offset);
                //We need to query status after server date obtained from license request
                final Map<String, String> keyStatus = queryKeyStatus();
                final String durationStr = keyStatus.get("LicenseDurationRemaining");
                if (durationStr != null) {
                    try {
                        long durationRemaining = Long.parseLong(durationStr);
                        durationRemaining = maybeUpdateLicenseDurationRemaining(durationRemaining, keyStatus);

                        long expiryDate = Long.MAX_VALUE;
                        // Leaves expiryDate at Long.MAX_VALUE for very large durations, such as
                        // the Long.MAX_VALUE that marks an unlimited offline license.
                        if (durationRemaining < Long.MAX_VALUE / 1000 + date) {
                            expiryDate = date + durationRemaining * 1000;
                        }
                        return new DrmKeyStorage(keySetId, offset, expiryDate, localDate, localElapsedDate, (byte) 0);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Could not parse LicenseDurationRemaining, " + e);
                    }
                }
            } else {
                Log.i(TAG, "Can't save key timing info, server date: " + date);
            }
        }
        return DrmKeyStorage.createWithoutTimingInfo(keySetId);
    }

    private long maybeUpdateLicenseDurationRemaining(long durationRemaining, @NonNull Map<String, String> keyStatus) {
        // An offline license reporting 0 seconds left while "PlayAllowed" parses as true
        // (case-insensitively) is turned into Long.MAX_VALUE; any other value is returned
        // unchanged.
        if (durationRemaining == 0) {
            // An offline license that allows playback but reports no remaining duration is treated as unlimited
            if ("Offline".equals(keyStatus.get("LicenseType"))) {
                final String playAllowed = keyStatus.get("PlayAllowed");
                if (playAllowed != null && Boolean.parseBoolean(playAllowed)) {
                    durationRemaining = Long.MAX_VALUE;
                    Log.w(TAG, "Updated license duration remaining to " + durationRemaining);
                }
            }
        }
        return durationRemaining;
    }

    /**
     * Loads one license into the current sessionId; returns false without a callback or usable
     * scheme data, and true once a key response was accepted, even when storing it offline fails.
     */
    private boolean load(DrmInitData init, int type) throws Exception {
        if (callback == null) {
            Log.e(TAG, "Unable to store offline key: no loader callback specified!");
            return false;
        }

        final List<DrmInitData.SchemeData> datas = prepareSchemeDatas(init);
        if (datas.isEmpty()) {
            Log.e(TAG, "Unable to store offline key: no init data found!");
            return false;
        }

        final UUID[] keyIds = prepareDefaultKeyIds(init);

        // The key request is built before the network call; key metadata is told the session was
        // created with these IDs and, after the response arrives, that keys were requested for
        // them.
        final ExoMediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(sessionId, datas, type,
                optionalKeyRequestParameters);
        if (keyIds != null) {
            keyMetadataStore.onSessionCreatedWithKeys(sessionId, keyIds);
        }
        final byte[] response = callback.executeKeyRequest(uuid, keyRequest);
        if (keyIds != null) {
            keyMetadataStore.onKeyRequestWithKeys(sessionId, keyIds);
        }
        byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, response);
        playerController.getPlayerListeners().fireLicenseKeysLoaded();
        // Without CDM key status events, the key IDs reported by an ExtendedMediaDrmCallback, or
        // "no info", are the only way keyMetadataStore learns which keys this session holds.
        if (!CDM_KEY_STATUS_ENABLED) {
            if (callback instanceof ExtendedMediaDrmCallback) {
                List<UUID> kids = ((ExtendedMediaDrmCallback) callback).getSupportedKeyIdsForLastRequest();
                keyMetadataStore.onKeyResponseWithKeys(sessionId, kids);
            } else {
                keyMetadataStore.onKeyResponseWithNoInfo(sessionId);
            }
        }
        if (!storeOfflineKey(keySetId)) {
            Log.e(TAG, "Failed to store license");
        }
        return true;
    }

    //endregion

    //region Extraction key ids from DRM data

    @Nullable
    private UUID[] prepareDefaultKeyIds(@NonNull DrmInitData drmInitData) {
        // Returns the key IDs of the first scheme data entry that has any, or null when no entry
        // lists key IDs.
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.keyIds != null) {
                return schemeData.keyIds;
            }
        }
        return null;
    }

    /**
     * Prefers the key IDs from the init data the session was created with, otherwise parses them
     * from the prepared scheme data; returns null instead of an empty array.
     */
    @Nullable
    private UUID[] getKeyIds(DrmSessionWrapper session) {
        // Prefer the default key ids, otherwise extract them from the scheme data
        if (session.defaultKeyIds != null) {
            return session.defaultKeyIds;
        }

        if (!session.drmData.schemeDatas.isEmpty()) {
            final ArrayList<UUID> extractedKeyIds = extractKeyIds(session.drmData.schemeDatas);
            if (!extractedKeyIds.isEmpty()) {
                return extractedKeyIds.toArray(new UUID[extractedKeyIds.size()]);
            }
        }
        return null;
    }

    /**
     * Only WIDEVINE_UUID and PLAYREADY_UUID headers are parsed, at most one key ID per entry;
     * other UUIDs are logged and skipped.
     */
    @NonNull
    private ArrayList<UUID> extractKeyIds(@NonNull List<DrmInitData.SchemeData> schemeDatas) {
        // Extract key IDs from Widevine and PlayReady headers
        final ArrayList<UUID> keyIds = new ArrayList<>();
        for (DrmInitData.SchemeData schemeData : schemeDatas) {
            if (SdkConsts.WIDEVINE_UUID.equals(schemeData.getUuid())) {
                UUID keyId = DrmUtils.getKIDFromWidevineSchemeData(schemeData);
                if (keyId != null) {
                    keyIds.add(keyId);
                }
            } else if (SdkConsts.PLAYREADY_UUID.equals(schemeData.getUuid())) {
                UUID keyId = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
                if (keyId != null) {
                    keyIds.add(keyId);
                }
            } else {
                Log.w(TAG, "Parsing UUID = " + schemeData.getUuid() + " is not supported");
            }
        }
        return keyIds;
    }

    //endregion

    //region Scheme data preparation

    /**
     * Generates PlayReady or Wiseplay scheme data from Widevine scheme data
     */
    @Nullable
    private DrmInitData.SchemeData buildSchemeDataFromWidevine(@NonNull DrmInitData.SchemeData schemeData) {
        // Used when this manager's UUID is PLAYREADY_UUID or WISEPLAY_UUID and only Widevine data
        // exists. The Widevine payload, or the raw data when no PSSH box can be parsed, is
        // rewrapped into a header for this scheme with a license URL. Returns null without data,
        // without a URL or when header generation fails.
        if (schemeData.data == null) {
            return null;
        }
        Log.i(TAG, "Using Widevine data to generate header for " + uuid);
        byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.WIDEVINE_UUID);
        if (psshData == null) {
            psshData = schemeData.data;
        }
        // The configured URL wins; only without it is a license URL chosen from the scheme data,
        // and only that chosen entry is carried into the generated scheme data.
        String url = drmConfiguration.url;
        DrmInitData.Laurl laurl = null;
        if (url == null) {
            laurl = DrmInitData.selectLaurl(schemeData.dashifLaurls);
            if (laurl != null) {
                url = laurl.url;
            }
        }
        if (url == null) {
            Log.w(TAG, "Unable to create header without url");
            return null;
        }
        byte[] pssh = null;
        if (uuid.equals(SdkConsts.PLAYREADY_UUID)) {
            final byte[] header = DrmUtils.generatePlayreadyHeader(psshData, url);
            if (header != null) {
                pssh = PsshAtomUtil.buildPsshAtom(SdkConsts.PLAYREADY_UUID, header);
            } else {
                Log.w(TAG, "Unable to create Playready header from Widevine data!");
            }
        } else if (uuid.equals(SdkConsts.WISEPLAY_UUID)) {
            final byte[] header = DrmUtils.generateWiseplayHeader(psshData, url);
            if (header != null) {
                pssh = PsshAtomUtil.buildPsshAtom(SdkConsts.WISEPLAY_UUID, header);
            } else {
                Log.w(TAG, "Unable to create Wiseplay header from Widevine data!");
            }
        }
        if (pssh == null) {
            return null;
        }
        return new DrmInitData.SchemeData(uuid, null, schemeData.mimeType, pssh, null,
                laurl != null ? new DrmInitData.Laurl[]{laurl} : null, schemeData.dashifAuthzurls);
    }

    /**
     * Collects the scheme data for this manager's uuid, generating it from other DRM systems'
     * data where needed.
     */
    @NonNull
    private List<DrmInitData.SchemeData> prepareSchemeDatas(@NonNull DrmInitData drmInitData) {
        // Builds this manager's scheme data in stages: direct matches; otherwise entries generated
        // from another scheme's data; Widevine entries without payload replaced by a header built
        // from their first key ID; PSSH boxes stripped where devices need the bare payload. The
        // result may be empty, which callers treat as unsupported.
        final ArrayList<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            final DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.matches(uuid)) {
                schemeDatas.add(schemeData);
            }
        }
        if (schemeDatas.isEmpty()) {
            // Generates one Widevine entry per PlayReady entry whose key ID can be extracted;
            // entries without a key ID produce nothing.
            if (uuid.equals(SdkConsts.WIDEVINE_UUID)) {
                // Generate a Widevine header from PlayReady data
                for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                    final DrmInitData.SchemeData schemeData = drmInitData.get(i);
                    if (schemeData.matches(SdkConsts.PLAYREADY_UUID) && schemeData.data != null) {
                        final UUID cencKeyId = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
                        Log.i(TAG, "Using PlayReady data to generate Widevine Header for key id: " + cencKeyId);
                        if (cencKeyId != null) {
                            // With a DrmTodayConfiguration the header includes the key ID bytes,
                            // the merchant and the value "default"; otherwise empty values are
                            // used.
                            byte[] wvInitData = drmTodayConfiguration != null
                                    ? DrmUtils.generateWidvineCencHeader(cencKeyId, DrmUtils.getBytes(cencKeyId),
                                    drmTodayConfiguration.merchant, "default")
                                    : DrmUtils.generateWidvineCencHeader(cencKeyId, new byte[0], "", "");
                            wvInitData = PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, wvInitData);
                            schemeDatas.add(new DrmInitData.SchemeData(uuid, schemeData.mimeType, wvInitData));
                        }
                    }
                }
            } else if (uuid.equals(SdkConsts.PLAYREADY_UUID) || uuid.equals(SdkConsts.WISEPLAY_UUID)) {
                // Generate a PlayReady or Wiseplay header from Widevine data
                for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                    // Each Widevine entry is converted separately; entries that cannot be
                    // converted are dropped.
                    final DrmInitData.SchemeData schemeData = drmInitData.get(i);
                    if (schemeData.matches(SdkConsts.WIDEVINE_UUID)) {
                        final DrmInitData.SchemeData generatedSchemeData = buildSchemeDataFromWidevine(schemeData);
                        if (generatedSchemeData != null) {
                            schemeDatas.add(generatedSchemeData);
                        }
                    }
                }
            }
        }
        // Stops early, before the Widevine replacement and the device adjustments, because there
        // is nothing to adjust.
        if (schemeDatas.isEmpty()) {
            Log.d(TAG, "Unable to prepare scheme init data as it is empty");
            return schemeDatas;
        }
        if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            // Replace Widevine scheme data without payload by a header generated from the key id
            final ListIterator<DrmInitData.SchemeData> iterator = schemeDatas.listIterator();
            while (iterator.hasNext()) {
                DrmInitData.SchemeData schemeData = iterator.next();
                // Entries without payload are removed; if they list key IDs a header is generated
                // from the first one and inserted at the same position. ListIterator.add inserts
                // before the cursor, so the new entry is not visited again by this loop.
                if (schemeData.data == null) {
                    iterator.remove();
                    if (schemeData.keyIds != null && schemeData.keyIds.length != 0) {
                        Log.i(TAG, "Generating Widevine Header for KID: " + schemeData.keyIds[0]);
                        byte[] wvInitData = drmTodayConfiguration != null
                                ? DrmUtils.generateWidvineCencHeader(schemeData.keyIds[0],
                                DrmUtils.getBytes(schemeData.keyIds[0]), drmTodayConfiguration.merchant, "default")
                                : DrmUtils.generateWidvineCencHeader(schemeData.keyIds[0], new byte[0], "", "");
                        wvInitData = PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, wvInitData);
                        schemeData = new DrmInitData.SchemeData(uuid, null, "video/mp4", wvInitData, schemeData.keyIds,
                                schemeData.dashifLaurls, schemeData.dashifAuthzurls);
                    }
                    if (schemeData.data != null) {
                        iterator.add(schemeData);
                    }
                }
            }
        }
        if (schemeDatas.isEmpty()) {
            Log.d(TAG, "Unable to prepare scheme init data as it is empty");
            return schemeDatas;
        }
        // Below API 21 the Widevine PSSH box is replaced by its scheme-specific payload; entries
        // whose box cannot be parsed are kept as they are.
        if (Util.SDK_INT < 21 && SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            // Older Widevine CDMs expect the scheme specific data without the PSSH atom
            final ListIterator<DrmInitData.SchemeData> iterator = schemeDatas.listIterator();
            while (iterator.hasNext()) {
                final DrmInitData.SchemeData schemeData = iterator.next();
                final byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.WIDEVINE_UUID);
                if (psshData == null) {
                    continue;
                }
                iterator.remove();
                iterator.add(new DrmInitData.SchemeData(uuid, schemeData.mimeType, psshData));
            }
        }
        // Same unwrapping for PLAYREADY_UUID, limited to one specific device manufacturer and
        // model prefix read from Build.
        if (SdkConsts.PLAYREADY_UUID.equals(uuid) && Build.MANUFACTURER.equals("Amazon")
                && Build.MODEL.startsWith("AFT")) {
            // These devices expect the PlayReady object without the PSSH atom
            final ListIterator<DrmInitData.SchemeData> iterator = schemeDatas.listIterator();
            while (iterator.hasNext()) {
                final DrmInitData.SchemeData schemeData = iterator.next();
                final byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.PLAYREADY_UUID);
                if (psshData == null) {
                    continue;
                }
                iterator.remove();
                iterator.add(new DrmInitData.SchemeData(uuid, schemeData.mimeType, psshData));
            }
        }
        // Only logs the key ID of each Widevine entry, or a warning when it cannot be extracted;
        // the list is not changed.
        if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            for (DrmInitData.SchemeData schemeData : schemeDatas) {
                if (schemeData.data != null) {
                    final UUID kid = DrmUtils.getKIDFromWidevineSchemeData(schemeData);
                    if (kid == null) {
                        Log.w(TAG, "Unable to extract KID from Widevine header!");
                        continue;
                    }
                    Log.i(TAG, "Widevine KID: " + kid);
                }
            }
        }
        return schemeDatas;
    }

    //endregion

    //region Session Open/Close

    private void openInternal(boolean allowProvisioning, @NonNull DrmSessionWrapper drmSessionWrapper) {
        // Opens a CDM session for the wrapper. With a primary present and key rotation,
        // prefetching or renewal, it opens a secondary session; otherwise the existing primary is
        // released first and a new primary becomes the current session. Then it creates the
        // MediaCrypto, records key IDs and posts the key request. NotProvisionedException starts
        // provisioning only when allowed, leaving the session opening.
        Log.d(TAG, "Opening session, allow provisioning is " + allowProvisioning);
        try {
            Log.d(TAG, "Primary session id is "
                    + (primarySessionId != null ? DrmUtils.bytesToString(primarySessionId) : "not yet created"));
            byte[] id;
            if (primarySessionId != null && (keyRotationEnabled || drmSessionWrapper.drmData.prefetching.get()
                    || drmConfiguration.renewalEnabled())) {
                // Open an additional session next to the primary one
                id = openDrmSession();
                drmSessionWrapper.drmData.isSecondary = true;
            } else {
                // The old primary is released, removed from sessions and closed synchronously, so
                // its CDM session is gone before the new one is opened in its place.
                if (primarySessionId != null) {
                    Log.d(TAG, "Closing primary session as not using key rotation");
                    for (DrmSessionWrapper session : sessions.values()) {
                        if (Arrays.equals(session.drmData.sessionId, primarySessionId)) {
                            session.setState(DrmSession.STATE_RELEASED);
                            sessions.values().remove(session);
                            break;
                        }
                    }
                    keyMetadataStore.onSessionClosed(primarySessionId);
                    closeDrmSession(primarySessionId, true);
                }
                primarySessionId = openDrmSession();
                id = primarySessionId;
                this.sessionId = id;
            }
            drmSessionWrapper.drmData.sessionId = id;
            // The MediaCrypto is created before the state change so a session that reports itself
            // opened already has a crypto object.
            drmSessionWrapper.mediaCrypto = mediaDrm.createMediaCrypto(id);
            // Session is opened
            drmSessionWrapper.setState(3);
            // Key metadata is recorded before the key request so a lookup by key ID finds this
            // session while its license is still pending.
            if (drmSessionWrapper.drmData.sessionId != null) {
                final UUID[] keyIds = getKeyIds(drmSessionWrapper);
                if (keyIds != null) {
                    keyMetadataStore.onSessionCreatedWithKeys(drmSessionWrapper.drmData.sessionId, keyIds);
                }
            }
            postKeyRequest(drmSessionWrapper, optionalKeyRequestParameters, drmSessionWrapper.disableRestoringOfflineKey);
        } catch (Exception e) {
            // After provisioning, postKeyRequest() finds the still-opening session without a
            // session id and calls openInternal again with provisioning disallowed, so
            // provisioning is triggered at most once per opening chain.
            if (e instanceof NotProvisionedException) {
                if (allowProvisioning) {
                    drmSessionWrapper.setState(DrmSession.STATE_OPENING);
                    postProvisionRequest();
                } else {
                    drmSessionWrapper.setState(DrmSession.STATE_ERROR);
                    onError(e);
                }
            } else {
                drmSessionWrapper.setState(DrmSession.STATE_ERROR);
                onError(e);
            }
        }
    }

    /**
     * Only NotProvisionedException passes through; any other failure is wrapped in
     * BranovexMediaDrmException.
     */
    private byte[] openDrmSession() throws NotProvisionedException, BranovexMediaDrm.BranovexMediaDrmException {
        // Counts every attempt, including failed ones. NotProvisionedException is passed through
        // so callers can provision; anything else is wrapped with error code 0.
        openSessionCounter++;
        final byte[] id;
        try {
            id = mediaDrm.openSession();
        } catch (Exception exception) {
            if (exception instanceof NotProvisionedException) {
                throw (NotProvisionedException) exception;
            }
            throw new BranovexMediaDrm.BranovexMediaDrmException(0, exception);
        }
        Log.d(TAG, "Opened DRM session " + DrmUtils.bytesToString(id) + " Open sessions: " + openSessionCounter);
        return id;
    }

    /**
     * Also clears placeholderSession when its CDM session is the one closed, so
     * acquirePlaceholderSession can create a new one.
     */
    private void closeDrmSession(byte[] id, boolean sync) {
        openSessionCounter--;
        if (placeholderSession instanceof DrmSessionWrapper
                && Arrays.equals(id, ((DrmSessionWrapper) placeholderSession).drmData.sessionId)) {
            Log.d(TAG, "Release placeholder session");
            placeholderSession = null;
        }
        // The synchronous close is used when a session is replaced and a new one is opened right
        // after; teardown paths close asynchronously.
        if (sync) {
            mediaDrm.closeSessionSync(id);
            Log.d(TAG, "Closed DRM session (sync) " + DrmUtils.bytesToString(id) + " Open sessions: " + openSessionCounter);
        } else {
            mediaDrm.closeSession(id);
            Log.d(TAG, "Closed DRM session (async) " + DrmUtils.bytesToString(id) + " Open sessions: " + openSessionCounter);
        }
    }

    /**
     * First stops all handlers and quits the request thread so no queued request or response
     * touches sessions during teardown. Then it closes every extra session, clears the key store
     * and the map, closes the additional and primary sessions, resets the callback and forgets the
     * restored offline id.
     */
    private void closeInternal() {
        Log.d(TAG, "Close DRM session manager");
        if (mediaDrmHandler != null) {
            mediaDrmHandler.removeCallbacksAndMessages(null);
        }
        if (postResponseHandler != null) {
            postResponseHandler.removeCallbacksAndMessages(null);
        }
        if (postRequestHandler != null) {
            postRequestHandler.removeCallbacksAndMessages(null);
            postRequestHandler = null;
        }
        if (requestHandlerThread != null) {
            requestHandlerThread.quit();
            requestHandlerThread = null;
        }
        DrmSessionWrapper primarySession = null;
        DrmSessionWrapper additionalSession = null;
        // Sessions other than the primary and additional ones are closed here unless already
        // released or in error; the wrappers of the primary and additional ids are remembered so
        // their state can be set after the map is cleared.
        for (Map.Entry<DrmInitData, DrmSessionWrapper> entry : sessions.entrySet()) {
            final DrmData drmData = entry.getValue().drmData;
            final byte[] id = drmData.sessionId;
            if (id != null && id != additionalSessionId && id != primarySessionId
                    && drmData.state != DrmSession.STATE_RELEASED && drmData.state != DrmSession.STATE_ERROR) {
                Log.d(TAG, "Closing additional session " + DrmUtils.bytesToString(id));
                keyMetadataStore.onSessionClosed(id);
                entry.getValue().setState(DrmSession.STATE_RELEASED);
                closeDrmSession(id, false);
            }
            if (id == primarySessionId) {
                primarySession = entry.getValue();
            } else if (id == additionalSessionId) {
                additionalSession = entry.getValue();
            }
        }
        // Clearing both before closing the main sessions means no lookup can return these
        // wrappers; lastException is reset so a new session starts without the old error.
        keyMetadataStore.clear();
        sessions.clear();
        lastException = null;
        if (additionalSessionId != null) {
            Log.d(TAG, "Closing secondary session " + DrmUtils.bytesToString(additionalSessionId));
            keyMetadataStore.onSessionClosed(additionalSessionId);
            if (additionalSession != null) {
                additionalSession.setState(DrmSession.STATE_RELEASED);
            }
            closeDrmSession(additionalSessionId, false);
            additionalSessionId = null;
        }
        if (primarySessionId != null) {
            Log.d(TAG, "Closing primary session " + DrmUtils.bytesToString(primarySessionId));
            keyMetadataStore.onSessionClosed(primarySessionId);
            if (primarySession != null) {
                primarySession.setState(DrmSession.STATE_RELEASED);
            }
            closeDrmSession(primarySessionId, false);
            primarySessionId = null;
        }
        if (callback != null && callback instanceof ExtendedMediaDrmCallback) {
            ((ExtendedMediaDrmCallback) callback).reset();
        }
        // After teardown the next offline session must call restoreKeys again instead of assuming
        // the keys are still loaded.
        restoredOfflineId = null;
    }

    //endregion

    //region Events Handlers

    private class MediaDrmEventListener implements ExoMediaDrm.OnEventListener<FrameworkMediaCrypto> {

        /**
         * Key expiry is handled directly on the calling thread by every wrapper with that session
         * id; renewable sessions ignore it. Other events are forwarded to the playback looper only
         * while that thread is alive, otherwise they are logged and dropped.
         */
        @Override
        public void onEvent(ExoMediaDrm mediaDrm, byte[] sessionId, int event, int extra, byte[] data) {
            if (event == ExoMediaDrm.EVENT_KEY_EXPIRED) {
                for (DrmSessionWrapper drmSessionWrapper : sessions.values()) {
                    if (Arrays.equals(sessionId, drmSessionWrapper.drmData.sessionId)) {
                        drmSessionWrapper.onKeyExpired();
                    }
                }
            } else {
                if (playbackLooper != null && mediaDrmHandler != null
                        && playbackLooper.getThread().isAlive()) {
                    mediaDrmHandler.sendEmptyMessage(event);
                } else {
                    if (event == ExoMediaDrm.EVENT_PROVISION_REQUIRED) {
                        Log.i(TAG, "Ignoring EVENT_PROVISION_REQUIRED event in MediaDrmEventListener");
                    } else {
                        Log.w(TAG, "Unexpected event in MediaDrmEventListener: " + event);
                    }
                }
            }
        }
    }

    private class MediaDrmKeyStatusListener implements ExoMediaDrm.OnKeyStatusChangeListener<FrameworkMediaCrypto> {

        /**
         * Runs on the MediaDrm callback thread, so it locks the manager to update key states
         * consistently with synchronized session requests.
         */
        @Override
        public void onKeyStatusChange(ExoMediaDrm<? extends FrameworkMediaCrypto> mediaDrm, byte[] sessionId, List<ExoMediaDrm.KeyStatus> keyStatuses, boolean hasNewUsableKey) {
            synchronized (BranovexDrmSessionManager.this) {
                keyMetadataStore.onKeyResponseWithKeyInfo(sessionId, keyStatuses);
            }
        }
    }

    //endregion

    //region Provisioning Methods

    private void postProvisionRequest() {
        // allowProvisioning keeps only one provisioning request running. Results of
        // ProvisioningManager are posted to the playback looper, and only while that thread is
        // alive.
        if (!allowProvisioning) {
            return;
        }
        allowProvisioning = false;

        ProvisioningManager.sendProvisionRequest(uuid, mediaDrm, callback, new ProvisioningManager.ProvisionedCallback() {
            @Override
            public void onError(ProvisioningManager.ProvisionException e) {
                // Re-enabled before scheduling the retry so that MSG_RETRY_PROVISION can call
                // postProvisionRequest again.
                allowProvisioning = true;
                //a rejection by the DRM server is not retried
                final DrmTodayException drmTodayException = e == null ? null : Validate.instanceOf(e.getCause(), DrmTodayException.class);
                // Failures without a DrmTodayException cause, or with any error code other than 8,
                // are retried with the provisioning counter's delay; when attempt() returns -1 or
                // the code is 8, the exception is passed to onProvisionResponse.
                if (drmTodayException == null || drmTodayException.getErrorCode() != 8) {
                    //try to retry provisioning
                    final long delay = provisioningRetryCounter.attempt();
                    if (delay != -1) {
                        Message message = postResponseHandler.obtainMessage(MSG_RETRY_PROVISION);
                        postResponseHandler.sendMessageDelayed(message, delay);
                    } else {
                        if (playbackLooper.getThread().isAlive()) {
                            postResponseHandler.obtainMessage(MSG_PROVISION, e).sendToTarget();
                        }
                    }
                } else {
                    if (playbackLooper.getThread().isAlive()) {
                        postResponseHandler.obtainMessage(MSG_PROVISION, e).sendToTarget();
                    }
                }

            }

            @Override
            public void onSuccess(Object response) {
                if (playbackLooper.getThread().isAlive()) {
                    postResponseHandler.obtainMessage(MSG_PROVISION, response).sendToTarget();
                }
            }
        });
    }

    /**
     * Handles three result shapes on the playback looper: null means already applied, so key
     * requests continue; an Exception puts every session into STATE_ERROR; a byte array is given
     * to the MediaDrm before key requests continue.
     */
    private void onProvisionResponse(Object response) {
        if (response == null) {
            // The response was handled successfully by the provisioning manager.
            postKeyRequest();
            return;
        }

        if (response instanceof Exception) {
            for (DrmSessionWrapper session : sessions.values()) {
                session.setState(DrmSession.STATE_ERROR);
            }
            onError((Exception) response);
            return;
        }
        try {
            mediaDrm.provideProvisionResponse((byte[]) response);
            postKeyRequest();
        } catch (Exception e) {
            // A server denial of the provisioning response puts every session into STATE_ERROR and
            // records a ProvisionException.
            if (e instanceof DeniedByServerException) {
                for (DrmSessionWrapper session : sessions.values()) {
                    session.setState(DrmSession.STATE_ERROR);
                }
                onError(new ProvisioningManager.ProvisionException(e));
            }
        }
    }

    //endregion

    //region Key Requests

    private static class RequestWrapper {

        /**
         * Carries one key request from the playback looper to the request thread and back;
         * responseData is set on the request thread to either the response bytes or the exception.
         */
        final ExoMediaDrm.KeyRequest keyRequest;
        final DrmSessionWrapper drmSessionWrapper;
        final HashMap<String, String> optionalKeyRequestParameters;
        final int keyType;
        Object responseData;

        private RequestWrapper(ExoMediaDrm.KeyRequest keyRequest, DrmSessionWrapper drmSessionWrapper, HashMap<String, String> optionalKeyRequestParameters, int keyType) {
            this.keyRequest = keyRequest;
            this.drmSessionWrapper = drmSessionWrapper;
            this.optionalKeyRequestParameters = optionalKeyRequestParameters;
            this.keyType = keyType;
        }

        /**
         * Builds the key request from the session's id and prepared scheme data on the calling
         * thread; throws NotProvisionedException so postKeyRequest can start provisioning.
         */
        static RequestWrapper createKeyRequest(BranovexMediaDrm mediaDrm, DrmSessionWrapper drmSessionWrapper, int keyType,
                                               HashMap<String, String> optionalKeyRequestParameters) throws NotProvisionedException {
            ExoMediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(drmSessionWrapper.drmData.sessionId,
                    drmSessionWrapper.drmData.schemeDatas, keyType,
                    optionalKeyRequestParameters);
            return new RequestWrapper(keyRequest, drmSessionWrapper, optionalKeyRequestParameters, keyType);
        }
    }

    @SuppressLint("HandlerLeak")
    private class PostKeyRequestHandler extends Handler {

        public PostKeyRequestHandler(Looper backgroundLooper) {
            super(backgroundLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Without a callback, queued requests are dropped and no response ever reaches
            // onKeyResponse.
            if (BranovexDrmSessionManager.this.callback == null) {
                return;
            }
            RequestWrapper request = (RequestWrapper) msg.obj;
            Object response;
            try {
                switch (msg.what) {
                    case MSG_KEYS:
                        response = BranovexDrmSessionManager.this.callback.executeKeyRequest(BranovexDrmSessionManager.this.uuid, request.keyRequest);
                        // A success resets the shared counter, so the next failure starts counting
                        // attempts from the beginning.
                        retryCounter.reset();
                        break;
                    default:
                        throw new RuntimeException();
                }

            } catch (Exception e) {
                // Listeners are told about every failed attempt, including those that will be
                // retried, with the current attempt and the maximum.
                playerController.getPlayerListeners().fireLicenseLoadError(retryCounter.getCurrentAttempt(), retryCounter.maxAttempts,
                        DownloadException.create(e));
                // A retryable failure is re-queued on this same handler after the counter's delay
                // and nothing is sent to the playback looper; when attempts are exhausted the
                // exception itself becomes the response.
                if (attemptRetry(e)) {
                    long retryDelay = retryCounter.attempt();
                    if (retryDelay != -1) {
                        Log.d(TAG, "Next attempt in " + retryDelay + " ms");
                        sendMessageDelayed(obtainMessage(MSG_KEYS, request), retryDelay);
                        return;
                    }
                }
                response = e;
            }
            // If the playback thread has died the response is dropped, since PostResponseHandler
            // could no longer deliver it.
            if (playbackLooper.getThread().isAlive()) {
                request.responseData = response;
                // The key IDs the callback reports for this request are stored on the session
                // before the response is handed back, so onKeyResponse can pass them to
                // keyMetadataStore.
                if (callback instanceof ExtendedMediaDrmCallback) {
                    request.drmSessionWrapper.drmData.supportedKids = ((ExtendedMediaDrmCallback) callback).getSupportedKeyIdsForLastRequest();
                }
                postResponseHandler.obtainMessage(msg.what, request).sendToTarget();
            }
        }

        /**
         * Retries a DrmTodayException whose error code is listed in the retry configuration, or
         * any exception the configuration accepts; everything else fails at once.
         */
        private boolean attemptRetry(@NonNull Exception exception) {
            final DrmTodayException drmTodayException = Validate.instanceOf(exception, DrmTodayException.class);
            if (drmTodayException != null && retryConfiguration.retryCode(drmTodayException.getErrorCode())) {
                Log.d(TAG, "Retry matched by error code");
                return true;
            }
            if (retryConfiguration.retryException(exception)) {
                Log.d(TAG, "Retry matched by Exception");
                return true;
            }
            return false;
        }
    }

    /**
     * Always used by the consumer thread.
     */
    @SuppressLint("HandlerLeak")
    private class PostResponseHandler extends Handler {

        public PostResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the playback looper, so provisioning results, key responses and provisioning
            // retries are all handled there.
            switch (msg.what) {
                case MSG_PROVISION:
                    onProvisionResponse(msg.obj);
                    break;
                case MSG_KEYS:
                    BranovexDrmSessionManager.this.onKeyResponse((RequestWrapper) msg.obj);
                    break;
                case MSG_RETRY_PROVISION:
                    postProvisionRequest();
                    break;
            }
        }
    }

    /**
     * Executes get and optionally post key requests.
     */
    private void postKeyRequest(DrmSessionWrapper drmSessionWrapper, HashMap<String, String> optionalKeyRequestParameters, boolean disableRestoringOfflineKey) {
        // Placeholder sessions never request keys. A successful offline restore replaces the
        // network request unless the session disables it. The request is built here, posted to the
        // request thread and recorded in key metadata; NotProvisionedException while building it
        // starts provisioning through onKeysError, other exceptions are not reported.
        if (drmSessionWrapper.isPlaceholder()) {
            return;
        }
        try {
            if (!disableRestoringOfflineKey && maybeRestoreOfflineKey(drmSessionWrapper)) {
                // No need to do anything, we successfully restored from offline
                return;
            }
            // KEY_TYPE_OFFLINE is used whenever an offlineId and key store exist, so streaming
            // playback with an offline id also stores its license.
            int type = ExoMediaDrm.KEY_TYPE_STREAMING;
            if (isOfflineSupported()) {
                type = ExoMediaDrm.KEY_TYPE_OFFLINE;
            }
            final RequestWrapper request = RequestWrapper.createKeyRequest(mediaDrm, drmSessionWrapper, type, optionalKeyRequestParameters);
            postRequestHandler.obtainMessage(MSG_KEYS, request).sendToTarget();
            if (drmSessionWrapper.drmData.sessionId != null) {
                final UUID[] keyIds = getKeyIds(drmSessionWrapper);
                if (keyIds != null) {
                    keyMetadataStore.onKeyRequestWithKeys(drmSessionWrapper.drmData.sessionId, keyIds);
                }
            }
        } catch (Exception e) {
            if (e instanceof NotProvisionedException) {
                onKeysError(e, drmSessionWrapper);
            }
        }
    }

    /**
     * Requests keys for sessions that are still opening or whose license is being renewed.
     */
    private void postKeyRequest() {
        // Called after provisioning and on EVENT_KEY_REQUIRED. Opening sessions get a key request,
        // or are reopened when they have no CDM session yet; sessions that already have keys drop
        // their known supported key IDs and request keys again, which serves license renewal.
        for (DrmSessionWrapper session : sessions.values()) {
            if (session.drmData.state == DrmSession.STATE_OPENING) {
                if (session.drmData.sessionId != null) {
                    postKeyRequest(session, optionalKeyRequestParameters, session.disableRestoringOfflineKey);
                } else {
                    openInternal(false, session);
                }
            } else if (session.drmData.state == DrmSession.STATE_OPENED_WITH_KEYS) {
                Log.i(TAG, "Requesting license after license renewal");
                if (session.drmData.supportedKids != null) {
                    Log.d(TAG, "Clear supported KIDs for existing session");
                    session.drmData.supportedKids.clear();
                }
                if (session.drmData.sessionId != null) {
                    postKeyRequest(session, optionalKeyRequestParameters, session.disableRestoringOfflineKey);
                } else {
                    openInternal(false, session);
                }
            }
        }
    }

    //endregion

    //region Offline License Methods

    private boolean maybeRestoreOfflineKey(DrmSessionWrapper session) {
        // Only restore key if we support offline. The session is still valid, but the
        // key has been removed at this point from the CDM.
        if (isOfflineSupported()) {
            // We restored the keys previously, the key is still valid
            if (restoredOfflineId != null && restoredOfflineId.equals(drmConfiguration.offlineId)) {
                // The same offline license was already restored in this manager, so the session is
                // marked as having keys; a secondary session's own CDM session is closed and its
                // key metadata dropped.
                session.setState(DrmSession.STATE_OPENED_WITH_KEYS);
                if (session.drmData.isSecondary) {
                    keyMetadataStore.onSessionClosed(session.drmData.sessionId);
                    closeDrmSession(session.drmData.sessionId, false);
                }
                return true;
            }
            // isOfflineSupported guarantees the key store exists; a missing entry or a session
            // without a CDM id falls back to a network request.
            final KeyStore keyStore = getKeyStore();
            final DrmKeyStorage keyStorage = keyStore.get(drmConfiguration.offlineId);
            if (keyStorage == null) {
                return false;
            }
            final byte[] id = session.drmData.sessionId;
            if (id == null) {
                return false;
            }
            try {
                //identify CDM security level
                playerController.updateHdcpLevel(getHdcpLevel());

                // restoreKeys loads the stored license into this session; the HDCP level is
                // reported to the player first so the security level is known before playback.
                mediaDrm.restoreKeys(id, keyStorage.keySetId);
                session.setState(DrmSession.STATE_OPENED_WITH_KEYS);
                // Key metadata and restoredOfflineId are only updated after restoreKeys succeeded,
                // so a failed restore leaves the state as before.
                keyMetadataStore.onKeyRestored(id, keyStorage.keySetId);
                restoredOfflineId = drmConfiguration.offlineId;
                Log.d(TAG, "Restored keys for " + drmConfiguration.offlineId);
                Map<String, String> keyStatus = queryKeyStatus();

                for (Map.Entry<String, String> entry : keyStatus.entrySet()) {
                    Log.i(TAG, "License Key Status for restored Offline License: "
                            + entry.getKey() + " -> " + entry.getValue());
                }
                playerController.getPlayerListeners().fireLicenseKeysLoaded();
                return true;
            } catch (Exception error) {
                // Any restore failure is only logged; returning false lets postKeyRequest send a
                // normal key request instead.
                Log.e(TAG, "Error while restoring Keys. Trying to send a new key request!", error);
            }
        }
        return false;
    }

    private boolean isOfflineSupported() {
        // Offline handling needs a configuration with a non-empty offlineId and an available key
        // store.
        return drmConfiguration != null && (drmConfiguration.offlineId != null
                && !drmConfiguration.offlineId.isEmpty()) && getKeyStore() != null;
    }

    //endregion

    private synchronized void onKeyResponse(RequestWrapper request) {
        // Runs on the playback looper with the manager locked. Closed managers and released
        // sessions ignore late responses, and a failed request goes to onKeysError.
        if (mediaDrm == null) {
            // DrmSessionManager already closed, see close()
            return;
        }

        if (request.drmSessionWrapper.getState() == DrmSession.STATE_RELEASED) {
            // The session has been released but the response was received afterwards, ignore.
            Log.d(TAG, "Ignore response for the released session");
            return;
        }

        if (request.responseData instanceof Exception) {
            onKeysError((Exception) request.responseData, request.drmSessionWrapper);
            return;
        }
        try {
            // Giving the response to the CDM and then setting STATE_OPENED_WITH_KEYS may trigger
            // renewal bookkeeping in RenewableDrmSession through its setState override.
            byte[] keySetId = mediaDrm.provideKeyResponse(request.drmSessionWrapper.drmData.sessionId, (byte[]) request.responseData);
            request.drmSessionWrapper.setState(DrmSession.STATE_OPENED_WITH_KEYS);
            Log.d(TAG, "Received Key-Response for session " + DrmUtils.bytesToString(request.drmSessionWrapper.drmData.sessionId));
            playerController.updateHdcpLevel(getHdcpLevel());
            // A failure to store the license offline is only logged; playback continues with the
            // keys already in the CDM.
            if (isOfflineSupported()) {
                Log.i(TAG, "Offline storage requested. Trying to store license.");
                if (!storeOfflineKey(keySetId)) {
                    Log.e(TAG, "Failed to store license");
                }
            }
            // A secondary session becomes the additional session. It only becomes the current
            // session when it was not a prefetch, and the prefetch flag is cleared so it is not
            // treated as one again.
            if (request.drmSessionWrapper.drmData.isSecondary) {
                final boolean prefetching = request.drmSessionWrapper.drmData.prefetching.getAndSet(false);
                additionalSessionId = request.drmSessionWrapper.drmData.sessionId;
                if (!prefetching) {
                    sessionId = additionalSessionId;
                }
            }
            // queryKeyStatus reads the current sessionId, which for a prefetched secondary is
            // still the previous session.
            final Map<String, String> keyStatus = queryKeyStatus();
            for (Map.Entry<String, String> entry : keyStatus.entrySet()) {
                Log.i(TAG, "License Key Status: "
                        + entry.getKey() + " -> " + entry.getValue());
            }
            playerController.getPlayerListeners().fireLicenseKeysLoaded();
            // With CDM key status events disabled, a non-empty list of supported key IDs is
            // recorded as the session's keys; a null or empty list is recorded as a response
            // without key information.
            if (!CDM_KEY_STATUS_ENABLED && request.drmSessionWrapper.drmData.sessionId != null) {
                if (request.drmSessionWrapper.drmData.supportedKids != null) {
                    if (!request.drmSessionWrapper.drmData.supportedKids.isEmpty()) {
                        keyMetadataStore.onKeyResponseWithKeys(request.drmSessionWrapper.drmData.sessionId, request.drmSessionWrapper.drmData.supportedKids);
                    } else {
                        keyMetadataStore.onKeyResponseWithNoInfo(request.drmSessionWrapper.drmData.sessionId);
                    }
                } else {
                    keyMetadataStore.onKeyResponseWithNoInfo(request.drmSessionWrapper.drmData.sessionId);
                }
            }
        } catch (Exception e) {
            onKeysError(e, request.drmSessionWrapper);
        }
    }

    //region Offline Storage

    private void closeUnusedSessions() {
        // TODO Also close older, ended sessions where same track type and id was requested?
        for (Iterator<Map.Entry<DrmInitData, DrmSessionWrapper>> iterator = sessions.entrySet().iterator(); iterator.hasNext(); ) {
            // Primary and additional sessions are never closed here; closeInternal and the primary
            // replacement handle them.
            DrmSessionWrapper drmSession = iterator.next().getValue();
            // Ignore primary and secondary sessions
            if (Arrays.equals(drmSession.drmData.sessionId, primarySessionId)
                    || Arrays.equals(drmSession.drmData.sessionId, additionalSessionId)) {
                continue;
            }
            // Only sessions that are not yet released, have a refCount of zero and are not
            // prefetching are closed, so a prefetched license survives until it is used.
            if (drmSession.getState() != DrmSession.STATE_RELEASED && drmSession.released()
                    && !drmSession.drmData.prefetching.get()) {
                Log.d(TAG, "Remove session =  " + DrmUtils.bytesToString(drmSession.drmData.sessionId) + ", state = " + drmSession.getState());
                // Mark session as STATE_RELEASED, so any data source using this session
                // knows they MUST do a re-retrieval.
                drmSession.setState(DrmSession.STATE_RELEASED);
                // Close and clean the session
                keyMetadataStore.onSessionClosed(drmSession.drmData.sessionId);
                // The wrapper is removed through the iterator, which ConcurrentHashMap permits
                // during iteration, and then its CDM session is closed asynchronously.
                iterator.remove();
                closeDrmSession(drmSession.drmData.sessionId, false);
            }
        }
    }

    private boolean storeOfflineKey(byte[] keySetId) {
        // Returns false without a key set id, when offline storage is unavailable, or when a
        // WIDEVINE_UUID license has a "PersistAllowed" entry other than "True" (case-insensitive);
        // a missing entry allows storage.
        if (keySetId == null) {
            Log.e(TAG, "Unable to store offline key: no keySetID");
            return false;
        }
        if (!isOfflineSupported()) {
            String offlineId = drmConfiguration != null && drmConfiguration.offlineId != null ? drmConfiguration.offlineId : "<not-specified>";
            String keyStore = getKeyStore() != null ? "yes" : "no";
            Log.e(TAG, "Unable to store offline key: no offline storage supported! Offline ID: " + offlineId + " KeyStore: " + keyStore);
            return false;
        }
        if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            final Map<String, String> status = mediaDrm.queryKeyStatus(sessionId);
            if (status.containsKey("PersistAllowed") && !status.get("PersistAllowed").equalsIgnoreCase("True")) {
                Log.e(TAG, "Unable to store offline key: Widevine license does not permit storage!");
                return false;
            }
        }
        // The stored entry is built from the callback's server date and the current session's
        // status, so it must run after the key response was accepted.
        addToKeyStore(getKeyStorage(keySetId));
        final Map<String, String> keyStatus = queryKeyStatus();

        for (Map.Entry<String, String> entry : keyStatus.entrySet()) {
            Log.i(TAG, "License Key Status for stored License: "
                    + entry.getKey() + " -> " + entry.getValue());
        }
        return true;
    }


    /**
     * Every manager shares the SDK's default key store.
     */
    private KeyStore getKeyStore() {
        return PlayerSDK.DEFAULT_KEY_STORE;
    }

    /**
     * Overwrites any entry already stored under the same offlineId.
     */
    private void addToKeyStore(DrmKeyStorage keyStorage) {
        Log.d(TAG, "Storing key set Id for " + drmConfiguration.offlineId);
        getKeyStore().add(drmConfiguration.offlineId, keyStorage);
    }


    private DrmKeyStorage getFromKeyStore() {
        return getKeyStore().get(drmConfiguration.offlineId);
    }
    //endregion

    //region Error Handling

    private void onKeysError(Exception e, DrmSessionWrapper session) {
        // NotProvisionedException resets the session to STATE_OPENING so postKeyRequest() repeats
        // its key request after provisioning; any other error puts the session into STATE_ERROR
        // and records the error.
        if (e instanceof NotProvisionedException) {
            // Set session state to STATE_OPENING, so that the key request is repeated after provisioning
            session.setState(DrmSession.STATE_OPENING);
            postProvisionRequest();
        } else {
            session.setState(DrmSession.STATE_ERROR);
            onError(e);
        }
    }

    /**
     * Wraps the exception so every wrapper's getError() reports it.
     */
    private void onError(Exception e) {
        synchronized (this) {
            lastException = new DrmSession.DrmSessionException(e);
        }
    }

    private void onError(DrmSession.DrmSessionException e) {
        synchronized (this) {
            lastException = e;
        }
    }

    /**
     * Lets a RenewableDrmSession observe the state changes of its pending renewal session.
     */
    interface DrmSessionStateListener {
        void onStateChanged(@DrmSession.State int state);
    }

    //endregion

    void updateConfig(@NonNull DrmConfiguration drmConfiguration) {
        // Listeners implementing DrmConfigurationListener get the new configuration right away, so
        // the next request uses it.
        this.drmConfiguration = drmConfiguration;
        if (callback instanceof DrmConfigurationListener) {
            ((DrmConfigurationListener) this.callback).onDrmConfigurationChanged(this.drmConfiguration);
        }
    }

    //region Key Status

    @NonNull
    KeyStatus getDrmKeyStatus(@NonNull VideoTrackQuality videoTrackQuality) {
        // Looks up key status by the init data of a video quality.
        return getDrmKeyStatus(videoTrackQuality.getDrmInitData());
    }

    @NonNull
    KeyStatus getDrmKeyStatus(@NonNull Format format) {
        return getDrmKeyStatus(format.drmInitData);
    }

    @NonNull
    private KeyStatus getDrmKeyStatus(@Nullable DrmInitData initData) {
        // The key ID is taken from the common PSSH entry first; otherwise WIDEVINE_UUID and
        // PLAYREADY_UUID managers parse their own header and fall back to the other scheme. Other
        // managers rely on the common entry only, and without a key ID the status is Unknown.
        if (initData == null) {
            return KeyStatus.Unknown;
        }
        UUID kid = null;

        DrmInitData.SchemeData schemeData = initData.get(SdkConsts.COMMON_PSSH_UUID);
        if (schemeData != null && schemeData.keyIds != null && schemeData.keyIds.length > 0) {
            kid = schemeData.keyIds[0];
        }
        if (kid == null) {
            if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                //cenc pssh is not available
                schemeData = initData.get(SdkConsts.WIDEVINE_UUID);
                if (schemeData != null) {
                    kid = DrmUtils.getKIDFromWidevineSchemeData(schemeData);
                } else {
                    //try to fallback to playready
                    schemeData = initData.get(SdkConsts.PLAYREADY_UUID);
                    if (schemeData != null) {
                        kid = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
                    }
                }
            } else if (SdkConsts.PLAYREADY_UUID.equals(uuid)) {
                //playready
                schemeData = initData.get(SdkConsts.PLAYREADY_UUID);
                if (schemeData != null) {
                    kid = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
                } else {
                    //try to fallback to widevine
                    schemeData = initData.get(SdkConsts.WIDEVINE_UUID);
                    if (schemeData != null) {
                        kid = DrmUtils.getKIDFromWidevineSchemeData(schemeData);
                    }
                }
            }
        }
        if (kid != null) {
            return keyMetadataStore.getKeyStatus(kid);
        }
        return KeyStatus.Unknown;
    }

    //endregion

    //region Creation Utils
    public static BranovexDrmSessionManager newWidevineInstance(@NonNull PlayerController playerController, DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type) throws UnsupportedDrmException {
        return new BranovexDrmSessionManager(SdkConsts.WIDEVINE_UUID, playerController, drmConfiguration, null, type);
    }

    public static BranovexDrmSessionManager newWiseplayInstance(PlayerController playerController, DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type) throws UnsupportedDrmException {
        return new BranovexDrmSessionManager(SdkConsts.WISEPLAY_UUID, playerController, drmConfiguration, null, type);
    }

    public static BranovexDrmSessionManager newPlayreadyInstance(@NonNull PlayerController playerController, DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type) throws UnsupportedDrmException {
        return new BranovexDrmSessionManager(SdkConsts.PLAYREADY_UUID, playerController, drmConfiguration, null, type);
    }
    //endregion

    @NonNull
    private DrmSessionWrapper createDrmSession(@NonNull DrmData drmData, @Nullable UUID[] defaultKeyIds, boolean placeholder) {
        // Sessions get renewal support when a renewal threshold is configured, except
        // placeholders, which never request keys.
        if (drmConfiguration != null && drmConfiguration.renewalThresholdMs != C.TIME_UNSET && !placeholder) {
            return new RenewableDrmSession(drmData, defaultKeyIds);
        }
        return new DrmSessionWrapper(drmData, defaultKeyIds, placeholder);
    }

    @NonNull
    private ErrorStateDrmSessionWrapper createDrmSession(@NonNull Exception e) {
        return new ErrorStateDrmSessionWrapper(e);
    }

    final class ErrorStateDrmSessionWrapper extends DrmSession<FrameworkMediaCrypto> {

        @NonNull
        final DrmSessionException error;

        ErrorStateDrmSessionWrapper(@NonNull Exception error) {
            this.error = new DrmSessionException(error);
        }

        public boolean canHandleCryptoException(int trackType, MediaCodec.CryptoException exception, byte[] key) {
            return false;
        }

        @State
        @Override
        public int getState() {
            return STATE_ERROR;
        }

        public int getState(byte[] key) {
            return getState();
        }

        @Override
        public DrmSessionException getError() {
            return error;
        }

        @Nullable
        @Override
        public FrameworkMediaCrypto getMediaCrypto() {
            return null;
        }

        @Nullable
        @Override
        public Map<String, String> queryKeyStatus() {
            return null;
        }

        @Nullable
        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return null;
        }

        @Override
        public void release() {
            // Since this drm session is not actually managed, there's nothing to release
        }

        @Override
        public void acquire() {
            // Since this drm session is not actually managed, there's nothing to acquire
        }
    }

    /**
     * Session handed to the player. It shares DrmData with the manager's bookkeeping, counts
     * references for closeUnusedSessions, reports per-key states from keyMetadataStore and
     * delegates errors, key status and offline key set ids to the manager.
     */
    class DrmSessionWrapper extends DrmSession<FrameworkMediaCrypto> {

        @NonNull
        final DrmData drmData;
        @Nullable
        protected FrameworkMediaCrypto mediaCrypto;

        /**
         * Set on renewal sessions so postKeyRequest always fetches a fresh license instead of
         * restoring the stored offline one.
         */
        protected boolean disableRestoringOfflineKey;

        protected boolean disableSchemeDataSupport;

        @Nullable
        DrmSessionStateListener drmSessionStateListener;
        /**
         * Counts acquire() minus release() calls for this wrapper; zero makes it a candidate for
         * closeUnusedSessions.
         */
        int refCount;
        @Nullable
        final UUID[] defaultKeyIds;
        final boolean placeholder;
        /**
         * Time at which OutputNotAllowed was first reported for a key; zero means no output
         * restriction timeout is running.
         */
        long outputNotAllowedTimestampMs;


        DrmSessionWrapper(@NonNull DrmData drmData, @Nullable UUID[] defaultKeyIds, boolean placeholder) {
            this(drmData, defaultKeyIds, null, placeholder);
        }

        DrmSessionWrapper(@NonNull DrmData drmData, @Nullable UUID[] defaultKeyIds, @Nullable DrmSessionStateListener drmSessionStateListener, boolean placeholder) {
            this.drmData = drmData;
            this.drmSessionStateListener = drmSessionStateListener;
            this.defaultKeyIds = defaultKeyIds;
            this.placeholder = placeholder;
        }

        @Nullable
        @Override
        public String getId() {
            return DrmUtils.bytesToString(drmData.sessionId);
        }

        boolean isPlaceholder() {
            return placeholder;
        }

        /**
         * Only real changes are applied. A released session marks its keys as Unknown in
         * keyMetadataStore, and the optional listener is notified of every change.
         */
        void setState(@State int newState) {
            if (drmData.state != newState) {
                drmData.state = newState;
                if (newState == STATE_ERROR) {
                    Log.e(TAG, "Session state is set to 1");
                    //TODO we should handle this somehow
                } else if (newState == STATE_RELEASED) {
                    BranovexDrmSessionManager.this.keyMetadataStore.onForceKeyStatus(drmData.sessionId, KeyStatus.Unknown);
                }
                if (drmSessionStateListener != null) {
                    drmSessionStateListener.onStateChanged(newState);
                }
            }
        }

        /**
         * Records a KeysExpiredException on the manager; overridden by RenewableDrmSession.
         */
        void onKeyExpired() {
            BranovexDrmSessionManager.this.onError(new KeysExpiredException());
        }

        /**
         * Runs only while no error is recorded. If the session holding the key has a known
         * remaining time of at most 1 second, for example 0 or 1, the key is marked Invalid and
         * the expiry error is recorded; C.TIME_UNSET never triggers it.
         */
        void maybeSetKeyExpiredException(@NonNull byte[] key) {
            if (BranovexDrmSessionManager.this.getError() == null) {
                // The key is treated as expired when its session has (almost) no remaining duration
                byte[] sessionId2 = BranovexDrmSessionManager.this.keyMetadataStore.getSessionId(DrmUtils.createUuid(key));
                if (sessionId2 != null) {
                    long remainingDuration = BranovexDrmSessionManager.this.getRemainingDurationSec(sessionId2);
                    if (remainingDuration != C.TIME_UNSET && remainingDuration <= 1) {
                        Log.d(TAG, "Remaining duration is " + remainingDuration + " sec, setting key expired");
                        BranovexDrmSessionManager.this.keyMetadataStore.onForceKeyStatus(sessionId2, key, KeyStatus.Invalid);
                        onKeyExpired();
                    }
                }
            }
        }

        /**
         * Decides whether a crypto error is handled by the session instead of failing playback;
         * only Video and Other managers with an opened session handle it. Insufficient output
         * protection marks the key OutputNotAllowed when CDM key status is on and neither HDCP
         * flag is forced. A missing video key that is not expired is marked NotFound. All other
         * cases check expiry and return false.
         */
        @Override
        public boolean canHandleCryptoException(int trackType, MediaCodec.CryptoException exception, byte[] key) {
            if (BranovexDrmSessionManager.this.type == Type.Other || BranovexDrmSessionManager.this.type == Type.Video) {
                // Only handle video in other modes
                if (drmData.sessionId != null) {
                    Log.d(TAG, "Crypto exception error code " + exception.getErrorCode() + " for key " + DrmUtils.createUuid(key));
                    if (exception.getErrorCode() == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
                        if(!PlayerSDK.FORCE_HDCP_EXCEPTION && !PlayerSDK.FORCE_REOPEN_ON_HDCP_STATE_CHANGE) {
                            if(CDM_KEY_STATUS_ENABLED) {
                                BranovexDrmSessionManager.this.keyMetadataStore.onForceKeyStatus(drmData.sessionId, key, KeyStatus.OutputNotAllowed);
                                return true;
                            }
                        }
                    } else if (exception.getErrorCode() == MediaCodec.CryptoException.ERROR_NO_KEY) {
                        maybeSetKeyExpiredException(key);
                        // maybeSetKeyExpiredException has just run, so an Invalid status means the
                        // license ran out and the error must reach the player.
                        if(BranovexDrmSessionManager.this.keyMetadataStore.getKeyStatus(key) == KeyStatus.Invalid){
                            //key has expired and is handled like a normal error
                            return false;
                        }
                        // A missing audio key is never handled here, so it is reported like any
                        // other error.
                        if(trackType == C.TRACK_TYPE_AUDIO){
                            return false;
                        }
                        BranovexDrmSessionManager.this.keyMetadataStore.onForceKeyStatus(drmData.sessionId, key, KeyStatus.NotFound);
                        return true;
                    }
                }
            }
            maybeSetKeyExpiredException(key);
            return false;
        }

        @State
        @Override
        public int getState() {
            return drmData.state;
        }

        @Override
        public boolean playClearSamplesWithoutKeys() {
            // Only placeholder sessions ask the player to play clear samples before any keys
            // exist.
            return isPlaceholder();
        }

        /**
         * True only when this session's DrmData supports each scheme data entry of the other
         * wrapper; a session of another class is never supported, and one without scheme data
         * always is.
         */
        public boolean supports(@NonNull DrmSession<FrameworkMediaCrypto> drmSession) {
            if (!(drmSession instanceof BranovexDrmSessionManager.DrmSessionWrapper)) {
                return false;
            }
            BranovexDrmSessionManager.DrmSessionWrapper drmSessionWrapper = (DrmSessionWrapper) drmSession;
            for (DrmInitData.SchemeData schemeData : drmSessionWrapper.drmData.schemeDatas) {
                // Need to support all scheme data
                // Check supports only per scheme data, not against the complete DRM session
                if (!drmData.supports(schemeData)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Maps the key's status to a session state, unless the session is in error or no key is
         * given. An OutputNotAllowed key starts a timeout and reports the same value as Waiting
         * until it passes. For example, with a 5000 ms timeout, a check at 6000 ms still
         * OutputNotAllowed returns the output error value and resets the timer; with no timeout it
         * is returned at once.
         */
        @Override
        public synchronized int getState(byte[] key) {
            int state = getState();
            if (key == null || state == STATE_ERROR) {
                return state;
            }
            KeyStatus status = BranovexDrmSessionManager.this.keyMetadataStore.getKeyStatus(key);
            switch (status) {
                case Usable:
                    // After an output restriction the key is only reported as usable once the HDCP
                    // level is unknown or contains "HDCP", or the timeout has passed; the player's
                    // HDCP level is updated when the wait ends.
                    if (outputNotAllowedTimestampMs != 0) {
                        String hdcpLevel = BranovexDrmSessionManager.this.getHdcpLevel();
                        if (hdcpLevel == null || hdcpLevel.toUpperCase().contains("HDCP")
                                || (System.currentTimeMillis() - outputNotAllowedTimestampMs > PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS)) {
                            outputNotAllowedTimestampMs = 0;
                            BranovexDrmSessionManager.this.playerController.updateHdcpLevel(hdcpLevel);
                        } else {
                            //do not play yet, output may still be restricted
                            return 3;
                        }
                    }
                    return STATE_OPENED_WITH_KEYS;
                case Waiting:
                    // opened, not yet playable
                    return 3;
                case Invalid:
                    // key invalid
                    return 6;
                case OutputNotAllowed:
                    if (PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS > 0) {
                        if (outputNotAllowedTimestampMs == 0) {
                            outputNotAllowedTimestampMs = System.currentTimeMillis();
                            Log.d(TAG, "Key status OutputNotAllowed, starting timeout");
                            return 3;
                        } else if (System.currentTimeMillis() - outputNotAllowedTimestampMs > PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS) {
                            Log.w(TAG, "Key status OutputNotAllowed not changed within " + PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS + " ms");
                            outputNotAllowedTimestampMs = 0;
                            // output protection insufficient
                            return 7;
                        } else {
                            return 3;
                        }
                    } else {
                        return 7;
                    }
                case NotFound:
                    // key not found
                    return 5;
                default:
                    return state;
            }
        }

        @Override
        public DrmSessionException getError() {
            return BranovexDrmSessionManager.this.getError();
        }

        @Nullable
        @Override
        public FrameworkMediaCrypto getMediaCrypto() {
            return mediaCrypto;
        }

        @Nullable
        @Override
        public Map<String, String> queryKeyStatus() {
            return BranovexDrmSessionManager.this.queryKeyStatus();
        }

        @Nullable
        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return BranovexDrmSessionManager.this.getOfflineLicenseKeySetId();
        }

        /**
         * Only the wrapper's own count decides, not the manager's openCount.
         */
        public boolean released() {
            return refCount == 0;
        }

        @Override
        public synchronized void acquire() {
            // Incrementing both counters together keeps openCount equal to the sum of all wrapper
            // counts.
            refCount++;
            BranovexDrmSessionManager.this.acquireSession(this);
            Log.d(TAG, "Session acquire, ref count is " + refCount + " Session ID = " + DrmUtils.bytesToString(drmData.sessionId));
        }

        @Override
        public synchronized void release() {
            // Extra release() calls on a wrapper with count zero are ignored, so the manager's
            // count is not decremented twice.
            if (refCount > 0) {
                refCount--;
                BranovexDrmSessionManager.this.releaseSession(this);
            } else {
                Log.i(TAG, "Releasing session " + DrmUtils.bytesToString(drmData.sessionId) + " with ref count 0. Ignoring.");
            }
            Log.d(TAG, "Session release, ref count is " + refCount + " Session ID = " + DrmUtils.bytesToString(drmData.sessionId));
        }

        /**
         * Without a CDM session id there is no status to query, so C.TIME_UNSET is returned.
         */
        long getRemainingDurationSec() {
            return drmData.sessionId != null ? BranovexDrmSessionManager.this.getRemainingDurationSec(drmData.sessionId) : C.TIME_UNSET;
        }
    }

    /**
     * Combines the license and playback remaining times from the CDM status; when both are known
     * the smaller wins, for example 3600 s and 1200 s give 1200 s. A missing or unparsable value
     * counts as C.TIME_UNSET, and an offline license reporting 0 with playback allowed counts as
     * unlimited.
     */
    private long getRemainingDurationSec(@NonNull byte[] sessionId) {
        long licenseDurationRemainingSec = C.TIME_UNSET;
        long playbackDurationRemainingSec = C.TIME_UNSET;
        final Map<String, String> keyStatus = mediaDrm.queryKeyStatus(sessionId);
        final String licenseDurationRemainingStr = keyStatus.get("LicenseDurationRemaining");
        if (licenseDurationRemainingStr != null) {
            try {
                licenseDurationRemainingSec = Long.parseLong(licenseDurationRemainingStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse LicenseDurationRemaining, " + e);
            }
        }
        licenseDurationRemainingSec = maybeUpdateLicenseDurationRemaining(licenseDurationRemainingSec, keyStatus);
        final String playbackDurationRemainingStr = keyStatus.get("PlaybackDurationRemaining");
        if (playbackDurationRemainingStr != null) {
            try {
                playbackDurationRemainingSec = Long.parseLong(playbackDurationRemainingStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse PlaybackDurationRemaining, " + e);
            }
        }
        long remainingDurationSec;
        if (licenseDurationRemainingSec != C.TIME_UNSET && playbackDurationRemainingSec != C.TIME_UNSET) {
            remainingDurationSec = Math.min(licenseDurationRemainingSec, playbackDurationRemainingSec);
        } else if (licenseDurationRemainingSec != C.TIME_UNSET) {
            remainingDurationSec = licenseDurationRemainingSec;
        } else if (playbackDurationRemainingSec != C.TIME_UNSET) {
            remainingDurationSec = playbackDurationRemainingSec;
        } else {
            // Default when errors or duration isn't available
            remainingDurationSec = C.TIME_UNSET;
        }
        return remainingDurationSec;
    }

    /**
     * Session that renews its license before it runs out. At the renewal threshold, checked on
     * each getState(byte[]), a pending session with the same scheme data opens and requests a new
     * license. Once that has keys it replaces the secondary session, whose state and MediaCrypto
     * are then reported.
     */
    class RenewableDrmSession extends DrmSessionWrapper {

        /**
         * The session currently used for decryption after a renewal; null until the first renewal
         * completes.
         */
        @Nullable
        private DrmSessionWrapper secondarySession;
        /**
         * Renewal session whose license is still being fetched; non-null means a renewal is in
         * progress and no new one is started.
         */
        @Nullable
        private DrmSessionWrapper pendingSession;

        /**
         * Remaining license time and elapsed realtime captured when the last session got keys; the
         * renewal check measures elapsed time against them.
         */
        private long initialRemainingDurationMs = C.TIME_UNSET;
        private long initialSystemTimeMs = C.TIME_UNSET;

        /**
         * Subtracted from initialRemainingDurationMs in getStateInternal so the pending session's
         * state is reported shortly before the recorded duration runs out.
         */
        private static final long SESSION_VALIDITY_THRESHOLD_SEC = 5;

        RenewableDrmSession(@NonNull DrmData drmData, @Nullable UUID[] defaultKeyIds) {
            super(drmData, defaultKeyIds, false);
        }

        /**
         * Runs when a session reaches STATE_OPENED_WITH_KEYS; only a pending session with keys
         * replaces the secondary one, whose CDM session is closed synchronously and whose key
         * metadata is dropped first.
         */
        private void maybeRotateSessions() {
            // When the renewed license is loaded, the pending session replaces the secondary one
            if (pendingSession != null && pendingSession.drmData.state == STATE_OPENED_WITH_KEYS) {
                if (secondarySession != null) {
                    // Release the old session
                    BranovexDrmSessionManager.this.keyMetadataStore.onSessionClosed(secondarySession.drmData.sessionId);
                    BranovexDrmSessionManager.this.closeDrmSession(secondarySession.drmData.sessionId, /* sync */ true);
                    secondarySession = null;
                }
                secondarySession = pendingSession;
                pendingSession = null;

                Log.d(TAG, "Renewed secondary is changed to " + DrmUtils.bytesToString(secondarySession.getMediaCrypto().sessionId));

                // A failure while announcing the renewal is recorded as the manager's error
                // instead of being thrown to the state change caller.
                try {
                    // Notify that re-key is done
                    fireOnRenewed();
                } catch (DrmSessionException exception) {
                    BranovexDrmSessionManager.this.onError(exception);
                }
            }
        }

        /**
         * Every state change of this session also runs the renewal bookkeeping.
         */
        @Override
        synchronized void setState(@State int newState) {
            super.setState(newState);
            handleStateChanged(newState);
        }

        /**
         * Renewable licenses are expected to expire, so the manager's KeysExpiredException path is
         * skipped and the event is only logged.
         */
        @Override
        synchronized void onKeyExpired() {
            // Key expiry is expected for renewable sessions and must not lead to an exception
            Log.d(TAG, "Ignoring EVENT_KEY_EXPIRED sessionId = "
                    + DrmUtils.bytesToString(drmData.sessionId));
        }

        @Override
        public FrameworkMediaCrypto getMediaCrypto() {
            // Always use the media crypto from the secondary session as this one is the latest active
            return secondarySession != null ? secondarySession.getMediaCrypto() : mediaCrypto;
        }

        @State
        @Override
        public synchronized int getState() {
            return getStateInternal();
        }

        /**
         * Each per-key state query checks whether renewal must start, so renewal is driven by
         * playback asking for key states.
         */
        @State
        @Override
        public synchronized int getState(byte[] key) {
            maybeStartSessionRenewal();
            return getStateInternal();
        }

        /**
         * Called for this session's own changes and, through the listener, for the pending
         * session's changes. Reaching keys restarts the duration clock from the pending session if
         * one exists, otherwise from this session, then tries to rotate sessions.
         */
        private void handleStateChanged(@State int newState) {
            if (newState == DrmSession.STATE_OPENED_WITH_KEYS) {
                // The renewed session found the keys and gets the remaining duration
                long remaining = pendingSession == null ? getRemainingDurationSec()
                        : pendingSession.getRemainingDurationSec();
                // An unknown remaining time keeps the clock unset, which disables renewal until a
                // later key response reports a duration.
                initialRemainingDurationMs = remaining != C.TIME_UNSET
                        ? TimeUtils.s2ms(remaining) : C.TIME_UNSET;
                initialSystemTimeMs = SystemClock.elapsedRealtime();
                Log.d(TAG, "Setup initial remaining duration of session with id "
                        + (pendingSession != null ? DrmUtils.bytesToString(pendingSession.drmData.sessionId)
                        : DrmUtils.bytesToString(drmData.sessionId)) + " to : " +
                        initialRemainingDurationMs + " ms");
                maybeRotateSessions();

            }
        }

        @State
        private int getStateInternal() {
            // Near the end of the recorded duration the pending session's state is reported, so
            // playback waits for the renewed license instead of using the expiring one.
            if (pendingSession != null
                    && (SystemClock.elapsedRealtime() - initialSystemTimeMs >= initialRemainingDurationMs - SESSION_VALIDITY_THRESHOLD_SEC)) {
                return pendingSession.getState();
            }
            return secondarySession != null ? secondarySession.getState() : super.getState();
        }

        /**
         * Asks the player's configuration provider for a configuration to use for renewal, for
         * example with a new auth token; with no provider or a null result the current one is
         * kept.
         */
        private void maybeUpdateDrmConfiguration() {
            final ConfigurationProvider configurationProvider = BranovexDrmSessionManager.this.playerController.getConfigurationProvider();
            if (configurationProvider == null) {
                return;
            }
            final DrmConfiguration newConfig = configurationProvider.getDrmConfiguration(BranovexDrmSessionManager.this.drmConfiguration);
            if (newConfig == null) {
                return;
            }
            BranovexDrmSessionManager.this.updateConfig(newConfig);
        }

        /**
         * Starts the DRM license renewal when the remaining duration of the current session
         * reaches the renewal threshold.
         */
        private void maybeStartSessionRenewal() {
            // Starts at most one renewal at a time. Renewal starts when the time since the last
            // key response reaches the remaining time minus the configured threshold: 600000 ms
            // remaining and a 60000 ms threshold start it after 540000 ms.
            if (pendingSession != null) {
                return;
            }
            boolean needSessionRenewal = initialRemainingDurationMs != C.TIME_UNSET
                    && (SystemClock.elapsedRealtime() - initialSystemTimeMs
                    >= initialRemainingDurationMs - BranovexDrmSessionManager.this.drmConfiguration.renewalThresholdMs);
            if (!needSessionRenewal) {
                return;
            }
            // The listener routes the pending session's state changes into this session so its key
            // response can complete the rotation.
            DrmSessionStateListener drmSessionStateListener = new DrmSessionStateListener() {
                @Override
                public void onStateChanged(@State int newState) {
                    handleStateChanged(newState);
                }
            };
            Log.d(TAG, "Start session renewal");
            // Create the pending session
            pendingSession = new DrmSessionWrapper(new DrmData(drmData.schemeDatas, false, drmData.trackType, drmData.trackId), defaultKeyIds, drmSessionStateListener, false);
            // Renewed sessions don't use offline keys
            pendingSession.disableRestoringOfflineKey = true;
            // The configuration is refreshed before opening so the renewal request uses the new
            // values; the pending session is opened without provisioning and is not stored in the
            // manager's sessions map.
            pendingSession.disableSchemeDataSupport = true;
            // Reload configuration if needed
            maybeUpdateDrmConfiguration();
            // Open the session and request the new license
            BranovexDrmSessionManager.this.openInternal(false, pendingSession);
        }
    }

    /**
     * Mutable state of one CDM session shared by a wrapper and the manager: its prepared scheme
     * data, CDM id, state, the key IDs the license server reported and the track it was opened
     * for.
     */
    class DrmData {

        @NonNull
        final List<DrmInitData.SchemeData> schemeDatas;
        @Nullable
        byte[] sessionId;
        boolean isSecondary;
        /**
         * Starts as STATE_OPENING and is changed only through DrmSessionWrapper.setState.
         */
        int state;
        @Nullable
        List<UUID> supportedKids;
        final int trackType;
        @Nullable
        final String trackId;
        /**
         * Atomic because onKeyResponse clears it with getAndSet while closeUnusedSessions and
         * openInternal read it.
         */
        final AtomicBoolean prefetching;

        DrmData(@NonNull List<DrmInitData.SchemeData> schemeDatas, boolean prefetching, int trackType, @Nullable String trackId) {
            this.schemeDatas = schemeDatas;
            this.state = DrmSession.STATE_OPENING;
            this.prefetching = new AtomicBoolean(prefetching);
            this.trackType = trackType;
            this.trackId = trackId;
        }

        /**
         * Checks the server-reported key IDs first and then the key IDs listed in the scheme data;
         * a null key ID is never supported.
         */
        public boolean supports(UUID kid) {
            if (kid == null) {
                return false;
            }
            if (supportedKids != null) {
                for (UUID k : supportedKids) {
                    if (kid.equals(k)) {
                        return true;
                    }
                }
            }
            for (DrmInitData.SchemeData data : schemeDatas) {
                if (data.keyIds != null) {
                    for (UUID k : data.keyIds) {
                        if (kid.equals(k)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Uses only the init data entry for the manager's UUID; a missing entry leads to false in
         * the overload below.
         */
        public boolean supports(DrmInitData initData) {
            return supports(initData.get(uuid));
        }

        /**
         * Parses the key ID from the given entry's PSSH payload for WIDEVINE_UUID or
         * PLAYREADY_UUID managers and checks it with supports(UUID). Own entries without key IDs
         * are skipped while no server key IDs are known, and other schemes never produce a key ID,
         * so they return false.
         */
        public boolean supports(DrmInitData.SchemeData schemeData) {
            UUID kid = null;
            for (DrmInitData.SchemeData d : schemeDatas) {
                if (schemeData == null || (supportedKids == null && d.keyIds == null)) {
                    continue;
                }
                if (uuid.equals(SdkConsts.WIDEVINE_UUID)) {
                    final byte[] data = DrmUtils.extractPsshData(SdkConsts.WIDEVINE_UUID, schemeData.data);
                    if (data != null) {
                        kid = DrmUtils.getKIDFromWidevineHeader(data);
                    }
                } else if (uuid.equals(SdkConsts.PLAYREADY_UUID)) {
                    final byte[] data = DrmUtils.extractPsshData(SdkConsts.PLAYREADY_UUID, schemeData.data);
                    if (data != null) {
                        kid = DrmUtils.getKIDFromPlayreadySchemeData(data);
                    }
                }
                if (supports(kid)) {
                    return true;
                }
            }

            return false;
        }
    }

}
