// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A content decryption module (the shape of {@link android.media.MediaDrm}).
 *
 * @param <T> The crypto type it creates.
 */
public interface ExoMediaDrm<T extends ExoMediaCrypto> {

    // Same values as android.media.MediaDrm.
    int EVENT_PROVISION_REQUIRED = 1;
    int EVENT_KEY_REQUIRED = 2;
    int EVENT_KEY_EXPIRED = 3;

    int KEY_TYPE_STREAMING = 1;
    int KEY_TYPE_OFFLINE = 2;
    int KEY_TYPE_RELEASE = 3;

    /** Receives the events of the CDM (provisioning or keys required, keys expired). */
    interface OnEventListener<T extends ExoMediaCrypto> {
        void onEvent(ExoMediaDrm<? extends T> mediaDrm, @Nullable byte[] sessionId, int event, int extra, @Nullable byte[] data);
    }

    /** Receives the key statuses of a session whenever they change. */
    interface OnKeyStatusChangeListener<T extends ExoMediaCrypto> {
        void onKeyStatusChange(ExoMediaDrm<? extends T> mediaDrm, byte[] sessionId, List<KeyStatus> exoKeyInformation,
                               boolean hasNewUsableKey);
    }

    /** The status of one key of a session. */
    final class KeyStatus {

        // Same value as android.media.MediaDrm.KeyStatus.
        public static final int STATUS_USABLE = 0;

        private final int statusCode;
        private final byte[] keyId;

        public KeyStatus(int statusCode, byte[] keyId) {
            this.statusCode = statusCode;
            this.keyId = keyId;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public byte[] getKeyId() {
            return keyId;
        }
    }

    /** A licence request: the opaque request bytes and where to send them. */
    final class KeyRequest {

        private final byte[] data;
        private final String licenseServerUrl;
        @Nullable
        private final DrmInitData.Laurl[] dashifLaurls;

        public KeyRequest(byte[] data, String licenseServerUrl) {
            this(data, licenseServerUrl, null);
        }

        public KeyRequest(byte[] data, String licenseServerUrl, @Nullable DrmInitData.Laurl[] dashifLaurls) {
            this.data = data;
            this.licenseServerUrl = licenseServerUrl;
            this.dashifLaurls = dashifLaurls;
        }

        public byte[] getData() {
            return data;
        }

        /** The licence server URL of the init data, or an empty string. */
        public String getLicenseServerUrl() {
            return licenseServerUrl;
        }

        /** Same as {@link #getLicenseServerUrl()} (older name). */
        public String getDefaultUrl() {
            return licenseServerUrl;
        }

        /** The DASH-IF licence URLs of the init data the request was built from, or null. */
        @Nullable
        public DrmInitData.Laurl[] getDashifLaurls() {
            return dashifLaurls;
        }
    }

    /** A provisioning request: the opaque request bytes and the provisioning server URL. */
    final class ProvisionRequest {

        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    void setOnEventListener(@Nullable OnEventListener<? super T> listener);

    void setOnKeyStatusChangeListener(@Nullable OnKeyStatusChangeListener<? super T> listener);

    byte[] openSession() throws MediaDrmException;

    void closeSession(byte[] sessionId);

    /**
     * Builds a licence request.
     *
     * @param scope The session id, or the key set id for {@link #KEY_TYPE_RELEASE}.
     * @param schemeDatas The init data of the DRM system; null for a release.
     */
    KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas, int keyType,
                             @Nullable HashMap<String, String> optionalParameters) throws NotProvisionedException;

    /**
     * Provides the licence response. Returns the key set id of an offline licence, an empty array
     * otherwise.
     */
    @Nullable
    byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException;

    ProvisionRequest getProvisionRequest();

    void provideProvisionResponse(byte[] response) throws DeniedByServerException;

    Map<String, String> queryKeyStatus(byte[] sessionId);

    void release();

    void restoreKeys(byte[] sessionId, byte[] keySetId);

    String getPropertyString(String propertyName);

    byte[] getPropertyByteArray(String propertyName);

    void setPropertyString(String propertyName, String value);

    void setPropertyByteArray(String propertyName, byte[] value);

    T createMediaCrypto(byte[] sessionId) throws MediaCryptoException;
}
