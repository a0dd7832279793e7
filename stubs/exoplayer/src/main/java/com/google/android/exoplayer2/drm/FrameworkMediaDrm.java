// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An in-memory content decryption module with the behaviour of {@link android.media.MediaDrm}
 * but no device behind it. Sessions are ids it hands out. A key request carries the init data of
 * the scheme data (and its licence URL); the response given back is kept as the session's
 * licence, an offline licence gets a key set id that {@link #restoreKeys} loads into another
 * session, also of another instance (offline licences are kept per DRM system for the process,
 * as a device keeps them in its storage). The key ids of a licence are those named by the init data (default KIDs, PSSH v1 KIDs
 * and Widevine header key ids); they are reported usable to the key status listener. Nothing is
 * decrypted.
 */
public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {

    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final int PSSH_TYPE = 0x70737368;

    private final UUID uuid;
    private final boolean forceAllowInsecureDecoderComponents;
    @Nullable
    private final Handler eventHandler;
    private final Map<String, String> stringProperties = new HashMap<>();
    private final Map<String, byte[]> byteArrayProperties = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    /** The offline licences of the process, by DRM system and key set id. */
    private static final Map<String, OfflineLicense> OFFLINE_LICENSES = new HashMap<>();
    private static int nextKeySetNumber = 1;

    @Nullable
    private OnEventListener<? super FrameworkMediaCrypto> onEventListener;
    @Nullable
    private OnKeyStatusChangeListener<? super FrameworkMediaCrypto> onKeyStatusChangeListener;
    @Nullable
    private byte[] provisioningResponse;
    private int nextSessionNumber = 1;
    private boolean released;

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return newInstance(uuid, false);
    }

    /**
     * @param forceAllowInsecureDecoderComponents Handed to the crypto objects it creates: whether
     *     the decoders may be insecure ones although the content is protected.
     */
    public static FrameworkMediaDrm newInstance(UUID uuid, boolean forceAllowInsecureDecoderComponents)
            throws UnsupportedDrmException {
        // Any UUID other than the nil one is accepted without asking the device, whereas the
        // platform's MediaDrm refuses a scheme the device lacks, which ExoPlayer reports as this
        // same unsupported-scheme exception.
        if (uuid == null || NIL_UUID.equals(uuid)) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        return new FrameworkMediaDrm(uuid, forceAllowInsecureDecoderComponents);
    }

    private FrameworkMediaDrm(UUID uuid, boolean forceAllowInsecureDecoderComponents) {
        this.uuid = uuid;
        this.forceAllowInsecureDecoderComponents = forceAllowInsecureDecoderComponents;
        // Like the platform, listeners are called on the looper of the creating thread, else on
        // the main looper.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.eventHandler = looper != null ? new Handler(looper) : null;
        // These fixed values replace the ones the platform reads from the device's CDM, so callers
        // that check the vendor, version or security level always see these.
        stringProperties.put("vendor", "ExoPlayer stand-in");
        stringProperties.put("version", "1.0");
        stringProperties.put("description", "In-memory CDM without a device");
        stringProperties.put("algorithms", "");
        // No secure hardware: software security level.
        stringProperties.put("securityLevel", "L3");
    }

    @Override
    public synchronized void setOnEventListener(@Nullable OnEventListener<? super FrameworkMediaCrypto> listener) {
        this.onEventListener = listener;
    }

    @Override
    public synchronized void setOnKeyStatusChangeListener(
            @Nullable OnKeyStatusChangeListener<? super FrameworkMediaCrypto> listener) {
        this.onKeyStatusChangeListener = listener;
    }

    @Override
    public synchronized byte[] openSession() throws MediaDrmException {
        // No NotProvisionedException is ever thrown here, unlike the platform, which may demand
        // provisioning before a session opens, so no provisioning round is needed before playback.
        checkNotReleased();
        byte[] sessionId = ("session-" + nextSessionNumber++).getBytes(StandardCharsets.US_ASCII);
        sessions.put(key(sessionId), new Session());
        return sessionId.clone();
    }

    @Override
    public synchronized void closeSession(byte[] sessionId) {
        sessions.remove(key(sessionId));
    }

    @Override
    public synchronized KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas,
                                                 int keyType, @Nullable HashMap<String, String> optionalParameters)
            throws NotProvisionedException {
        checkNotReleased();
        if (keyType == KEY_TYPE_RELEASE) {
            OfflineLicense license = getOfflineLicense(scope);
            if (license == null) {
                throw new IllegalArgumentException("Unknown key set id");
            }
            license.releaseRequested = true;
            return new KeyRequest(license.initData.clone(), license.licenseServerUrl, license.dashifLaurls);
        }
        Session session = requireSession(scope);
        DrmInitData.SchemeData schemeData = selectSchemeData(schemeDatas);
        byte[] initData = schemeData != null && schemeData.data != null ? schemeData.data.clone() : new byte[0];
        String url = schemeData != null && schemeData.licenseServerUrl != null ? schemeData.licenseServerUrl : "";
        DrmInitData.Laurl[] laurls = schemeData != null ? schemeData.dashifLaurls : null;
        session.requestedKeyType = keyType;
        session.requestedInitData = initData;
        session.requestedLicenseServerUrl = url;
        session.requestedLaurls = laurls;
        session.requestedKeyIds = keyIdsOf(schemeDatas);
        // The request bytes are the chosen scheme data's own init data, not the opaque challenge a
        // platform CDM builds from it.
        return new KeyRequest(initData, url, laurls);
    }

    @Nullable
    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException {
        Session session;
        byte[] keySetId;
        synchronized (this) {
            checkNotReleased();
            // Any non-empty response is stored as the licence without being parsed or verified,
            // whereas a platform CDM checks it and throws DeniedByServerException when it rejects
            // it.
            if (response == null || response.length == 0) {
                throw new DeniedByServerException("Empty licence response");
            }
            OfflineLicense offline = getOfflineLicense(scope);
            if (offline != null && offline.releaseRequested) {
                removeOfflineLicense(scope);
                return new byte[0];
            }
            session = requireSession(scope);
            session.license = response.clone();
            session.licenseType = session.requestedKeyType != 0 ? session.requestedKeyType : KEY_TYPE_STREAMING;
            session.keyIds = session.requestedKeyIds;
            if (session.licenseType == KEY_TYPE_OFFLINE) {
                keySetId = putOfflineLicense(new OfflineLicense(session.license, session.keyIds,
                        session.requestedInitData, session.requestedLicenseServerUrl, session.requestedLaurls));
            } else {
                keySetId = new byte[0];
            }
        }
        notifyKeyStatus(scope.clone(), session.keyIds);
        return keySetId;
    }

    @Override
    public synchronized ProvisionRequest getProvisionRequest() {
        checkNotReleased();
        // Nothing to provision: the request is empty and has no server.
        return new ProvisionRequest(new byte[0], "");
    }

    @Override
    public synchronized void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        checkNotReleased();
        if (response == null || response.length == 0) {
            throw new DeniedByServerException("Empty provisioning response");
        }
        provisioningResponse = response.clone();
    }

    /**
     * The licence status of the session, with the keys a Widevine CDM reports: LicenseType,
     * PlayAllowed, PersistAllowed, RenewAllowed. Empty before a licence is loaded. The durations
     * are left out, because the licence content is not read.
     */
    @Override
    public synchronized Map<String, String> queryKeyStatus(byte[] sessionId) {
        Session session = requireSession(sessionId);
        Map<String, String> status = new HashMap<>();
        if (session.license != null) {
            boolean offline = session.licenseType == KEY_TYPE_OFFLINE;
            status.put("LicenseType", offline ? "Offline" : "Streaming");
            status.put("PlayAllowed", "True");
            status.put("PersistAllowed", offline ? "True" : "False");
            status.put("RenewAllowed", "True");
        }
        return status;
    }

    @Override
    public synchronized void release() {
        released = true;
        sessions.clear();
        onEventListener = null;
        onKeyStatusChangeListener = null;
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        Session session;
        synchronized (this) {
            checkNotReleased();
            session = requireSession(sessionId);
            OfflineLicense license = getOfflineLicense(keySetId);
            if (license == null) {
                throw new IllegalArgumentException("Unknown key set id");
            }
            session.license = license.response.clone();
            session.licenseType = KEY_TYPE_OFFLINE;
            session.keyIds = license.keyIds;
        }
        notifyKeyStatus(sessionId.clone(), session.keyIds);
    }

    @Override
    public synchronized String getPropertyString(String propertyName) {
        String value = stringProperties.get(propertyName);
        if (value == null) {
            throw new IllegalArgumentException("Unknown property: " + propertyName);
        }
        return value;
    }

    @Override
    public synchronized byte[] getPropertyByteArray(String propertyName) {
        byte[] value = byteArrayProperties.get(propertyName);
        if (value == null) {
            throw new IllegalArgumentException("Unknown property: " + propertyName);
        }
        return value.clone();
    }

    @Override
    public synchronized void setPropertyString(String propertyName, String value) {
        stringProperties.put(propertyName, value);
    }

    @Override
    public synchronized void setPropertyByteArray(String propertyName, byte[] value) {
        byteArrayProperties.put(propertyName, value.clone());
    }

    @Override
    public synchronized FrameworkMediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException {
        if (released || !sessions.containsKey(key(sessionId))) {
            throw new MediaCryptoException("No open session " + key(sessionId));
        }
        return new FrameworkMediaCrypto(uuid, sessionId, forceAllowInsecureDecoderComponents);
    }

    private void notifyKeyStatus(final byte[] sessionId, final List<byte[]> keyIds) {
        final OnKeyStatusChangeListener<? super FrameworkMediaCrypto> listener;
        synchronized (this) {
            listener = onKeyStatusChangeListener;
        }
        if (listener == null) {
            return;
        }
        // Every key id the init data names is reported usable whatever the response held, whereas
        // a platform CDM reports the statuses the licence itself grants, including unusable or
        // expired keys.
        final List<KeyStatus> statuses = new ArrayList<>();
        for (byte[] keyId : keyIds) {
            statuses.add(new KeyStatus(KeyStatus.STATUS_USABLE, keyId.clone()));
        }
        Runnable delivery = () -> listener.onKeyStatusChange(this, sessionId, statuses, !statuses.isEmpty());
        if (eventHandler != null) {
            eventHandler.post(delivery);
        } else {
            delivery.run();
        }
    }

    @Nullable
    private OfflineLicense getOfflineLicense(byte[] keySetId) {
        synchronized (OFFLINE_LICENSES) {
            return OFFLINE_LICENSES.get(uuid + ":" + key(keySetId));
        }
    }

    private void removeOfflineLicense(byte[] keySetId) {
        synchronized (OFFLINE_LICENSES) {
            OFFLINE_LICENSES.remove(uuid + ":" + key(keySetId));
        }
    }

    /** Stores the licence and returns its new key set id. */
    private byte[] putOfflineLicense(OfflineLicense license) {
        synchronized (OFFLINE_LICENSES) {
            byte[] keySetId = ("keyset-" + nextKeySetNumber++).getBytes(StandardCharsets.US_ASCII);
            OFFLINE_LICENSES.put(uuid + ":" + key(keySetId), license);
            return keySetId;
        }
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("MediaDrm released");
        }
    }

    private Session requireSession(byte[] sessionId) {
        Session session = sessionId == null ? null : sessions.get(key(sessionId));
        if (session == null) {
            throw new IllegalStateException("No open session " + (sessionId == null ? null : key(sessionId)));
        }
        return session;
    }

    /** The first scheme data with init data, else the first one. */
    @Nullable
    private static DrmInitData.SchemeData selectSchemeData(@Nullable List<DrmInitData.SchemeData> schemeDatas) {
        if (schemeDatas == null || schemeDatas.isEmpty()) {
            return null;
        }
        for (DrmInitData.SchemeData schemeData : schemeDatas) {
            if (schemeData.data != null) {
                return schemeData;
            }
        }
        return schemeDatas.get(0);
    }

    /** The key ids named by the scheme datas, each once. */
    private static List<byte[]> keyIdsOf(@Nullable List<DrmInitData.SchemeData> schemeDatas) {
        Map<String, byte[]> keyIds = new LinkedHashMap<>();
        if (schemeDatas != null) {
            for (DrmInitData.SchemeData schemeData : schemeDatas) {
                if (schemeData.keyIds != null) {
                    for (UUID keyId : schemeData.keyIds) {
                        byte[] bytes = ByteBuffer.allocate(16)
                                .putLong(keyId.getMostSignificantBits())
                                .putLong(keyId.getLeastSignificantBits())
                                .array();
                        keyIds.put(key(bytes), bytes);
                    }
                }
                if (schemeData.data != null) {
                    for (byte[] keyId : keyIdsOfInitData(schemeData.uuid, schemeData.data)) {
                        keyIds.put(key(keyId), keyId);
                    }
                }
            }
        }
        return new ArrayList<>(keyIds.values());
    }

    /**
     * The KIDs of a PSSH box (version 1 header, plus the key ids of a Widevine payload), or of a
     * bare Widevine header.
     */
    private static List<byte[]> keyIdsOfInitData(UUID schemeUuid, byte[] data) {
        List<byte[]> keyIds = new ArrayList<>();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            if (data.length >= 32 && buffer.getInt(0) == data.length && buffer.getInt(4) == PSSH_TYPE) {
                buffer.position(8);
                int version = (buffer.getInt() >>> 24) & 0xFF;
                UUID systemId = new UUID(buffer.getLong(), buffer.getLong());
                if (version > 0) {
                    int kidCount = buffer.getInt();
                    for (int i = 0; i < kidCount; i++) {
                        byte[] kid = new byte[16];
                        buffer.get(kid);
                        keyIds.add(kid);
                    }
                }
                int payloadSize = buffer.getInt();
                byte[] payload = new byte[payloadSize];
                buffer.get(payload);
                if (WIDEVINE_UUID.equals(systemId)) {
                    keyIds.addAll(widevineHeaderKeyIds(payload));
                }
            } else if (WIDEVINE_UUID.equals(schemeUuid)) {
                keyIds.addAll(widevineHeaderKeyIds(data));
            }
        } catch (RuntimeException e) {
            // Not a well-formed box or header: it names no key ids.
        }
        return keyIds;
    }

    /** The 16-byte key_id fields (field 2) of a Widevine PSSH header (protocol buffer). */
    private static List<byte[]> widevineHeaderKeyIds(byte[] header) {
        List<byte[]> keyIds = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(header);
        while (buffer.hasRemaining()) {
            long tag = readVarint(buffer);
            int field = (int) (tag >>> 3);
            int wireType = (int) (tag & 7);
            switch (wireType) {
                case 0:
                    readVarint(buffer);
                    break;
                case 1:
                    buffer.position(buffer.position() + 8);
                    break;
                case 2:
                    int length = (int) readVarint(buffer);
                    byte[] value = new byte[length];
                    buffer.get(value);
                    if (field == 2 && length == 16) {
                        keyIds.add(value);
                    }
                    break;
                case 5:
                    buffer.position(buffer.position() + 4);
                    break;
                default:
                    return keyIds;
            }
        }
        return keyIds;
    }

    private static long readVarint(ByteBuffer buffer) {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = buffer.get();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("Malformed varint");
    }

    private static String key(byte[] id) {
        StringBuilder builder = new StringBuilder(id.length * 2);
        for (byte b : id) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    private static final class Session {
        int requestedKeyType;
        byte[] requestedInitData = new byte[0];
        String requestedLicenseServerUrl = "";
        @Nullable
        DrmInitData.Laurl[] requestedLaurls;
        List<byte[]> requestedKeyIds = new ArrayList<>();
        @Nullable
        byte[] license;
        int licenseType;
        List<byte[]> keyIds = new ArrayList<>();
    }

    private static final class OfflineLicense {
        final byte[] response;
        final List<byte[]> keyIds;
        final byte[] initData;
        final String licenseServerUrl;
        @Nullable
        final DrmInitData.Laurl[] dashifLaurls;
        boolean releaseRequested;

        OfflineLicense(byte[] response, List<byte[]> keyIds, byte[] initData, String licenseServerUrl,
                       @Nullable DrmInitData.Laurl[] dashifLaurls) {
            this.response = response;
            this.keyIds = keyIds;
            this.initData = initData;
            this.licenseServerUrl = licenseServerUrl;
            this.dashifLaurls = dashifLaurls;
        }
    }
}
