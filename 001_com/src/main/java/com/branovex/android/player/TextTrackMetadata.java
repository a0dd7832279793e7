/*
 * Carries a text track's URL and name as a metadata entry that can cross a Parcel. writeToParcel
 * writes url then name, and the Parcel constructor reads them back in that order. CREATOR builds
 * instances through that constructor.
 */
package com.branovex.android.player;

import android.os.Parcel;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;

/**
 * A {@link Metadata.Entry} describing a text track by its URL and name.
 */
class TextTrackMetadata implements Metadata.Entry {
    public final String url;
    public final String name;

    TextTrackMetadata(String url, String name) {
        this.url = url;
        this.name = name;
    }

    /**
     * The reads must stay in the same order as writeToParcel, or url and name would silently swap.
     */
    TextTrackMetadata(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(name);
    }

    @Nullable
    @Override
    public Format getWrappedMetadataFormat() {
        return null;
    }

    @Nullable
    @Override
    public byte[] getWrappedMetadataBytes() {
        return null;
    }

    public static final Creator<TextTrackMetadata> CREATOR = new Creator<TextTrackMetadata>() {
        @Override
        public TextTrackMetadata createFromParcel(Parcel in) {
            return new TextTrackMetadata(in);
        }

        @Override
        public TextTrackMetadata[] newArray(int size) {
            return new TextTrackMetadata[size];
        }
    };
}
