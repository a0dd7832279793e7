// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The DRM init data of a format: one {@link SchemeData} per DRM system, kept in the order given,
 * plus the optional protection scheme type ("cenc", "cbcs", ...).
 */
public final class DrmInitData implements Parcelable {

    /** The scheme data that matches every DRM system (the nil UUID). */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    @Nullable
    public final String schemeType;
    public final int schemeDataCount;

    private final SchemeData[] schemeDatas;

    public DrmInitData(List<SchemeData> schemeDatas) {
        this(null, schemeDatas.toArray(new SchemeData[0]));
    }

    public DrmInitData(SchemeData... schemeDatas) {
        this(null, schemeDatas);
    }

    public DrmInitData(@Nullable String schemeType, List<SchemeData> schemeDatas) {
        this(schemeType, schemeDatas.toArray(new SchemeData[0]));
    }

    public DrmInitData(@Nullable String schemeType, SchemeData... schemeDatas) {
        this.schemeType = schemeType;
        // Keeps the scheme datas in the order given; ExoPlayer's DrmInitData sorts them so that
        // nil-UUID entries come last, and its equals and get(UUID) rely on that order.
        this.schemeDatas = schemeDatas.clone();
        this.schemeDataCount = this.schemeDatas.length;
    }

    DrmInitData(Parcel in) {
        schemeType = in.readString();
        int count = in.readInt();
        schemeDatas = new SchemeData[count];
        for (int i = 0; i < count; i++) {
            schemeDatas[i] = new SchemeData(in);
        }
        schemeDataCount = count;
    }

    public SchemeData get(int index) {
        return schemeDatas[index];
    }

    /** Returns the first scheme data that {@link SchemeData#matches(UUID) matches} the uuid. */
    @Nullable
    public SchemeData get(UUID uuid) {
        // The first match in the given order wins, so a nil-UUID entry listed before a system's
        // own entry is returned for that system. ExoPlayer, having sorted, returns the system's
        // own entry first.
        for (SchemeData schemeData : schemeDatas) {
            if (schemeData.matches(uuid)) {
                return schemeData;
            }
        }
        return null;
    }

    /**
     * Whether both hold the same scheme datas, in any order, whatever their scheme types.
     */
    public boolean hasEqualSchemeDatas(@Nullable DrmInitData other) {
        if (other == null || other.schemeDataCount != schemeDataCount) {
            return false;
        }
        List<SchemeData> remaining = new ArrayList<>(Arrays.asList(other.schemeDatas));
        for (SchemeData schemeData : schemeDatas) {
            if (!remaining.remove(schemeData)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the licence URL to use from the DASH-IF {@code dashif:Laurl} entries: the first one
     * with a non-empty URL, or null when there is none.
     */
    @Nullable
    public static Laurl selectLaurl(@Nullable Laurl[] laurls) {
        if (laurls == null) {
            return null;
        }
        for (Laurl laurl : laurls) {
            if (laurl != null && laurl.url != null && !laurl.url.isEmpty()) {
                return laurl;
            }
        }
        return null;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DrmInitData other = (DrmInitData) obj;
        // Because nothing is sorted, two objects holding the same scheme datas in a different
        // order are not equal here, unlike ExoPlayer. hasEqualSchemeDatas ignores order.
        return Objects.equals(schemeType, other.schemeType)
                && Arrays.equals(schemeDatas, other.schemeDatas);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(schemeType) + Arrays.hashCode(schemeDatas);
    }

    @Override
    public String toString() {
        return "DrmInitData(" + schemeType + ", " + Arrays.toString(schemeDatas) + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(schemeType);
        dest.writeInt(schemeDatas.length);
        for (SchemeData schemeData : schemeDatas) {
            schemeData.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<DrmInitData> CREATOR = new Parcelable.Creator<DrmInitData>() {
        @Override
        public DrmInitData createFromParcel(Parcel in) {
            return new DrmInitData(in);
        }

        @Override
        public DrmInitData[] newArray(int size) {
            return new DrmInitData[size];
        }
    };

    /** A DASH-IF {@code dashif:Laurl} entry of a ContentProtection element. */
    public static final class Laurl {

        public final String url;
        @Nullable
        public final String licenseType;

        public Laurl(String url, @Nullable String licenseType) {
            this.url = url;
            this.licenseType = licenseType;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Laurl)) {
                return false;
            }
            Laurl other = (Laurl) obj;
            return Objects.equals(url, other.url) && Objects.equals(licenseType, other.licenseType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, licenseType);
        }

        @Override
        public String toString() {
            return "Laurl(" + url + ", " + licenseType + ")";
        }
    }

    /** A DASH-IF {@code dashif:Authzurl} entry of a ContentProtection element. */
    public static final class Authzurl {

        public final String url;
        @Nullable
        public final String authzType;

        public Authzurl(String url, @Nullable String authzType) {
            this.url = url;
            this.authzType = authzType;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Authzurl)) {
                return false;
            }
            Authzurl other = (Authzurl) obj;
            return Objects.equals(url, other.url) && Objects.equals(authzType, other.authzType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, authzType);
        }

        @Override
        public String toString() {
            return "Authzurl(" + url + ", " + authzType + ")";
        }
    }

    /** The init data of one DRM system. */
    public static final class SchemeData implements Parcelable {

        /** The DRM system; the nil UUID stands for "any system". */
        public final UUID uuid;
        @Nullable
        public final String licenseServerUrl;
        public final String mimeType;
        /** The init data (usually a PSSH box), or null when only key ids are known. */
        @Nullable
        public final byte[] data;
        /** The default key ids (DASH {@code cenc:default_KID}), or null. */
        @Nullable
        public final UUID[] keyIds;
        @Nullable
        public final Laurl[] dashifLaurls;
        @Nullable
        public final Authzurl[] dashifAuthzurls;

        public SchemeData(UUID uuid, String mimeType, @Nullable byte[] data) {
            this(uuid, null, mimeType, data, null, null, null);
        }

        public SchemeData(UUID uuid, @Nullable String licenseServerUrl, String mimeType, @Nullable byte[] data) {
            this(uuid, licenseServerUrl, mimeType, data, null, null, null);
        }

        public SchemeData(UUID uuid, @Nullable String licenseServerUrl, String mimeType, @Nullable byte[] data,
                          @Nullable UUID[] keyIds, @Nullable Laurl[] dashifLaurls, @Nullable Authzurl[] dashifAuthzurls) {
            this.uuid = Objects.requireNonNull(uuid);
            this.licenseServerUrl = licenseServerUrl;
            // The stub accepts a null mimeType, where ExoPlayer's SchemeData rejects it with a
            // null check.
            this.mimeType = mimeType;
            this.data = data;
            this.keyIds = keyIds;
            this.dashifLaurls = dashifLaurls;
            this.dashifAuthzurls = dashifAuthzurls;
        }

        SchemeData(Parcel in) {
            uuid = new UUID(in.readLong(), in.readLong());
            licenseServerUrl = in.readString();
            mimeType = in.readString();
            data = in.createByteArray();
            int keyIdCount = in.readInt();
            if (keyIdCount < 0) {
                keyIds = null;
            } else {
                keyIds = new UUID[keyIdCount];
                for (int i = 0; i < keyIdCount; i++) {
                    keyIds[i] = new UUID(in.readLong(), in.readLong());
                }
            }
            int laurlCount = in.readInt();
            if (laurlCount < 0) {
                dashifLaurls = null;
            } else {
                dashifLaurls = new Laurl[laurlCount];
                for (int i = 0; i < laurlCount; i++) {
                    dashifLaurls[i] = new Laurl(in.readString(), in.readString());
                }
            }
            int authzurlCount = in.readInt();
            if (authzurlCount < 0) {
                dashifAuthzurls = null;
            } else {
                dashifAuthzurls = new Authzurl[authzurlCount];
                for (int i = 0; i < authzurlCount; i++) {
                    dashifAuthzurls[i] = new Authzurl(in.readString(), in.readString());
                }
            }
        }

        public UUID getUuid() {
            return uuid;
        }

        /** Whether this scheme data applies to the DRM system: same UUID, or this one is for any system. */
        public boolean matches(UUID schemeUuid) {
            return NIL_UUID.equals(uuid) || uuid.equals(schemeUuid);
        }

        /** Whether both scheme datas are for the same DRM system. */
        public boolean matchesUUID(@Nullable SchemeData other) {
            return other != null && uuid.equals(other.uuid);
        }

        public SchemeData copyWithLaurls(@Nullable Laurl[] laurls) {
            return new SchemeData(uuid, licenseServerUrl, mimeType, data, keyIds, laurls, dashifAuthzurls);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SchemeData)) {
                return false;
            }
            SchemeData other = (SchemeData) obj;
            return uuid.equals(other.uuid)
                    && Objects.equals(licenseServerUrl, other.licenseServerUrl)
                    && Objects.equals(mimeType, other.mimeType)
                    && Arrays.equals(data, other.data)
                    && Arrays.equals(keyIds, other.keyIds)
                    && Arrays.equals(dashifLaurls, other.dashifLaurls)
                    && Arrays.equals(dashifAuthzurls, other.dashifAuthzurls);
        }

        @Override
        public int hashCode() {
            int result = uuid.hashCode();
            result = 31 * result + Objects.hashCode(licenseServerUrl);
            result = 31 * result + Objects.hashCode(mimeType);
            result = 31 * result + Arrays.hashCode(data);
            result = 31 * result + Arrays.hashCode(keyIds);
            result = 31 * result + Arrays.hashCode(dashifLaurls);
            result = 31 * result + Arrays.hashCode(dashifAuthzurls);
            return result;
        }

        @Override
        public String toString() {
            return "SchemeData(" + uuid + ", " + mimeType + ", "
                    + (data == null ? "no data" : data.length + " bytes")
                    + ", keyIds=" + Arrays.toString(keyIds) + ", laurls=" + Arrays.toString(dashifLaurls) + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(uuid.getMostSignificantBits());
            dest.writeLong(uuid.getLeastSignificantBits());
            dest.writeString(licenseServerUrl);
            dest.writeString(mimeType);
            dest.writeByteArray(data);
            if (keyIds == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(keyIds.length);
                for (UUID keyId : keyIds) {
                    dest.writeLong(keyId.getMostSignificantBits());
                    dest.writeLong(keyId.getLeastSignificantBits());
                }
            }
            if (dashifLaurls == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(dashifLaurls.length);
                for (Laurl laurl : dashifLaurls) {
                    dest.writeString(laurl.url);
                    dest.writeString(laurl.licenseType);
                }
            }
            if (dashifAuthzurls == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(dashifAuthzurls.length);
                for (Authzurl authzurl : dashifAuthzurls) {
                    dest.writeString(authzurl.url);
                    dest.writeString(authzurl.authzType);
                }
            }
        }

        public static final Parcelable.Creator<SchemeData> CREATOR = new Parcelable.Creator<SchemeData>() {
            @Override
            public SchemeData createFromParcel(Parcel in) {
                return new SchemeData(in);
            }

            @Override
            public SchemeData[] newArray(int size) {
                return new SchemeData[size];
            }
        };
    }
}
