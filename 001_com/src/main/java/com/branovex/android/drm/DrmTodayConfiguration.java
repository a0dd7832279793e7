/*
 * Holds the immutable settings for requesting licenses from the DRMtoday service, built through
 * the nested Builder and passed between processes as a Parcelable. The Builder checks the four
 * required values, fills in defaults, generates a request id when none is set and calls the
 * private constructor. That constructor hands the shared DRM settings to the parent class and
 * keeps the service-specific ones here. writeToParcel and the Parcel constructor must keep the
 * same field order. At request time getCustomDataJSON supplies the user, session and merchant
 * values, and getUrl picks either the environment URL or the OnBoard server URL plus a per-DRM
 * path.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DRMToday component requires various configuration values to be included in the requests that are sent to the
 * server, among them {@link #userId}, {@link #sessionId} and {@link #merchant}.
 */
@SuppressWarnings("SpellCheckingInspection")
public class DrmTodayConfiguration extends DrmConfiguration implements Parcelable {

    /**
     * Base URLs for three DRMtoday environments; any of them, or another non-blank URL, can be
     * passed as the environment when a Builder is created.
     */
    public static final String DRMTODAY_STAGING = "https://lic.staging.drmtoday.com";
    public static final String DRMTODAY_TEST = "https://lic.test.drmtoday.com";
    public static final String DRMTODAY_PRODUCTION = "https://lic.drmtoday.com";


    /**
     * Path appended to the OnBoard server URL for each DRM in getUrl; the map is public and
     * mutable, but getUrl falls back to the same literal paths when an entry is missing.
     */
    public static final Map<Drm, String> DRMTODAY_ONBOARD_PATHS = new HashMap<>();

    static {
        DRMTODAY_ONBOARD_PATHS.put(Drm.Widevine, "widevine/");
        DRMTODAY_ONBOARD_PATHS.put(Drm.Playready, "Rightsmanager.asmx");
    }

    /**
     * The assetId is OPTIONAL.
     *
     * The (provided) requestId is OPTIONAL. If not specified, a unique RequestId will be generated automatically.
     *
     * The (provided) authToken is OPTIONAL.
     *
     * The (provided) variantId is OPTIONAL.
     *
     */
    @NonNull
    public final String userId;
    /**
     * Sent together with userId and merchant in getCustomDataJSON; the Builder rejects null or
     * blank values for all three.
     */
    @NonNull
    public final String sessionId;
    @NonNull
    public final String merchant;
    @Nullable
    public final String assetId;
    /**
     * Never null after Builder.get(), because a missing value is replaced by 32 random hex
     * characters.
     */
    @NonNull
    public final String requestId;
    @Nullable
    public final String authToken;
    @Nullable
    public final String variantId;
    /**
     * When true, getUrl ignores the environment URL and builds the license URL from
     * drmTodayMobileRoapUrl instead.
     */
    public final boolean isDRMTodayMobile;
    @Nullable
    public final String drmTodayMobileRoapUrl;

    /**
     * Stored and parcelled as given; the copy Builder shares this same list object rather than
     * copying it.
     */
    @Nullable
    public final List<String> additionalAssetIds;

    /**
     * Only the Builder and the Parcel constructor call this; the environment string goes to the
     * parent and is read back through the inherited url field by getUrl, toString, writeToParcel
     * and the copy Builder.
     */
    private DrmTodayConfiguration(@NonNull String userId, @NonNull String sessionId, @NonNull String merchant,
                                  @NonNull @Environment String environment, @Nullable String assetId, @NonNull Drm drm,
                                  @Nullable Drm audioDrm, @NonNull String requestId, @Nullable String authToken, @Nullable String variantId,
                                  boolean playClearSamplesWithoutKeys, @Nullable String offlineId, @NonNull Bundle requestParameters,
                                  boolean isDRMTodayMobile, @Nullable List<String> additionalAssetIds, @Nullable String drmTodayMobileRoapUrl,
                                  boolean keyRotation, boolean forceWidevineL3, long renewalThresholdMs, @NonNull Bundle mediaDrmProperties, boolean preferManifestUrl) {
        super(environment, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters, keyRotation, forceWidevineL3, renewalThresholdMs, mediaDrmProperties, preferManifestUrl);
        this.userId = userId;
        this.sessionId = sessionId;
        this.merchant = merchant;
        this.assetId = assetId;
        this.requestId = requestId;
        this.authToken = authToken;
        this.variantId = variantId;

        this.isDRMTodayMobile = isDRMTodayMobile;
        this.drmTodayMobileRoapUrl = drmTodayMobileRoapUrl;
        this.additionalAssetIds = additionalAssetIds;
    }

    // Region Parcelable

    DrmTodayConfiguration(Parcel in) {
        //noinspection ResourceType
        this(
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                Drm.values()[in.readInt()],
                Drm.values()[in.readInt()],
                in.readString(),
                in.readString(),
                in.readString(),
                in.readByte() == 1/*true*/,
                in.readString(),
                in.readBundle(DrmTodayConfiguration.class.getClassLoader()),
                in.readByte() == 1,
                in.createStringArrayList(),
                in.readString(),
                in.readInt() == 1,
                in.readInt() == 1,
                in.readLong(),
                in.readBundle(DrmTodayConfiguration.class.getClassLoader()),
                in.readByte() != 0
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them, so adding, removing or
     * moving one write without the matching read shifts every later value. Enums travel as
     * ordinals, so reordering the Drm constants changes what an existing parcel decodes to.
     * Booleans go as a byte, except keyRotation and forceWidevineL3, which go as ints to match
     * their readInt calls.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(sessionId);
        dest.writeString(merchant);
        // The environment URL sits in the fourth slot, where the Parcel constructor passes it back
        // as the environment argument.
        dest.writeString(url);

        dest.writeString(assetId);
        dest.writeInt(drm.ordinal());
        dest.writeInt(audioDrm.ordinal());
        dest.writeString(requestId);
        dest.writeString(authToken);
        dest.writeString(variantId);
        dest.writeByte((byte) (playClearSamplesWithoutKeys ? 1 : 0));

        dest.writeString(offlineId);
        dest.writeBundle(requestParameters);

        dest.writeByte((byte) (isDRMTodayMobile ? 1 : 0));
        dest.writeStringList(additionalAssetIds);
        dest.writeString(drmTodayMobileRoapUrl);
        dest.writeInt(keyRotation ? 1 : 0);
        dest.writeInt(forceWidevineL3 ? 1 : 0);
        dest.writeLong(renewalThresholdMs);
        dest.writeBundle(mediaDrmProperties);
        dest.writeByte((byte) (preferManifestUrl ? 1 : 0));
    }

    /**
     * Lets Android rebuild instances from a Parcel; createFromParcel delegates to the
     * package-private Parcel constructor.
     */
    public static final Creator<DrmTodayConfiguration> CREATOR = new Creator<DrmTodayConfiguration>() {
        @Override
        public DrmTodayConfiguration createFromParcel(Parcel in) {
            return new DrmTodayConfiguration(in);
        }

        @Override
        public DrmTodayConfiguration[] newArray(int size) {
            return new DrmTodayConfiguration[size];
        }
    };
    // endregion


    public static class Builder {

        /**
         * These four final values are fixed when the Builder is created; the other fields keep
         * their constructor defaults until changed.
         */
        private final String uri;
        private final String userId;
        private final String sessionId;
        private final String merchant;
        private boolean preferManifestUrl;
        private Drm drm;
        private Drm audioDrm;
        private String assetId;
        private SecurityLevel securityLevel;
        private boolean playClearSamplesWithoutKeys;
        private String variantId;
        private String authToken;
        private Bundle mediaDrmProperties;
        private String offlineId;
        private boolean keyRotation;
        private boolean isDRMTodayMobile;
        private String drmTodayMobileRoapUrl;
        private List<String> additionalAssetIds;
        private boolean forceWidevineL3;
        /**
         * Stays at -Long.MAX_VALUE unless renewalThreshold is called, and that setter rejects
         * negative results, so a negative value here can only come from the default.
         */
        private long renewalThresholdMs;
        /**
         * Null means get() generates a new random id on each call.
         */
        private String requestId;

        /**
         * Uses Drm.BestAvailable and no asset id.
         */
        public Builder(@NonNull @Environment String uri, @NonNull String userId, @NonNull String sessionId, @NonNull String merchant) {
            this(uri, userId, sessionId, merchant, Drm.BestAvailable);
        }

        public Builder(@NonNull @Environment String uri, @NonNull String userId, @NonNull String sessionId, @NonNull String merchant, @NonNull Drm drm) {
            this(uri, userId, sessionId, merchant, null, drm);
        }

        /**
         * Checks the required values before storing them: null raises NullPointerException and a
         * blank string raises IllegalArgumentException. assetId may be null here, although the
         * assetId setter rejects null or blank values.
         */
        public Builder(@NonNull @Environment String uri, @NonNull String userId, @NonNull String sessionId, @NonNull String merchant, @Nullable String assetId, @NonNull Drm drm) {
            assertNotNullOrEmpty("Environment URI", uri);
            assertNotNullOrEmpty("User ID", userId);
            assertNotNullOrEmpty("Session ID", sessionId);
            assertNotNullOrEmpty("Merchant", merchant);
            assertNotNullOrEmpty("DRM", drm);

            this.uri = uri;
            this.userId = userId;
            this.sessionId = sessionId;
            this.merchant = merchant;
            this.drm = drm;
            this.assetId = assetId;

            // Defaults are a software security level, clear samples playable without keys, OnBoard
            // server off, Widevine L3 not forced, no renewal threshold, a generated request id and
            // an empty MediaDrm property bundle.
            this.preferManifestUrl = PlayerSDK.DEFAULT_DRM_PREFER_MANIFEST_URL;
            this.securityLevel = SecurityLevel.SOFTWARE;
            this.playClearSamplesWithoutKeys = true;
            this.isDRMTodayMobile = false;
            this.forceWidevineL3 = false;
            this.renewalThresholdMs = -Long.MAX_VALUE;
            this.requestId = null;
            this.mediaDrmProperties = new Bundle();
        }

        /**
         * Starts from an existing configuration so that a changed copy can be built; the
         * mediaDrmProperties bundle and the additionalAssetIds list are the same objects as in the
         * source, so changing them affects both.
         */
        public Builder(@NonNull DrmTodayConfiguration drmTodayConfiguration) {
            this.uri = drmTodayConfiguration.url;
            this.userId = drmTodayConfiguration.userId;
            this.sessionId = drmTodayConfiguration.sessionId;
            this.merchant = drmTodayConfiguration.merchant;
            this.drm = drmTodayConfiguration.drm;
            this.audioDrm = drmTodayConfiguration.audioDrm;
            this.assetId = drmTodayConfiguration.assetId;
            this.preferManifestUrl = drmTodayConfiguration.preferManifestUrl;
            //noinspection ConstantConditions
            this.securityLevel = drmTodayConfiguration.getSecurityLevel();
            this.playClearSamplesWithoutKeys = drmTodayConfiguration.playClearSamplesWithoutKeys;
            this.variantId = drmTodayConfiguration.variantId;
            this.authToken = drmTodayConfiguration.authToken;
            this.offlineId = drmTodayConfiguration.offlineId;
            this.isDRMTodayMobile = drmTodayConfiguration.isDRMTodayMobile;
            this.drmTodayMobileRoapUrl = drmTodayConfiguration.drmTodayMobileRoapUrl;
            this.additionalAssetIds = drmTodayConfiguration.additionalAssetIds;
            this.keyRotation = drmTodayConfiguration.keyRotation;
            this.forceWidevineL3 = drmTodayConfiguration.forceWidevineL3;

            this.renewalThresholdMs = drmTodayConfiguration.renewalThresholdMs;
            // Copying the requestId keeps the same id in the new configuration instead of having
            // get() generate a fresh one.
            this.requestId = drmTodayConfiguration.requestId;
            this.mediaDrmProperties = drmTodayConfiguration.mediaDrmProperties;
        }

        /**
         * Sets the asset id.
         *
         * @param assetId the asset or license sever id for which the playback is started.
         */
        @NonNull
        public Builder assetId(@NonNull String assetId) {
            // Unlike the main constructor, this setter rejects a null or blank asset id.
            assertNotNullOrEmpty("Asset ID", assetId);
            this.assetId = assetId;
            return this;
        }

        /**
         * Defines if the manifest url should be preferred over the local media item url.
         * @see PlayerSDK#DEFAULT_DRM_PREFER_MANIFEST_URL
         * @see #preferManifestUrl
         */
        @NonNull
        public Builder preferManifestUrl(boolean preferManifestUrl) {
            this.preferManifestUrl = preferManifestUrl;
            return this;
        }

        /**
         * Requests licenses from the DRMtoday service via the OnBoard server.
         * If enabled, the environment URL will be ignored in favour of the {@link Builder#drmTodayMobileUrl(String)}
         *
         * @param value Setting this to "true" will send Widevine and PlayReady license requests to the OnBoard server
         */
        @NonNull
        public Builder drmTodayMobile(boolean value) {
            // When set, getUrl parses the URL given to drmTodayMobileUrl instead of returning the
            // environment URL.
            isDRMTodayMobile = value;
            return this;
        }

        /**
         * The URL to the local DRMtoday OnBoard server
         *
         * @param drmTodayMobileUrl the OnBoard server URL
         */
        @NonNull
        public Builder drmTodayMobileUrl(String drmTodayMobileUrl) {
            this.drmTodayMobileRoapUrl = drmTodayMobileUrl;
            return this;
        }

        /**
         * Additional asset IDs.
         *
         * @param additionalAssetIds additional asset ids
         */
        @NonNull
        public Builder additionalAssetIds(@Nullable List<String> additionalAssetIds) {
            this.additionalAssetIds = additionalAssetIds;
            return this;
        }

        /**
         * When enabled, it will be possible to play-back all clear-samples without any keys specified.
         *
         * @param playClearSamplesWithoutKeys whether clear samples are played without keys
         */
        @NonNull
        public Builder playClearSamplesWithoutKeys(boolean playClearSamplesWithoutKeys) {
            this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
            return this;
        }

        @NonNull
        public Builder variantId(String variantId) {
            this.variantId = variantId;
            return this;
        }

        @NonNull
        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        @NonNull
        public Builder offlineId(@Nullable String offlineId) {
            this.offlineId = offlineId;
            return this;
        }

        @NonNull
        public Builder drm(@NonNull Drm drm) {
            this.drm = drm;
            return this;
        }

        @NonNull
        public Builder audioDrm(Drm audioDrm) {
            this.audioDrm = audioDrm;
            return this;
        }

        @NonNull
        public Builder keyRotation(boolean enabled) {
            this.keyRotation = enabled;
            return this;
        }

        @NonNull
        public DrmTodayConfiguration.Builder renewalThreshold(long renewalThreshold, TimeUnit timeUnit) {
            // Converts to milliseconds first, so 2 minutes gives 120000. TimeUnit.convert
            // saturates on overflow, so a large positive input becomes Long.MAX_VALUE and only a
            // negative input fails the check below.
            this.renewalThresholdMs = TimeUnit.MILLISECONDS.convert(renewalThreshold, timeUnit);
            if (renewalThresholdMs < 0) {
                throw new IllegalArgumentException("renewalThresholdMs = " + renewalThresholdMs + " is not permitted");
            }
            return this;
        }

        @NonNull
        public DrmTodayConfiguration.Builder forceWidevineL3(boolean forceWidevineL3) {
            this.forceWidevineL3 = forceWidevineL3;
            return this;
        }

        @NonNull
        public DrmTodayConfiguration.Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        @NonNull
        public DrmTodayConfiguration.Builder mediaDrmProperties(@NonNull Bundle mediaDrmProperties) {
            this.mediaDrmProperties = mediaDrmProperties;
            return this;
        }

        @NonNull
        public DrmTodayConfiguration get() {
            // Each get() without an explicit requestId draws a fresh one, so two configurations
            // from the same Builder get different ids unless requestId was set.
            final String requestId = this.requestId == null ? generateRequestId() : this.requestId;

            // Request parameters always start as a new empty Bundle here; none of the Builder's
            // values feed into them.
            return new DrmTodayConfiguration(
                    userId,
                    sessionId,
                    merchant,
                    uri,
                    assetId,
                    drm,
                    audioDrm,
                    requestId,
                    authToken,
                    variantId,
                    playClearSamplesWithoutKeys,
                    offlineId,
                    new Bundle(),
                    isDRMTodayMobile,
                    additionalAssetIds,
                    drmTodayMobileRoapUrl,
                    keyRotation,
                    forceWidevineL3,
                    renewalThresholdMs,
                    mediaDrmProperties,
                    preferManifestUrl
            );
        }

        /**
         * Fills REQUEST_ID_SIZE (16) random bytes and writes each one as two lowercase hex digits,
         * giving a 32-character id. Masking with 0xFF turns a byte such as -1 into 255, so it
         * prints as ff rather than as a sign-extended value.
         */
        private String generateRequestId() {
            byte[] result = new byte[REQUEST_ID_SIZE];
            new Random().nextBytes(result);
            StringBuilder sb = new StringBuilder(result.length * 2);
            for (byte b : result) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        }

        /**
         * Checks for blankness through toString after trimming, so a string of only spaces fails
         * with IllegalArgumentException, while null fails earlier with NullPointerException.
         */
        private static void assertNotNullOrEmpty(String item, Object o) {
            if (o == null) {
                throw new NullPointerException("NULL " + item + " not permitted");
            } else if (o.toString().trim().isEmpty()) {
                throw new IllegalArgumentException("Empty " + item + " not permitted");
            }
        }
    }

    /**
     * Source-only marker with no members, placed on environment URL parameters; it adds no runtime
     * check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Environment {
    }


    /**
     * Reports only the requested DRM, the DRM the parent resolves it to and the environment URL;
     * the user, session and merchant values are left out.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DrmTodayConfiguration {");
        sb.append("drm=").append(drm);
        sb.append("resolved drm=").append(resolvedDrm());
        sb.append(", environment='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Number of random bytes in a generated request id; each byte becomes two hex characters.
     */
    private static final int REQUEST_ID_SIZE = 16;

    /**
     * Builds a JSON object with three fields, for example
     * {"userId":"u1","sessionId":"s1","merchant":"m1"}; a JSONException is rethrown unchecked so
     * callers need no try block.
     */
    public String getCustomDataJSON() {
        final JSONObject json = new JSONObject();

        try {
            json.put("userId", userId);
            json.put("sessionId", sessionId);
            json.put("merchant", merchant);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Unable to encode request data: " + e.getMessage(), e);
        }
    }

    /**
     * Without the OnBoard flag, the environment URL is returned unchanged. With it, the path for
     * the resolved DRM is appended to drmTodayMobileRoapUrl, so a ROAP URL without a path ends in
     * /widevine/ for Widevine and /Rightsmanager.asmx for PlayReady, and any other DRM throws.
     */
    public String getUrl() {
        if (!isDRMTodayMobile) {
            return url;
        } else {
            Uri.Builder uriBuilder = Uri.parse(drmTodayMobileRoapUrl).buildUpon();

            final Drm drm = resolvedDrm();
            final String path = drm != null ? DRMTODAY_ONBOARD_PATHS.get(drm) : null;
            // Each case keeps a literal fallback equal to the default map entry, so removing an
            // entry from the map does not change the resulting URL.
            switch (drm) {
                case Widevine:
                    uriBuilder.appendEncodedPath(path != null ? path : "widevine/");
                    break;
                case Playready:
                    uriBuilder.appendEncodedPath(path != null ? path : "Rightsmanager.asmx");
                    break;
                default:
                    throw new RuntimeException("DRMtoday Onboard server does not support " + resolvedDrm());
            }
            return uriBuilder.build().toString();
        }
    }
}
