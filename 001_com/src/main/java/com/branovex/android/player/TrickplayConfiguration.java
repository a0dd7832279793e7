package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.util.Util;

/**
 * The configuration of a trickplay
 * <p>
 * The behavior of the player when speeding up/slowing down is configurable via the following settings:
 * </p>
 * <ul>
 * <li>changes of playback speed are enabled via {@link SpeedupMode#DECODER} and {@link SpeedupMode#SEEK}
 * <li>{@link Builder#keepAudioEnabled(boolean)} allows to keep the audio enabled
 * <li>{@link Builder#preferTrickPlayTracks(boolean)} allows to prefer DASH declared trickplay tracks when available
 * <li>{@link Builder#maxTrackBitrate(int)} allows to limit the track to be used during trickplay
 * <li>{@link Builder#forceUnreferencedTrickPlayTracks(boolean)} allows to force unreferenced trickplay tracks when available
 * <li>{@link Builder#trickplayTrack(VideoTrackQuality)} selects a video track quality to be used as a speedup video track
 * <li>{@link Builder#keepDashEventCallbackEnabled(boolean)} keeps callback from {@link com.branovex.android.player.mpd.MpdEventDBListener}
 * <li>{@link Builder#maxSeekFps(double)} maximum number of frames to be used per second that should be decoded with {@link SpeedupMode#SEEK}
 * <li>{@link Builder#seekModeFrameRenderedTimeoutMs(long)} timeout for a frame to be rendered in {@link SpeedupMode#SEEK}
 * </ul>
 */
@SuppressWarnings("unused")
public final class TrickplayConfiguration implements Parcelable {

    /**
     * Rebuilds through the parcel constructor, which must read the fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<TrickplayConfiguration> CREATOR = new Creator<TrickplayConfiguration>() {
        @Override
        public TrickplayConfiguration createFromParcel(Parcel in) {
            return new TrickplayConfiguration(in);
        }

        @Override
        public TrickplayConfiguration[] newArray(int size) {
            return new TrickplayConfiguration[size];
        }
    };

    /**
     * Parcels store the ordinal, so reordering or inserting constants changes what existing
     * parcels decode to.
     */
    public enum SpeedupMode {
        /**
         * Speed the decoder up
         */
        DECODER,

        /**
         * Seek again and again
         */
        SEEK
    }


    /**
     * Starts from the DEFAULT_ constants. Setters do no validation, so the result should be
     * checked with isValid.
     */
    public static final class Builder {
        private SpeedupMode speedupMode = DEFAULT_SPEEDUP_MODE;
        private float speed = DEFAULT_SPEED;
        private boolean preferTrickPlayTracks = DEFAULT_PREFER_TRICKPLAY_TRACKS;
        private boolean forceUnreferencedTrickPlayTracks = DEFAULT_FORCE_UNREFERENCED_TRICKPLAY_TRACKS;
        private VideoTrackQuality trickplayTrack = DEFAULT_TRICKPLAY_TRACK;
        private int maxTrackBitrate = DEFAULT_MAX_TRACK_BITRATE;
        private boolean keepAudioEnabled = DEFAULT_KEEP_AUDIO_ENABLED;
        private boolean keepDashEventCallbackEnabled = DEFAULT_KEEP_DASH_EVENT_CALLBACK_ENABLED;
        private double maxSeekFps = DEFAULT_MAX_SEEK_FPS;
        private long seekModeFrameRenderedTimeoutMs = DEFAULT_SEEK_MODE_FRAME_RENDERED_TIMEOUT_MS;

        @SuppressWarnings("WeakerAccess")
        public Builder() {
        }

        /**
         * Copies every field, so get() on an unchanged builder yields a configuration equal to
         * cfg. A new field must be copied here too.
         */
        public Builder(@NonNull TrickplayConfiguration cfg) {
            this.speedupMode = cfg.speedupMode;
            this.speed = cfg.speed;
            this.preferTrickPlayTracks = cfg.preferTrickPlayTracks;
            this.forceUnreferencedTrickPlayTracks = cfg.forceUnreferencedTrickPlayTracks;
            this.trickplayTrack = cfg.trickplayTrack;
            this.maxTrackBitrate = cfg.maxTrackBitrate;
            this.keepAudioEnabled = cfg.keepAudioEnabled;
            this.keepDashEventCallbackEnabled = cfg.keepDashEventCallbackEnabled;
            this.maxSeekFps = cfg.maxSeekFps;
            this.seekModeFrameRenderedTimeoutMs = cfg.seekModeFrameRenderedTimeoutMs;
        }

        /**
         * Changes how trickplay works internally. With {@link SpeedupMode#SEEK} the player will
         * seek repeatedly to achieve the different speed.
         *
         * @param speedupMode The trickplay mode
         */
        public Builder speedupMode(@NonNull SpeedupMode speedupMode) {
            this.speedupMode = speedupMode;
            return this;
        }

        /**
         * @param speed playback speed used during trickplay
         */
        public Builder speed(float speed) {
            // isValid rejects zero, and accepts a negative speed only with SpeedupMode.SEEK.
            this.speed = speed;
            return this;
        }

        /**
         * @param preferTrickPlayTracks True if trickplay tracks should be used if available, false otherwise
         */
        public Builder preferTrickPlayTracks(boolean preferTrickPlayTracks) {
            this.preferTrickPlayTracks = preferTrickPlayTracks;
            return this;
        }

        /**
         * @param forceUnreferencedTrickPlayTracks Force the use of unreferenced trickplay tracks.
         *                                         If you do not want them then set this to false
         */
        public Builder forceUnreferencedTrickPlayTracks(boolean forceUnreferencedTrickPlayTracks) {
            this.forceUnreferencedTrickPlayTracks = forceUnreferencedTrickPlayTracks;
            return this;
        }

        /**
         * If you want to select a specific trickplay video track, then set it here. If null then the player will select a track depending on the configuration
         *
         * @param trickplayTrack The trickplay video track or null
         */
        public Builder trickplayTrack(VideoTrackQuality trickplayTrack) {
            // Null is the default.
            this.trickplayTrack = trickplayTrack;
            return this;
        }

        /**
         * If the trick play video track should not exceed a certain maximum bitrate set it here
         *
         * @param maxTrackBitrate The trick play maximum track bitrate
         */
        public Builder maxTrackBitrate(int maxTrackBitrate) {
            // The default is 0. Neither this setter nor isValid applies a range check.
            this.maxTrackBitrate = maxTrackBitrate;
            return this;
        }

        /**
         * @param keepAudioEnabled Whether the audio track is kept enabled for trickplay.
         */
        public Builder keepAudioEnabled(boolean keepAudioEnabled) {
            this.keepAudioEnabled = keepAudioEnabled;
            return this;
        }


        /**
         * @param keepDashEventCallbackEnabled keep to receive callback for {@link com.branovex.android.player.mpd.MpdEventDBListener}
         */
        public Builder keepDashEventCallbackEnabled(boolean keepDashEventCallbackEnabled) {
            this.keepDashEventCallbackEnabled = keepDashEventCallbackEnabled;
            return this;
        }

        /**
         * @param maxSeekFps Maximum numbers of frames to be used per seconds with {@link SpeedupMode#SEEK}
         */
        public Builder maxSeekFps(double maxSeekFps) {
            // isValid requires a value above 0 in either speedup mode. The default is 10.
            this.maxSeekFps = maxSeekFps;
            return this;
        }

        /**
         * @param seekModeFrameRenderedTimeoutMs Timeout before a frame should have been already rendered with {@link SpeedupMode#SEEK}
         */
        public Builder seekModeFrameRenderedTimeoutMs(long seekModeFrameRenderedTimeoutMs) {
            // isValid rejects negative values; 0 passes. The default is 250 ms.
            this.seekModeFrameRenderedTimeoutMs = seekModeFrameRenderedTimeoutMs;
            return this;
        }

        /**
         * Each call creates a new immutable configuration, so the builder can be changed and
         * reused without affecting earlier results.
         */
        public TrickplayConfiguration get() {
            return new TrickplayConfiguration(this);
        }
    }

    /**
     * Used both by the Builder field initialisers and by the no-argument constructor, so both
     * start from the same values.
     */
    static final SpeedupMode DEFAULT_SPEEDUP_MODE = SpeedupMode.DECODER;
    static final float DEFAULT_SPEED = 2.f;
    static final boolean DEFAULT_PREFER_TRICKPLAY_TRACKS = false;
    static final boolean DEFAULT_FORCE_UNREFERENCED_TRICKPLAY_TRACKS = true;
    static final boolean DEFAULT_KEEP_AUDIO_ENABLED = false;
    static final boolean DEFAULT_KEEP_DASH_EVENT_CALLBACK_ENABLED = true;
    static final int DEFAULT_MAX_TRACK_BITRATE = 0;
    static final VideoTrackQuality DEFAULT_TRICKPLAY_TRACK = null;
    static final double DEFAULT_MAX_SEEK_FPS = 10.0;

    static final long DEFAULT_SEEK_MODE_FRAME_RENDERED_TIMEOUT_MS = 250L;

    public final SpeedupMode speedupMode;
    public final float speed;
    @SuppressWarnings("unused")
    public final boolean preferTrickPlayTracks;
    public final boolean forceUnreferencedTrickPlayTracks;
    @SuppressWarnings("unused")
    public final VideoTrackQuality trickplayTrack;
    @SuppressWarnings("unused")
    public final int maxTrackBitrate;
    public final boolean keepAudioEnabled;
    public final boolean keepDashEventCallbackEnabled;
    public final double maxSeekFps;
    public final long seekModeFrameRenderedTimeoutMs;

    /**
     * Creates a configuration with the default values.
     */
    public TrickplayConfiguration() {
        // Yields the same values as new Builder().get().
        this(DEFAULT_SPEEDUP_MODE, DEFAULT_SPEED, DEFAULT_PREFER_TRICKPLAY_TRACKS,
                DEFAULT_FORCE_UNREFERENCED_TRICKPLAY_TRACKS, DEFAULT_KEEP_AUDIO_ENABLED,
                DEFAULT_KEEP_DASH_EVENT_CALLBACK_ENABLED, DEFAULT_MAX_TRACK_BITRATE, DEFAULT_TRICKPLAY_TRACK,
                DEFAULT_MAX_SEEK_FPS, DEFAULT_SEEK_MODE_FRAME_RENDERED_TIMEOUT_MS);
    }

    /**
     * Configure the trickplay behavior that changes playback speed
     *
     * @param speedupMode                Determines the mode that is used to change playback speed
     * @param speed                      The trickplay speed
     * @param preferTrickPlayTracks      True if trickplay tracks should be used if available, false otherwise
     * @param forceUnreferencedTrickPlayTracks False if you do not want to use unreferenced trickplay tracks.
     * @param keepAudioEnabled           Whether the audio track is kept enabled for trickplay
     * @param keepDashEventCallbackEnabled keep to receive callback for {@link com.branovex.android.player.mpd.MpdEventDBListener}
     * @param maxTrackBitrate            Maximum bitrate used for trickplay
     * @param trickplayTrack             The video track to be used during trickplay, or null
     * @param maxSeekFps Maximum numbers of frames to be used per seconds with {@link SpeedupMode#SEEK}
     * @param seekModeFrameRenderedTimeoutMs Timeout before a frame should have been already rendered with {@link SpeedupMode#SEEK}
     */
    @SuppressWarnings("WeakerAccess")
    public TrickplayConfiguration(@NonNull SpeedupMode speedupMode, float speed, boolean preferTrickPlayTracks,
                                  boolean forceUnreferencedTrickPlayTracks, boolean keepAudioEnabled,
                                  boolean keepDashEventCallbackEnabled, int maxTrackBitrate, @Nullable VideoTrackQuality trickplayTrack,
                                  double maxSeekFps, long seekModeFrameRenderedTimeoutMs) {
        // Parameter order differs from field and parcel order: keepAudioEnabled and
        // keepDashEventCallbackEnabled come before maxTrackBitrate and trickplayTrack.
        this.speedupMode = speedupMode;
        this.speed = speed;
        this.preferTrickPlayTracks = preferTrickPlayTracks;
        this.forceUnreferencedTrickPlayTracks = forceUnreferencedTrickPlayTracks;
        this.keepAudioEnabled = keepAudioEnabled;
        this.keepDashEventCallbackEnabled = keepDashEventCallbackEnabled;
        this.maxTrackBitrate = maxTrackBitrate;
        this.trickplayTrack = trickplayTrack;
        this.maxSeekFps = maxSeekFps;
        this.seekModeFrameRenderedTimeoutMs = seekModeFrameRenderedTimeoutMs;
    }

    protected TrickplayConfiguration(Parcel in) {
        // Indexes values() with the stored ordinal. An ordinal outside the current enum throws
        // ArrayIndexOutOfBoundsException.
        speedupMode = SpeedupMode.values()[in.readInt()];
        speed = in.readFloat();
        // Booleans travel as bytes, and any non-zero byte reads as true.
        preferTrickPlayTracks = in.readByte() != 0;
        forceUnreferencedTrickPlayTracks = in.readByte() != 0;
        // When trickplayTrack was null, writeParcelable wrote a null marker and this read returns
        // null.
        trickplayTrack = in.readParcelable(VideoTrackQuality.class.getClassLoader());
        maxTrackBitrate = in.readInt();
        keepAudioEnabled = in.readByte() != 0;
        keepDashEventCallbackEnabled = in.readByte() != 0;
        maxSeekFps = in.readDouble();
        seekModeFrameRenderedTimeoutMs = in.readLong();
    }

    private TrickplayConfiguration(TrickplayConfiguration.Builder builder) {
        this.speedupMode = builder.speedupMode;
        this.speed = builder.speed;
        this.preferTrickPlayTracks = builder.preferTrickPlayTracks;
        this.forceUnreferencedTrickPlayTracks = builder.forceUnreferencedTrickPlayTracks;
        this.trickplayTrack = builder.trickplayTrack;
        this.maxTrackBitrate = builder.maxTrackBitrate;
        this.keepAudioEnabled = builder.keepAudioEnabled;
        this.keepDashEventCallbackEnabled = builder.keepDashEventCallbackEnabled;
        this.maxSeekFps = builder.maxSeekFps;
        this.seekModeFrameRenderedTimeoutMs = builder.seekModeFrameRenderedTimeoutMs;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the parcel constructor field by field. Changing one without the
        // other shifts every following value.
        dest.writeInt(this.speedupMode.ordinal());
        dest.writeFloat(this.speed);
        dest.writeByte((byte) (this.preferTrickPlayTracks ? 0x01 : 0x00));
        dest.writeByte((byte) (this.forceUnreferencedTrickPlayTracks ? 0x01 : 0x00));
        dest.writeParcelable(this.trickplayTrack, flags);
        dest.writeInt(this.maxTrackBitrate);
        dest.writeByte((byte) (this.keepAudioEnabled ? 0x01 : 0x00));
        dest.writeByte((byte) (this.keepDashEventCallbackEnabled ? 0x01 : 0x00));
        dest.writeDouble(this.maxSeekFps);
        dest.writeLong(this.seekModeFrameRenderedTimeoutMs);
    }

    /**
     * Covers the same ten fields as equals. A field added to one must be added to the other.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + Integer.valueOf(this.speedupMode.ordinal()).hashCode();
        result = 31 * result + Float.valueOf(this.speed).hashCode();
        result = 31 * result + Boolean.valueOf(this.preferTrickPlayTracks).hashCode();
        result = 31 * result + Boolean.valueOf(this.forceUnreferencedTrickPlayTracks).hashCode();
        result = 31 * result + (trickplayTrack != null ? this.trickplayTrack.hashCode() : 0);
        result = 31 * result + Integer.valueOf(this.maxTrackBitrate).hashCode();
        result = 31 * result + Boolean.valueOf(this.keepAudioEnabled).hashCode();
        result = 31 * result + Boolean.valueOf(this.keepDashEventCallbackEnabled).hashCode();
        result = 31 * result + Double.valueOf(this.maxSeekFps).hashCode();
        result = 31 * result + Long.valueOf(this.seekModeFrameRenderedTimeoutMs).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TrickplayConfiguration other = (TrickplayConfiguration) obj;
        // trickplayTrack may be null, hence Util.areEqual instead of a direct equals call.
        return this.speedupMode == other.speedupMode &&
                this.speed == other.speed &&
                this.preferTrickPlayTracks == other.preferTrickPlayTracks &&
                this.forceUnreferencedTrickPlayTracks == other.forceUnreferencedTrickPlayTracks &&
                Util.areEqual(this.trickplayTrack, other.trickplayTrack) &&
                this.maxTrackBitrate == other.maxTrackBitrate &&
                this.keepAudioEnabled == other.keepAudioEnabled &&
                this.keepDashEventCallbackEnabled == other.keepDashEventCallbackEnabled &&
                this.maxSeekFps == other.maxSeekFps &&
                this.seekModeFrameRenderedTimeoutMs == other.seekModeFrameRenderedTimeoutMs;
    }

    @Override
    public String toString() {
        return "TrickplayConfiguration{" +
                "speedupMode=" + speedupMode +
                ", speed=" + speed +
                ", preferTrickPlayTracks=" + preferTrickPlayTracks +
                ", forceUnreferencedTrickPlayTracks=" + forceUnreferencedTrickPlayTracks +
                ", trickplayTrack=" + trickplayTrack +
                ", maxTrackBitrate=" + maxTrackBitrate +
                ", keepAudioEnabled=" + keepAudioEnabled +
                ", keepDashEventCallbackEnabled=" + keepDashEventCallbackEnabled +
                ", maxSeekFps=" + maxSeekFps +
                ", seekModeFrameRenderedTimeoutMs=" + seekModeFrameRenderedTimeoutMs +
                '}';
    }

    /**
     * Rules: speed is non-zero, a negative speed is allowed only with SEEK, maxSeekFps is positive
     * and the timeout is non-negative. Example: speed -2 is valid with SEEK and invalid with
     * DECODER. maxSeekFps 0 fails even in DECODER mode.
     */
    boolean isValid() {
        if (speed == 0) {
            return false;
        }
        if (speedupMode == SpeedupMode.DECODER && speed < 0) {
            return false;
        }
        if (maxSeekFps <= 0) {
            return false;
        }
        if (seekModeFrameRenderedTimeoutMs < 0) {
            return false;
        }
        return true;
    }
}
