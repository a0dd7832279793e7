package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Configuration of live catch-up settings.
 */
public final class CatchupConfiguration implements Parcelable {

    /**
     * Enumeration of availale catchup types.
     */
    public enum Type {
        /**
         * No catchup
         */
        NONE,
        /**
         * Speeds up playback to go back to live. Will only speed up, but NOT slow down.
         */
        SPEED,
        /**
         * Seeks to the configure distance from live when falling behind.
         */
        SEEK
    }

    /**
     * Built without calling none(), speed() or seek(), so it has type NONE, zero thresholds, a
     * speedCoefficient of 0 and seekOnDownloadError false.
     */
    public static CatchupConfiguration DEFAULT = new Builder(TimeReference.MEDIA_END).get();

    /**
     * The type of catchup.
     */
    public final Type type;

    /**
     * The various possible time references for live catchup
     */
    public enum TimeReference {
        /**
         * The buffered position ahead of the current playback position.
         */
        BUFFER_AHEAD,
        /**
         * The media end is the very end of the content downloaded so far. For Live content this is the live edge and for
         * VOD this is the end of the content.
         */
        MEDIA_END
    }

    /**
     * Time reference against which the distance of the current playback position is measured
     * for {@link Builder#speed(long, long, long, float)} and {@link Builder#seek(long, long)}.
     */
    public final TimeReference timeReference;

    /**
     * Time span to the reference that is allowed before the catchup kicks in and the
     * player speeds until lowerTimeThresholdMs gets reached again.
     */
    public final long lowerTimeThresholdMs;

    /**
     * If the delay to the time reference is larger than this catchup will speed up the playback.
     */
    public final long upperTimeThresholdMs;

    /**
     * In case the upperTimeThresholdMs is not reached within a reasonable time we will seek
     * back to this time span away from the time reference.
     */
    public final long fallbackTimeThresholdMs;

    /**
     * Speed coefficient for catchup with CatchupType.SPEED
     */
    public final float speedCoefficient;

    /**
     * seekOnDownloadError is a flag that when set to true, will attempt to catchup via Seeking when there is a download error.
     */
    public final boolean seekOnDownloadError;


    /**
     * Only the Builder calls this, and it does no checks of its own; the ranges are enforced in
     * Builder.speed and Builder.seek.
     */
    private CatchupConfiguration(Type type, TimeReference timeRef, long lowerTimeThresholdMs, long upperTimeThresholdMs, long fallbackTimeThresholdMs, float speedCoefficient, boolean seekOnDownloadError) {
        this.type = type;
        this.timeReference = timeRef;
        this.lowerTimeThresholdMs = lowerTimeThresholdMs;
        this.upperTimeThresholdMs = upperTimeThresholdMs;
        this.fallbackTimeThresholdMs = fallbackTimeThresholdMs;
        this.speedCoefficient = speedCoefficient;
        this.seekOnDownloadError = seekOnDownloadError;
    }

    /**
     * Restores a configuration from a parcel.
     * @param in the parcel to read from
     */
    protected CatchupConfiguration(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them. Enums travel as
        // ordinals, so an ordinal outside the current constants throws
        // ArrayIndexOutOfBoundsException.
        type = Type.values()[in.readInt()];
        timeReference = TimeReference.values()[in.readInt()];
        lowerTimeThresholdMs = in.readLong();
        upperTimeThresholdMs = in.readLong();
        fallbackTimeThresholdMs = in.readLong();
        speedCoefficient = in.readFloat();
        // Any stored value other than 1 reads back as false.
        seekOnDownloadError = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        return "CatchupConfiguration type=" + type +
                "timeReference="+timeReference+
                ", lowerTimeThresholdMs=" + lowerTimeThresholdMs +
                ", upperTimeThresholdMs=" + upperTimeThresholdMs +
                ", fallbackTimeThresholdMs=" + fallbackTimeThresholdMs +
                ", speedCoefficient=" + speedCoefficient +
                ", seekOnDownloadError=" + seekOnDownloadError;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor; a new field must be written and
        // read at the same position in both.
        dest.writeInt(type.ordinal());
        dest.writeInt(timeReference.ordinal());
        dest.writeLong(lowerTimeThresholdMs);
        dest.writeLong(upperTimeThresholdMs);
        dest.writeLong(fallbackTimeThresholdMs);
        dest.writeFloat(speedCoefficient);
        dest.writeInt(seekOnDownloadError ? 1 : 0);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Folds in the same seven fields that equals compares, with the usual multiply-by-31
        // scheme.
        result = 31 * result + Integer.valueOf(type.ordinal()).hashCode();
        result = 31 * result + Integer.valueOf(timeReference.ordinal()).hashCode();
        result = 31 * result + Long.valueOf(lowerTimeThresholdMs).hashCode();
        result = 31 * result + Long.valueOf(upperTimeThresholdMs).hashCode();
        result = 31 * result + Long.valueOf(fallbackTimeThresholdMs).hashCode();
        result = 31 * result + Float.valueOf(speedCoefficient).hashCode();
        result = 31 * result + Boolean.valueOf(seekOnDownloadError).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so comparing classes behaves like an instanceof check here.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        CatchupConfiguration other = (CatchupConfiguration)obj;

        return this.type == other.type &&
                this.timeReference == other.timeReference &&
                this.lowerTimeThresholdMs == other.lowerTimeThresholdMs &&
                this.upperTimeThresholdMs == other.upperTimeThresholdMs &&
                this.fallbackTimeThresholdMs == other.fallbackTimeThresholdMs &&
                this.speedCoefficient == other.speedCoefficient &&
                this.seekOnDownloadError == other.seekOnDownloadError;
    }



    /**
     * Required by Parcelable to rebuild instances and arrays from a parcel.
     */
    public static final Creator<CatchupConfiguration> CREATOR = new Creator<CatchupConfiguration>() {
        @Override
        public CatchupConfiguration createFromParcel(Parcel in) {
            return new CatchupConfiguration(in);
        }

        @Override
        public CatchupConfiguration[] newArray(int size) {
            return new CatchupConfiguration[size];
        }
    };

    /**
     * Builder for {@link CatchupConfiguration}
     */
    public static class Builder {

        /**
         * Stays NONE until none(), speed() or seek() is called; thresholds and speedCoefficient
         * stay 0 until then.
         */
        private Type type = Type.NONE;
        private final TimeReference timeReference;
        private long lowerTimeThresholdMs;
        private long upperTimeThresholdMs;
        private long fallbackTimeThresholdMs;
        private float speedCoefficient;
        private Boolean seekOnDownloadError;

        /**
         * Instantiates a new Builder
         * @param timeRef the time reference used for catchup
         */
        public Builder(@NonNull TimeReference timeRef) {
            this.timeReference = timeRef;
            // Starts at false so get() has a value to unbox.
            this.seekOnDownloadError = false;
        }

        /**
         *  Instantiates a new builder based on existing catchup configuration.
         * @param cfg the configuration to copy
         */
        public Builder(CatchupConfiguration cfg) {
            // Copies the type too, so the result keeps the source's mode until a type method is
            // called again.
            this.type = cfg.type;
            this.timeReference = cfg.timeReference;
            this.lowerTimeThresholdMs = cfg.lowerTimeThresholdMs;
            this.upperTimeThresholdMs = cfg.upperTimeThresholdMs;
            this.fallbackTimeThresholdMs = cfg.fallbackTimeThresholdMs;
            this.speedCoefficient = cfg.speedCoefficient;
            this.seekOnDownloadError = cfg.seekOnDownloadError;
        }

        /**
         * Configure catchup to be inactive.
         * @return this
         */
        public  Builder none() {
            // Also clears seekOnDownloadError, so call shouldSeekOnDownloadError after none() if
            // it should stay on.
            this.type = Type.NONE;
            this.lowerTimeThresholdMs = 0;
            this.upperTimeThresholdMs = 0;
            this.fallbackTimeThresholdMs = 0;
            this.speedCoefficient = 1.f;
            this.seekOnDownloadError = false;
            return this;
        }

        /**
         * Configure this catchup to be based on speedup.
         *
         * @param lowerTimeThresholdMs Time span to the reference that is allowed before the catchup kicks in and the
         *      player speeds until lowerTimeThresholdMs gets reached again.
         * @param upperTimeThresholdMs If the delay to the time reference is larger than this catchup will speed up the playback.
         * @param fallbackTimeThresholdMs In case the upperTimeThresholdMs is not reached within a reasonable time we will seek
         *      back to this time span away from the time reference.
         * @param speedCoefficient Speed coefficient for catchup with CatchupType.SPEED
         * @return this
         */
        public Builder speed(long lowerTimeThresholdMs, long upperTimeThresholdMs, long fallbackTimeThresholdMs,
                             float speedCoefficient) {
            // Accepted ranges: speedCoefficient at least 1, 0 <= lower < upper, and fallback
            // either 0, which turns the fallback seek off, or greater than upper. For example
            // speed(2000, 6000, 20000, 1.2f) passes, while speed(2000, 6000, 5000, 1.2f) and any
            // negative fallback throw.
            if (speedCoefficient < 1) {
                throw new IllegalArgumentException("Playback speed < 1f not supported!");
            }
            if (lowerTimeThresholdMs >= upperTimeThresholdMs) {
                throw new IllegalArgumentException("upperTimeThresholdMs must be larger than lowerTimeThresholdMs!");
            }

            if (lowerTimeThresholdMs < 0) {
                throw new IllegalArgumentException("Lower and upper thresholds can't be negative!");
            }

            if (upperTimeThresholdMs >= fallbackTimeThresholdMs && fallbackTimeThresholdMs != 0){
                throw new IllegalArgumentException("fallbackTimeThresholdMs must be larger than upperTimeThresholdMs!");
            }

            // seekOnDownloadError is left as it was, so it can be set before or after this call.
            this.type = Type.SPEED;
            this.lowerTimeThresholdMs = lowerTimeThresholdMs;
            this.upperTimeThresholdMs = upperTimeThresholdMs;
            this.fallbackTimeThresholdMs = fallbackTimeThresholdMs;
            this.speedCoefficient = speedCoefficient;
            return this;
        }

        /**
         * Configure this catchup to be based on seeking.
         * @param lowerTimeThresholdMs Player will seek to this delay to the time reference if the upperTimeThresholdMs is exceeded.
         * @param upperTimeThresholdMs Maximum delay to the time reference.
         * @return this
         */
        public Builder seek(long lowerTimeThresholdMs, long upperTimeThresholdMs) {
            // Requires 0 < lower < upper; unlike speed(), a lower threshold of 0 is rejected. For
            // example seek(3000, 10000) seeks to 3000 ms from the reference once the distance
            // exceeds 10000 ms.
            if (lowerTimeThresholdMs >= upperTimeThresholdMs) {
                throw new IllegalArgumentException("upperTimeThresholdMs must be larger than lowerTimeThresholdMs!");
            }

            if (lowerTimeThresholdMs <= 0) {
                throw new IllegalArgumentException("Thresholds must be positive!");
            }

            this.type = Type.SEEK;
            this.lowerTimeThresholdMs = lowerTimeThresholdMs;
            this.upperTimeThresholdMs = upperTimeThresholdMs;
            // Fallback and speed do not apply to seeking, so they are reset to neutral values.
            this.fallbackTimeThresholdMs = 0;
            this.speedCoefficient = 1.f;
            return this;
        }

        /**
         * Specify whether to seek or not.
         *
         * @param seekOnDownloadError Seek on Download Error
         * @return this
         */
        public Builder shouldSeekOnDownloadError(Boolean seekOnDownloadError) {
            // The value is unboxed in get(), so passing null here makes get() throw
            // NullPointerException.
            this.seekOnDownloadError = seekOnDownloadError;
            return this;
        }

        /**
         * Returns immutable configuration as outlined by used parameters.
         * @return Catchup configuration
         */
        public CatchupConfiguration get() {
            // Each call returns a new instance, so the builder can be adjusted and reused.
            return new CatchupConfiguration(type, timeReference, lowerTimeThresholdMs, upperTimeThresholdMs,
                    fallbackTimeThresholdMs, speedCoefficient, seekOnDownloadError);
        }
    }
}
