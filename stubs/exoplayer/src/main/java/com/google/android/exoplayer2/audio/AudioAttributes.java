// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

import android.annotation.TargetApi;

import androidx.annotation.Nullable;

/**
 * Audio attributes of playback: content type, flags and usage (values of
 * android.media.AudioAttributes).
 */
public final class AudioAttributes {

    /** Content type unknown, no flags, usage media. */
    public static final AudioAttributes DEFAULT = new Builder().build();

    /** Builds {@link AudioAttributes}. */
    public static final class Builder {

        private int contentType = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN;
        private int flags = 0;
        private int usage = android.media.AudioAttributes.USAGE_MEDIA;

        public Builder() {
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, flags, usage);
        }
    }

    public final int contentType;
    public final int flags;
    public final int usage;

    @Nullable
    private android.media.AudioAttributes audioAttributesV21;

    private AudioAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    /** The platform attributes with the same values. */
    @TargetApi(21)
    public android.media.AudioAttributes getAudioAttributesV21() {
        if (audioAttributesV21 == null) {
            audioAttributesV21 = new android.media.AudioAttributes.Builder()
                    .setContentType(contentType)
                    .setFlags(flags)
                    .setUsage(usage)
                    .build();
        }
        return audioAttributesV21;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AudioAttributes other = (AudioAttributes) obj;
        return contentType == other.contentType && flags == other.flags && usage == other.usage;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + contentType;
        result = 31 * result + flags;
        return 31 * result + usage;
    }
}
