package com.branovex.android.drm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.utils.Validate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

/**
 * Drm initialization configuration.
 * <ul>
 * <li><code>url</code> Default drm license url. Can be null and then it's up to source manifests to
 * provide the url.
 * <li><code>playClearSamplesWithoutKeys</code> Whether to play samples advertised as clear when
 * keys are not yet available, or always wait for keys to play samples advertised as encrypted.
 * Defaults to false.
 * <li><code>offlineId</code> an asset id that will be used to create an offline license. It will
 * be then used to load keys during playback
 * </ul>
 */
public class DrmConfiguration implements Parcelable {
    /** Default value for persistent renewal (disables it). */
    protected static final long DEFAULT_RENEWAL_THRESHOLD = C.TIME_UNSET;
    /**
     * Defaults shared by the Builder and by the deprecated constructors that do not take these
     * values.
     */
    protected static final boolean DEFAULT_FORCE_WIDEVINE_L3 = false;
    protected static final boolean DEFAULT_KEY_ROTATION = false;

    @Nullable
    public final String url;
    public final boolean playClearSamplesWithoutKeys;
    @Nullable
    public final String offlineId;
    @NonNull
    public final Drm drm;
    @NonNull
    public final Drm audioDrm;
    @NonNull
    public final Bundle requestParameters;
    public final boolean keyRotation;
    public final boolean forceWidevineL3;
    /**
     * Either C.TIME_UNSET, meaning renewal is off, or zero or more; the constructor rejects
     * anything else.
     */
    public final long renewalThresholdMs;
    @NonNull
    public final Bundle mediaDrmProperties;
    public final boolean preferManifestUrl;

    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys) {
        this(url, playClearSamplesWithoutKeys, (String) null);
    }
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable String offlineId) {
        this(url, playClearSamplesWithoutKeys, null, offlineId);
    }
    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm) {
        this(url, playClearSamplesWithoutKeys, drm, (String) null);
    }


    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable String offlineId) {
        this(url, playClearSamplesWithoutKeys, drm, null, offlineId);
    }

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                            @Nullable String offlineId) {
        this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, new Bundle());
    }

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                            @Nullable String offlineId, @NonNull Bundle requestParameters) {
        this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters, DEFAULT_KEY_ROTATION, DEFAULT_FORCE_WIDEVINE_L3, DEFAULT_RENEWAL_THRESHOLD);
    }

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                            @Nullable String offlineId, @NonNull Bundle requestParameters, boolean keyRotation, boolean forceWidevineL3) {
        this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters, keyRotation, forceWidevineL3, DEFAULT_RENEWAL_THRESHOLD);
    }

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                            @Nullable String offlineId, @NonNull Bundle requestParameters, boolean keyRotation, boolean forceWidevineL3,
                            long renewalThresholdMs) {
        // Fills mediaDrmProperties with an empty Bundle and preferManifestUrl with the SDK
        // default.
        this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters, keyRotation, forceWidevineL3, renewalThresholdMs, new Bundle(), PlayerSDK.DEFAULT_DRM_PREFER_MANIFEST_URL);
    }

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                            @Nullable String offlineId, @NonNull Bundle requestParameters, boolean keyRotation, boolean forceWidevineL3,
                            long renewalThresholdMs, @NonNull Bundle mediaDrmProperties, boolean preferManifestUrl) {
        // Every other constructor and Builder.get() end here, so defaults and validation apply in
        // this one place. The Parcel constructor is the exception.
        this.url = url;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.drm = drm != null ? drm : Drm.BestAvailable;
        // Relies on the line above. With both null, drm becomes BestAvailable and audioDrm follows
        // it.
        this.audioDrm = audioDrm != null ? audioDrm : this.drm; // Same as regular drm if not set
        this.offlineId = offlineId;
        this.requestParameters = requestParameters == null ? new Bundle() : requestParameters;
        this.keyRotation = keyRotation;
        this.forceWidevineL3 = forceWidevineL3;
        // C.TIME_UNSET is itself negative, hence the explicit exemption. For example,
        // C.TIME_UNSET, 0 and 30000 pass, while -1 throws IllegalArgumentException.
        if (renewalThresholdMs != C.TIME_UNSET && renewalThresholdMs < 0) {
            throw new IllegalArgumentException("renewalThresholdMs = " + renewalThresholdMs + " is not permitted");
        }
        this.renewalThresholdMs = renewalThresholdMs;
        // Stored without a null check. Builder.get() supplies an empty Bundle when none was set.
        this.mediaDrmProperties = mediaDrmProperties;
        this.preferManifestUrl = preferManifestUrl;
    }

    @Nullable
    public Drm resolvedDrm() {
        // Resolved again on every call, so the result follows what DrmUtils reports at that moment
        // and may be null.
        return DrmUtils.selectBestDrm(drm);
    }

    @Nullable
    public Drm resolvedAudioDrm() {
        // Audio selection starts from the resolved DRM, not from the raw drm field.
        return DrmUtils.selectAudioDrm(resolvedDrm(), audioDrm);
    }

    /**
     * Built during class initialization, so it keeps the value
     * PlayerSDK.DEFAULT_DRM_PREFER_MANIFEST_URL had at that moment.
     */
    @NonNull
    public static final DrmConfiguration DEFAULT = new Builder().get();

    /**
     * Must read fields in exactly the order and widths that writeToParcel writes them: some
     * booleans are bytes, others ints. This path skips the main constructor, so no defaults or
     * renewal check apply. Drm is stored by ordinal, so reordering the Drm constants changes what
     * is decoded.
     */
    protected DrmConfiguration(Parcel in) {
        url = in.readString();
        playClearSamplesWithoutKeys = in.readByte() != 0;
        drm = Drm.values()[in.readInt()];
        audioDrm = Drm.values()[in.readInt()];
        offlineId = in.readString();
        requestParameters = in.readBundle(Bundle.class.getClassLoader());
        keyRotation = in.readInt() == 1;
        forceWidevineL3 = in.readInt() == 1;
        renewalThresholdMs = in.readLong();
        mediaDrmProperties = in.readBundle(Bundle.class.getClassLoader());
        preferManifestUrl = in.readByte() != 0;
    }

    @NonNull
    public SecurityLevel getSecurityLevel() {
        // Falls back to SOFTWARE when no level is known for the resolved DRM, so this never
        // returns null.
        SecurityLevel securityLevel = DrmUtils.getDeviceSecurityLevel(resolvedDrm());

        if (securityLevel == null) {
            securityLevel = SecurityLevel.SOFTWARE;
        }

        return securityLevel;
    }

    public boolean renewalEnabled() {
        return (renewalThresholdMs != C.TIME_UNSET);
    }

    @Override
    public String toString() {
        return "DrmConfiguration {" +
                "drm=" + drm + "resolved drm=" + resolvedDrm() +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor mirrors this order. New fields must be appended at the end of
        // both.
        dest.writeString(url);
        dest.writeByte((byte) (playClearSamplesWithoutKeys ? 1 : 0));
        dest.writeInt(drm.ordinal());
        dest.writeInt(audioDrm.ordinal());
        dest.writeString(offlineId);
        dest.writeBundle(requestParameters);
        dest.writeInt(keyRotation ? 1 : 0);
        dest.writeInt(forceWidevineL3 ? 1 : 0);
        dest.writeLong(renewalThresholdMs);
        dest.writeBundle(mediaDrmProperties);
        dest.writeByte((byte) (preferManifestUrl ? 1 : 0));
    }

    public static final Creator<DrmConfiguration> CREATOR = new Creator<DrmConfiguration>() {
        @Override
        public DrmConfiguration createFromParcel(Parcel in) {
            return new DrmConfiguration(in);
        }

        @Override
        public DrmConfiguration[] newArray(int size) {
            return new DrmConfiguration[size];
        }
    };


    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(playClearSamplesWithoutKeys).hashCode();
        result = 31 * result + Integer.valueOf(drm.ordinal()).hashCode();
        result = 31 * result + Integer.valueOf(audioDrm.ordinal()).hashCode();
        result = 31 * result + (offlineId != null ? offlineId.hashCode() : 0);
        result = 31 * result + (requestParameters != null ? requestParameters.keySet().hashCode() : 0);
        result = 31 * result + Boolean.valueOf(keyRotation).hashCode();
        result = 31 * result + Boolean.valueOf(forceWidevineL3).hashCode();
        result = 31 * result + Long.valueOf(renewalThresholdMs).hashCode();
        result = 31 * result + (mediaDrmProperties != null ? mediaDrmProperties.keySet().hashCode() : 0);
        result = 31 * result + Boolean.valueOf(preferManifestUrl).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires the exact same class, so a subclass instance never equals a base instance, even
        // with equal fields.
        if (obj == null || getClass() != obj.getClass()) return false;

        DrmConfiguration other = (DrmConfiguration) obj;
        return Util.areEqual(this.url, other.url)
                && this.playClearSamplesWithoutKeys == other.playClearSamplesWithoutKeys
                && this.drm == other.drm
                && this.audioDrm == other.audioDrm
                && Util.areEqual(this.offlineId, other.offlineId)
                && Validate.areEqual(this.requestParameters, other.requestParameters)
                && this.keyRotation == other.keyRotation
                && this.forceWidevineL3 == other.forceWidevineL3
                && this.renewalThresholdMs == other.renewalThresholdMs
                && Validate.areEqual(this.mediaDrmProperties, other.mediaDrmProperties)
                && this.preferManifestUrl == other.preferManifestUrl
                ;
    }

    /**
     * Builds {@link DrmConfiguration} instances.
     * <ul>
     * <li><code>url</code> Default drm license url. Can be null and then it's up to source manifests to
     * provide the url.
     * <li><code>playClearSamplesWithoutKeys</code> Whether to play samples advertised as clear when
     * keys are not yet available, or always wait for keys to play samples advertised as encrypted.
     * Defaults to false.
     * <li><code>drm</code> Define which DRM type should be used for this request. if <code>null</code>
     * -> <code>Drm.BestAvailable</code> will be used. Default is <code>null</code> .
     * <li><code>audioDrm</code> Define which DRM type should be used for this request. if <code>null</code>
     * the value of <code>drm</code> will be used. <code>drm</code> Default is <code>null</code> .
     * <li><code>offlineId</code> an asset id that will be used to create an offline license. It will
     * be then used to load keys during playback
     * </ul>
     */
    public static class Builder {
        @Nullable
        private String url;
        private boolean playClearSamplesWithoutKeys;
        @Nullable
        private String offlineId;
        @Nullable
        private Drm drm;
        @Nullable
        private Drm audioDrm;
        @Nullable
        private Bundle requestParameters;
        private boolean keyRotation;
        private boolean forceWidevineL3;
        private long renewalThresholdMs;
        @Nullable
        private Bundle mediaDrmProperties;
        private boolean preferManifestUrl;

        /**
         * Reference fields start as null and playClearSamplesWithoutKeys as false. Renewal stays
         * off until a threshold is set.
         */
        public Builder() {
            // Unset by default. Apps can set this in case they want to use their persistent renewal as the default.
            this.renewalThresholdMs = DEFAULT_RENEWAL_THRESHOLD;
            this.preferManifestUrl = PlayerSDK.DEFAULT_DRM_PREFER_MANIFEST_URL;
            this.forceWidevineL3 = DEFAULT_FORCE_WIDEVINE_L3;
            this.keyRotation = DEFAULT_KEY_ROTATION;
        }

        /**
         * Copies the already-resolved drm and audioDrm. For example, a source built with drm null
         * holds BestAvailable for both, so copying it and calling drm(other) leaves audioDrm at
         * BestAvailable. Bundles are shared by reference with the source.
         */
        public Builder(@NonNull DrmConfiguration drmConfiguration) {
            this.url = drmConfiguration.url;
            this.playClearSamplesWithoutKeys = drmConfiguration.playClearSamplesWithoutKeys;
            this.offlineId = drmConfiguration.offlineId;
            this.drm = drmConfiguration.drm;
            this.audioDrm = drmConfiguration.audioDrm;
            this.requestParameters = drmConfiguration.requestParameters;
            this.keyRotation = drmConfiguration.keyRotation;
            this.forceWidevineL3 = drmConfiguration.forceWidevineL3;
            this.renewalThresholdMs = drmConfiguration.renewalThresholdMs;
            this.mediaDrmProperties = drmConfiguration.mediaDrmProperties;
            this.preferManifestUrl = drmConfiguration.preferManifestUrl;
        }

        /**
         * Default drm license url. Can be null and then it's up to source manifests to
         * provide the url.
         *
         * @param url license url
         * @return this builder instance
         */
        @NonNull
        public Builder url(@Nullable String url) {
            this.url = url;
            return this;
        }

        /**
         * Whether to play samples advertised as clear when keys are not yet available, or always wait for keys to play samples advertised as encrypted.
         * Defaults to false.
         *
         * @param playClearSamplesWithoutKeys true if you want to enable this feature
         * @return this builder instance
         */
        @NonNull
        public Builder playClearSamplesWithoutKeys(boolean playClearSamplesWithoutKeys) {
            this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
            return this;
        }

        /**
         * Master switch for the functionality DRM manifest url.
         *
         * @param preferManifestUrl true if you want to enable this feature
         * @return this builder instance
         */
        @NonNull
        public Builder preferManifestUrl(boolean preferManifestUrl) {
            this.preferManifestUrl = preferManifestUrl;
            return this;
        }

        /**
         * an asset id that will be used to create an offline license. It will
         * be then used to load keys during playback.
         *
         * @param offlineId the asset id
         * @return this builder instance
         */
        @NonNull
        public Builder offlineId(@Nullable String offlineId) {
            this.offlineId = offlineId;
            return this;
        }

        /**
         * Define which DRM type should be used for this request. if <code>null</code>
         * -> <code>Drm.BestAvailable</code> will be used. Default is <code>null</code> .
         *
         * @param drm type of DRM scheme
         * @return this builder instance
         */
        @NonNull
        public Builder drm(@Nullable Drm drm) {
            // If this and audioDrm are both left null, both end up as BestAvailable.
            this.drm = drm;
            return this;
        }

        /**
         * Define which DRM type should be used for this request. if <code>null</code>
         * the value of <code>drm</code> will be used. <code>drm</code> Default is <code>null</code> .
         *
         * @param audioDrm type of DRM scheme
         * @return this builder instance
         */
        @NonNull
        public Builder audioDrm(@Nullable Drm audioDrm) {
            this.audioDrm = audioDrm;
            return this;
        }

        /**
         * @param requestParameters request parameters
         * @return this builder instance
         */
        @NonNull
        public Builder requestParameters(@Nullable Bundle requestParameters) {
            this.requestParameters = requestParameters;
            return this;
        }

        /**
         * @param keyRotation pass true if you have set up this module on your side
         * @return this builder instance
         */
        @NonNull
        public Builder keyRotation(boolean keyRotation) {
            this.keyRotation = keyRotation;
            return this;
        }

        /**
         * @param forceWidevineL3 whether to force widevine L3. Use it with caution.
         * @return this builder instance
         */
        @NonNull
        public Builder forceWidevineL3(boolean forceWidevineL3) {
            this.forceWidevineL3 = forceWidevineL3;
            return this;
        }

        /**
         * Threshold value for renewing persistent licenses in milliseconds. Use <code>C.TIME_UNSET</code> to disable persistent license key renewal.
         * Defaults to <code>DrmConfiguration.DEFAULT_RENEWAL_THRESHOLD</code> which is <code>C.TIME_UNSET</code>.
         * Negative values other than <code>C.TIME_UNSET</code> are rejected.
         *
         * @param renewalThresholdMs threshold value
         * @return this builder instance
         */
        @NonNull
        public Builder renewalThresholdMs(long renewalThresholdMs) {
            // Not checked here. get() throws IllegalArgumentException for a negative value other
            // than C.TIME_UNSET.
            this.renewalThresholdMs = renewalThresholdMs;
            return this;
        }

        /**
         * Special key/values pairs that are set as MediaDrm properties.
         *
         * @param mediaDrmProperties key/values pairs
         * @return this builder instance
         */
        @NonNull
        public Builder mediaDrmProperties(@Nullable Bundle mediaDrmProperties) {
            this.mediaDrmProperties = mediaDrmProperties;
            return this;
        }

        /**
         * Creates a new {@link DrmConfiguration} using the specified values in this builder.
         *
         * @return new DRM configuration instance
         */
        @NonNull
        public DrmConfiguration get() {
            // Each call builds and validates a new instance. Null Bundles become fresh empty ones,
            // so the result never holds a null Bundle.
            return new DrmConfiguration(
                    this.url,
                    this.playClearSamplesWithoutKeys,
                    this.drm,
                    this.audioDrm,
                    this.offlineId,
                    this.requestParameters != null ? this.requestParameters : new Bundle(),
                    this.keyRotation, this.forceWidevineL3,
                    this.renewalThresholdMs,
                    this.mediaDrmProperties != null ? this.mediaDrmProperties : new Bundle(),
                    this.preferManifestUrl
            );
        }
    }
}
