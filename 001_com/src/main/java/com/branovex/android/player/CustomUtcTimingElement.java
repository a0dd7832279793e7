package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.Util;

public final class CustomUtcTimingElement implements Parcelable {

    /**
     * A URI that identifies the scheme.
     */
    public final String schemeIdUri;

    /**
     * The value specific to the scheme.
     */
    public final String value;

    /**
     * If set to true, the received timing element will be overwritten by this one
     */
    public final boolean force;

    /**
     * @param schemeIdUri A URI that identifies the scheme.
     * @param value       The value specific to the scheme.
     * @param force       If set to true, the received timing element will be overwritten by this one
     */
    public CustomUtcTimingElement(String schemeIdUri, String value, boolean force) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.force = force;
    }

    /**
     * Read order must match writeToParcel: schemeIdUri, value, then force as a byte.
     */
    protected CustomUtcTimingElement(Parcel in) {
        this.schemeIdUri = in.readString();
        this.value = in.readString();
        this.force = in.readByte() != 0;
    }

    public static final Creator<CustomUtcTimingElement> CREATOR = new Creator<CustomUtcTimingElement>() {
        public CustomUtcTimingElement createFromParcel(Parcel in) {
            return new CustomUtcTimingElement(in);
        }

        public CustomUtcTimingElement[] newArray(int size) {
            return new CustomUtcTimingElement[size];
        }
    };

    @Override
    public String toString() {
        return schemeIdUri + ", " + value + ", force=" + force;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.schemeIdUri);
        dest.writeString(this.value);
        // Stored as 1 or 0. Any nonzero byte reads back as true.
        dest.writeByte(force ? (byte) 1 : (byte) 0);
    }

    /**
     * Hashes the same three fields that equals compares. Null strings contribute 0.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (schemeIdUri != null ? schemeIdUri.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(force).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match. Since the class is final, this behaves like instanceof.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CustomUtcTimingElement other = (CustomUtcTimingElement) obj;
        return Util.areEqual(schemeIdUri, other.schemeIdUri)
                && Util.areEqual(value, other.value)
                && force == other.force;
    }
}
