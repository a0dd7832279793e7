package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Audio attributes of a playback, used for the audio focus and the audio output. Holds the values
 * of {@link android.media.AudioAttributes}: usage, content type and flags. Built with
 * {@link Builder}; the defaults are media usage, unknown content type and no flags.
 * <p>
 * Set on {@link PlayerConfig.Builder#audioAttributes(AudioAttributes)}. The value
 * {@code SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED} (all three set to -1) turns audio focus
 * handling off.
 */
public final class AudioAttributes implements Parcelable {

    private final int contentType;
    private final int flags;
    private final int usage;

    private AudioAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    /**
     * Read order must match writeToParcel: content type, flags, usage.
     */
    protected AudioAttributes(Parcel in) {
        this.contentType = in.readInt();
        this.flags = in.readInt();
        this.usage = in.readInt();
    }

    public static final Creator<AudioAttributes> CREATOR = new Creator<AudioAttributes>() {
        public AudioAttributes createFromParcel(Parcel in) {
            return new AudioAttributes(in);
        }

        public AudioAttributes[] newArray(int size) {
            return new AudioAttributes[size];
        }
    };

    /**
     * @return the content type, one of the {@code CONTENT_TYPE_*} values of
     * {@link android.media.AudioAttributes}
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * @return the flags, a combination of the {@code FLAG_*} values of
     * {@link android.media.AudioAttributes}
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @return the usage, one of the {@code USAGE_*} values of {@link android.media.AudioAttributes}
     */
    public int getUsage() {
        return usage;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.contentType);
        dest.writeInt(this.flags);
        dest.writeInt(this.usage);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AudioAttributes other = (AudioAttributes) obj;
        return contentType == other.contentType
                && flags == other.flags
                && usage == other.usage;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + contentType;
        result = 31 * result + flags;
        result = 31 * result + usage;
        return result;
    }

    @Override
    public String toString() {
        return "AudioAttributes{contentType=" + contentType + ", flags=" + flags + ", usage=" + usage + "}";
    }

    /**
     * Builds {@link AudioAttributes}. Values not set keep the defaults: media usage, unknown
     * content type and no flags.
     */
    public static final class Builder {
        private int contentType = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN;
        private int flags = 0;
        private int usage = android.media.AudioAttributes.USAGE_MEDIA;

        public Builder() {
        }

        /**
         * @param contentType one of the {@code CONTENT_TYPE_*} values of {@link android.media.AudioAttributes}
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * @param flags a combination of the {@code FLAG_*} values of {@link android.media.AudioAttributes}
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        /**
         * @param usage one of the {@code USAGE_*} values of {@link android.media.AudioAttributes}
         * @return {@code this} object, for grouping methods calls.
         */
        @NonNull
        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        @NonNull
        public AudioAttributes get() {
            return new AudioAttributes(contentType, flags, usage);
        }
    }
}
