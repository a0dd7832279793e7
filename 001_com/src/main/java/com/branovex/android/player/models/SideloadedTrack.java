/*
 * Describes one externally added subtitle or thumbnail track as an immutable value: a type, a URL
 * and MIME type, three fields used by subtitle tracks (language, label, kind) and four used by
 * thumbnail tracks (interval, grid width and height, format). Tracks are made through the nested
 * builders, whose createTrack fills the fields of the other kind with fixed defaults. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. equals and hashCode both cover all ten fields.
 */
package com.branovex.android.player.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Util;

/**
 * Holds information about external tracks added to the player.
 */
public class SideloadedTrack implements Parcelable {
    private static final String TAG = "SideloadedTrack";

    public final @NonNull Type trackType;

    public final @NonNull String url;
    public final @Nullable String mimeType;

    /**
     * Thumbnail fields; a subtitle track built by SubtitleBuilder carries -1 in the three longs
     * and ThumbnailDataTrack.TYPE_UNKNOWN in thumbnailFormat.
     */
    public final long intervalMs;
    public final long gridWidth;
    public final long gridHeight;
    public final int thumbnailFormat;

    /**
     * Subtitle fields; ThumbnailBuilder always passes null for all three.
     */
    public final @Nullable String language;
    public final @Nullable String label;
    public final @Nullable String kind;


    /**
     * Android rebuilds instances through this creator, which hands the parcel to the protected
     * constructor.
     */
    public static final Parcelable.Creator<SideloadedTrack> CREATOR = new Creator<SideloadedTrack>() {
        @Override
        public SideloadedTrack createFromParcel(Parcel source) {
            return new SideloadedTrack(source);
        }

        @Override
        public SideloadedTrack[] newArray(int size) {
            return new SideloadedTrack[size];
        }
    };

    /**
     * Only trackType and url are checked, and both throw IllegalArgumentException when null; a
     * builder whose url() was never called fails here on get(). Other strings may be null and
     * numbers are stored without range checks.
     */
    public SideloadedTrack(@NonNull Type trackType, @NonNull String url, @Nullable String mimeType, long intervalMs, long gridWidth, long gridHeight, int thumbnailFormat, @Nullable String language, @Nullable String label, @Nullable String kind) {
        if (trackType == null) {
            throw new IllegalArgumentException("Track type can't be null");
        }
        if (url == null) {
            throw new IllegalArgumentException("Url can't be null");
        }
        this.trackType = trackType;
        this.url = url;
        this.mimeType = mimeType;

        this.intervalMs = intervalMs;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.thumbnailFormat = thumbnailFormat;

        this.language = language;
        this.label = label;
        this.kind = kind;
    }

    /**
     * Unlike the public constructor, this path runs no null checks, so it depends on the parcel
     * having been written by writeToParcel.
     */
    protected SideloadedTrack(Parcel in) {
        this.trackType = (Type) in.readSerializable();
        this.url = in.readString();
        this.mimeType = in.readString();
        this.intervalMs = in.readLong();
        this.gridWidth = in.readLong();
        this.gridHeight = in.readLong();
        this.thumbnailFormat = in.readInt();
        this.language = in.readString();
        this.label = in.readString();
        this.kind = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes through writeSerializable and is read back with readSerializable and a
        // cast in the parcel constructor.
        dest.writeSerializable(this.trackType);
        dest.writeString(this.url);
        dest.writeString(this.mimeType);
        dest.writeLong(this.intervalMs);
        dest.writeLong(this.gridWidth);
        dest.writeLong(this.gridHeight);
        dest.writeInt(this.thumbnailFormat);
        dest.writeString(this.language);
        dest.writeString(this.label);
        dest.writeString(this.kind);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // The hash of a boxed int is the int itself, so this adds the ordinal (SUBTITLE 0,
        // THUMBNAIL 1); reordering the enum constants changes every hash.
        result = 31 * result + Integer.valueOf(trackType.ordinal()).hashCode();
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);

        // Long.hashCode folds the high and low 32 bits together, so the -1L that subtitle tracks
        // carry hashes to 0.
        result = 31 * result + Long.valueOf(intervalMs).hashCode();
        result = 31 * result + Long.valueOf(gridWidth).hashCode();
        result = 31 * result + Long.valueOf(gridHeight).hashCode();
        result = 31 * result + Integer.valueOf(thumbnailFormat).hashCode();

        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means an instance of a subclass never
        // equals a plain SideloadedTrack.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SideloadedTrack other = (SideloadedTrack) obj;
        // The enum is compared by reference; Util.areEqual treats two nulls as equal, so tracks
        // with no MIME type or language can still match.
        return this.trackType == other.trackType &&
                Util.areEqual(this.url, other.url) &&
                Util.areEqual(this.mimeType, other.mimeType) &&

                this.intervalMs == other.intervalMs &&
                this.gridWidth == other.gridWidth &&
                this.gridHeight == other.gridHeight &&
                this.thumbnailFormat == other.thumbnailFormat &&

                Util.areEqual(this.language, other.language) &&
                Util.areEqual(this.label, other.label) &&
                Util.areEqual(this.kind, other.kind);
    }

    public enum Type {
        /**
         * Represents a subtitle track.
         */
        SUBTITLE,

        /**
         *  Represents a thumbnail track.
         */
        THUMBNAIL
    }

    /**
     * Builder for a {@link SideloadedTrack}.
     * @param <T> The actual {@link Builder} implementation for correct method chaining.
     */
    public static abstract class Builder<T extends Builder<T>> {
        /**
         * Shared by both builders; these start as null, and a null url makes get() throw.
         */
        protected String url;
        protected String mimeType;

        /**
         * A private constructor limits subclasses to classes nested in SideloadedTrack, which is
         * why only the two builders below exist.
         */
        private Builder() {}

        protected abstract SideloadedTrack createTrack();

        /**
         * {@link SideloadedTrack#url}
         */
        public T url(String url) {
            this.url = url;
            // The cast holds because T is bound to the concrete subclass, so chained calls keep
            // returning it and methods like language() stay reachable after url().
            return (T) this;
        }

        /**
         * {@link  SideloadedTrack#mimeType}
         */
        public T mimeType(String mimeType) {
            this.mimeType = mimeType;
            return (T) this;
        }

        /**
         * Each call builds a new track from the current values, so one builder can produce several
         * tracks.
         */
        public SideloadedTrack get() {
            return createTrack();
        }

    }

    /**
     * A {@link Builder} for {@link Type#SUBTITLE} tracks.
     */
    public static final class SubtitleBuilder extends Builder<SubtitleBuilder> {
        private String language;
        private String label;
        private String kind;

        /**
         * {@link SideloadedTrack#language}
         */
        public SubtitleBuilder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * {@link SideloadedTrack#label}
         */
        public SubtitleBuilder label(String label) {
            this.label = label;
            return this;
        }

        /**
         * {@link SideloadedTrack#kind}
         */
        public SubtitleBuilder kind(String kind) {
            this.kind = kind;
            return this;
        }

        @Override
        protected SideloadedTrack createTrack() {
            // The int -1 for intervalMs widens to long; every thumbnail field receives a marker
            // value instead of the 0 a ThumbnailBuilder would default to.
            return new SideloadedTrack(Type.SUBTITLE, url, mimeType, -1, -1L, -1L, ThumbnailDataTrack.TYPE_UNKNOWN, language, label, kind);
        }
    }

    /**
     * A {@link Builder} for {@link Type#THUMBNAIL} tracks.
     */
    public static final class ThumbnailBuilder extends Builder<ThumbnailBuilder> {
        /**
         * Left unset, these stay 0, unlike the -1 markers used for subtitle tracks.
         */
        private long intervalMs;
        private long gridWidth;
        private long gridHeight;
        private int thumbnailFormat;


        /**
         * {@link SideloadedTrack#gridWidth}
         */
        public ThumbnailBuilder gridWidth(long gridWidth) {
            this.gridWidth = gridWidth;
            return this;
        }

        /**
         * {@link SideloadedTrack#gridHeight}
         */
        public ThumbnailBuilder gridHeight(long gridHeight) {
            this.gridHeight = gridHeight;
            return this;
        }

        /**
         * {@link SideloadedTrack#intervalMs}
         */
        public ThumbnailBuilder intervalMs(long time) {
            this.intervalMs = time;
            return this;
        }


        /**
         * {@link SideloadedTrack#thumbnailFormat}
         */
        public ThumbnailBuilder thumbnailType(int thumbnailType) {
            // Sets thumbnailFormat despite the method and parameter names.
            this.thumbnailFormat = thumbnailType;
            return this;
        }

        @Override
        protected SideloadedTrack createTrack() {
            return new SideloadedTrack(Type.THUMBNAIL, url, mimeType, intervalMs, gridWidth, gridHeight, thumbnailFormat, null, null, null);
        }
    }

}
