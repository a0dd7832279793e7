// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

/** Playback speed and pitch, with the fork's ad speed-up and speed-restore switches. */
public final class PlaybackParameters {

    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    public final float speed;
    public final float pitch;
    public final boolean skipSilence;
    /** Fork: whether ads may be played faster too. */
    public final boolean enableAdSpeedUp;
    /** Fork: whether the speed is restored after an ad. */
    public final boolean restoreSpeed;

    public PlaybackParameters(float speed) {
        this(speed, 1f, false);
    }

    public PlaybackParameters(float speed, float pitch) {
        this(speed, pitch, false);
    }

    public PlaybackParameters(float speed, float pitch, boolean skipSilence) {
        this(speed, pitch, skipSilence, false, false);
    }

    public PlaybackParameters(float speed, float pitch, boolean skipSilence, boolean enableAdSpeedUp,
            boolean restoreSpeed) {
        if (speed <= 0 || pitch <= 0) {
            throw new IllegalArgumentException("speed and pitch must be > 0");
        }
        this.speed = speed;
        this.pitch = pitch;
        this.skipSilence = skipSilence;
        this.enableAdSpeedUp = enableAdSpeedUp;
        this.restoreSpeed = restoreSpeed;
    }

    /** The media time in microseconds that passes in the given playout time. */
    public long getMediaTimeUsForPlayoutTimeMs(long timeMs) {
        return Math.round(timeMs * 1000d * speed);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackParameters)) {
            return false;
        }
        PlaybackParameters other = (PlaybackParameters) obj;
        return speed == other.speed && pitch == other.pitch && skipSilence == other.skipSilence
                && enableAdSpeedUp == other.enableAdSpeedUp && restoreSpeed == other.restoreSpeed;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Float.floatToRawIntBits(speed);
        result = 31 * result + Float.floatToRawIntBits(pitch);
        result = 31 * result + (skipSilence ? 1 : 0);
        result = 31 * result + (enableAdSpeedUp ? 1 : 0);
        result = 31 * result + (restoreSpeed ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PlaybackParameters(speed=" + speed + ", pitch=" + pitch + ")";
    }
}
