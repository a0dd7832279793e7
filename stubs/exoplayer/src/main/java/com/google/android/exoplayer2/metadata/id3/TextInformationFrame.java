// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.metadata.id3;

import android.os.Parcel;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.Objects;

/** An ID3 text information frame ("T___", or "TXXX" with a description). */
public final class TextInformationFrame implements Metadata.Entry {

    /** The four-character frame id. */
    public final String id;
    @Nullable
    public final String description;
    public final String value;

    /**
     * In the library this class extends Id3Frame and gets its id from it; this stub implements
     * Metadata.Entry directly, so a check for Id3Frame never matches it.
     */
    public TextInformationFrame(String id, @Nullable String description, String value) {
        this.id = id;
        this.description = description;
        this.value = value;
    }

    TextInformationFrame(Parcel in) {
        id = in.readString();
        description = in.readString();
        value = in.readString();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TextInformationFrame other = (TextInformationFrame) obj;
        return Objects.equals(id, other.id) && Objects.equals(description, other.description)
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, description, value);
    }

    @Override
    public String toString() {
        return id + ": description=" + description + ": value=" + value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(value);
    }

    public static final Creator<TextInformationFrame> CREATOR =
            new Creator<TextInformationFrame>() {
                @Override
                public TextInformationFrame createFromParcel(Parcel in) {
                    return new TextInformationFrame(in);
                }

                @Override
                public TextInformationFrame[] newArray(int size) {
                    return new TextInformationFrame[size];
                }
            };
}
