package com.branovex.android.cas;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Conditional access (CAS) configuration of an IPTV stream that is descrambled by a MediaCas
 * session.
 * <ul>
 * <li><code>casID</code> the CA system id of the MediaCas plugin; defaults to the Widevine CAS id.
 * <li><code>url</code> the licence server url for EMM/licence requests.
 * <li><code>googleProvisionURL</code> the url that provisions the device for the CA system.
 * <li><code>requestProperties</code> extra HTTP headers of the licence requests, String values.
 * <li><code>provisioningBytes</code> provisioning data handed to the CAS plugin, or null.
 * <li><code>ecmDelayStart</code> delay before the first ECM is processed, in milliseconds.
 * <li><code>ageRestriction</code> the viewer's age for parental control, 0 for none.
 * </ul>
 */
public class CasConfiguration implements Parcelable {

    /**
     * The CA system id of Widevine CAS.
     */
    public static final int WIDEVINE_CAS_ID = 19156;

    public final int casID;
    @NonNull
    public final String url;
    @NonNull
    public final String googleProvisionURL;
    @Nullable
    public final Bundle requestProperties;
    @Nullable
    public final byte[] provisioningBytes;
    public final int ecmDelayStart;
    public final int ageRestriction;

    public CasConfiguration(int casID, @Nullable String url, @Nullable String googleProvisionURL,
                            @Nullable Bundle requestProperties, @Nullable byte[] provisioningBytes,
                            int ecmDelayStart, int ageRestriction) {
        this.casID = casID;
        // Null urls are stored as empty strings, which the CAS session manager treats as unset.
        this.url = url != null ? url : "";
        this.googleProvisionURL = googleProvisionURL != null ? googleProvisionURL : "";
        this.requestProperties = requestProperties;
        this.provisioningBytes = provisioningBytes;
        this.ecmDelayStart = ecmDelayStart;
        this.ageRestriction = ageRestriction;
    }

    protected CasConfiguration(Parcel in) {
        casID = in.readInt();
        url = in.readString();
        googleProvisionURL = in.readString();
        requestProperties = in.readBundle(Bundle.class.getClassLoader());
        provisioningBytes = in.createByteArray();
        ecmDelayStart = in.readInt();
        ageRestriction = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields in this order.
        dest.writeInt(casID);
        dest.writeString(url);
        dest.writeString(googleProvisionURL);
        dest.writeBundle(requestProperties);
        dest.writeByteArray(provisioningBytes);
        dest.writeInt(ecmDelayStart);
        dest.writeInt(ageRestriction);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CasConfiguration> CREATOR = new Creator<CasConfiguration>() {
        @Override
        public CasConfiguration createFromParcel(Parcel in) {
            return new CasConfiguration(in);
        }

        @Override
        public CasConfiguration[] newArray(int size) {
            return new CasConfiguration[size];
        }
    };

    /**
     * Bundles are compared by their String values, the only kind the licence requests use.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CasConfiguration that = (CasConfiguration) o;
        return casID == that.casID
                && ecmDelayStart == that.ecmDelayStart
                && ageRestriction == that.ageRestriction
                && url.equals(that.url)
                && googleProvisionURL.equals(that.googleProvisionURL)
                && Arrays.equals(provisioningBytes, that.provisioningBytes)
                && bundleEquals(requestProperties, that.requestProperties);
    }

    @Override
    public int hashCode() {
        int result = casID;
        result = 31 * result + url.hashCode();
        result = 31 * result + googleProvisionURL.hashCode();
        result = 31 * result + Arrays.hashCode(provisioningBytes);
        result = 31 * result + ecmDelayStart;
        result = 31 * result + ageRestriction;
        result = 31 * result + (requestProperties != null ? requestProperties.keySet().hashCode() : 0);
        return result;
    }

    private static boolean bundleEquals(@Nullable Bundle a, @Nullable Bundle b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            if (va == null ? vb != null : !va.equals(vb)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "CasConfiguration{casID=" + casID + ", url='" + url + "', googleProvisionURL='" + googleProvisionURL
                + "', ecmDelayStart=" + ecmDelayStart + ", ageRestriction=" + ageRestriction + "}";
    }

    /**
     * Builds a {@link CasConfiguration}; unset values keep the Widevine CAS id, empty urls and no
     * extras.
     */
    public static class Builder {
        private int casID = WIDEVINE_CAS_ID;
        private String url = "";
        private String googleProvisionURL = "";
        private Bundle requestProperties;
        private byte[] provisioningBytes;
        private int ecmDelayStart;
        private int ageRestriction;

        public Builder() {
        }

        public Builder(@NonNull CasConfiguration casConfiguration) {
            this.casID = casConfiguration.casID;
            this.url = casConfiguration.url;
            this.googleProvisionURL = casConfiguration.googleProvisionURL;
            this.requestProperties = casConfiguration.requestProperties;
            this.provisioningBytes = casConfiguration.provisioningBytes;
            this.ecmDelayStart = casConfiguration.ecmDelayStart;
            this.ageRestriction = casConfiguration.ageRestriction;
        }

        public Builder casID(int casID) {
            this.casID = casID;
            return this;
        }

        public Builder url(@Nullable String url) {
            this.url = url;
            return this;
        }

        public Builder googleProvisionURL(@Nullable String googleProvisionURL) {
            this.googleProvisionURL = googleProvisionURL;
            return this;
        }

        public Builder requestProperties(@Nullable Bundle requestProperties) {
            this.requestProperties = requestProperties;
            return this;
        }

        public Builder provisioningBytes(@Nullable byte[] provisioningBytes) {
            this.provisioningBytes = provisioningBytes;
            return this;
        }

        public Builder ecmDelayStart(int ecmDelayStart) {
            this.ecmDelayStart = ecmDelayStart;
            return this;
        }

        public Builder ageRestriction(int ageRestriction) {
            this.ageRestriction = ageRestriction;
            return this;
        }

        public CasConfiguration get() {
            return new CasConfiguration(casID, url, googleProvisionURL, requestProperties, provisioningBytes, ecmDelayStart, ageRestriction);
        }
    }
}
