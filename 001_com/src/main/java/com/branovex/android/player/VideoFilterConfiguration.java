/*
 * Holds an immutable set of video track limits (width, height, bitrate, pixel count and frame rate
 * bounds, plus a viewport filter switch), built through the nested Builder and passed through
 * Android Parcels. Builder starts from the DEFAULT_ constants and get() copies its fields into a
 * new instance. writeToParcel and the Parcel constructor must keep the same field order, and
 * equals and hashCode cover every field.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

public final class VideoFilterConfiguration implements Parcelable {

    /**
     * The defaults span the full range of each type, from zero up to the type's maximum, so a
     * configuration built with no setter calls sets no bound tighter than the type itself allows.
     */
    public static final int DEFAULT_MAX_WIDTH = Integer.MAX_VALUE;
    public static final int DEFAULT_MIN_WIDTH = 0;

    public static final int DEFAULT_MAX_HEIGHT = Integer.MAX_VALUE;
    public static final int DEFAULT_MIN_HEIGHT = 0;

    public static final long DEFAULT_MAX_BITRATE = Long.MAX_VALUE;
    public static final long DEFAULT_MIN_BITRATE = 0;

    public static final long DEFAULT_MAX_PIXEL = Long.MAX_VALUE;
    public static final long DEFAULT_MIN_PIXEL = 0;

    /**
     * The viewport filter starts on; calling maxWidth or maxHeight on the Builder switches it off.
     */
    public static final boolean DEFAULT_ENABLE_VIEWPORT_FILTER = true;

    public static final float DEFAULT_MAX_FRAMERATE = Float.MAX_VALUE;
    public static final float DEFAULT_MIN_FRAMERATE = 0;

    /**
     * All fields are final and public, so an instance cannot change after construction; to get a
     * changed copy, pass the instance to new Builder(existing) and call get().
     */
    public final int maxWidth;
    public final int minWidth;

    public final int maxHeight;
    public final int minHeight;

    public final long maxBitrate;
    public final long minBitrate;

    public final long maxPixel;
    public final long minPixel;

    public final boolean enableViewportFilter;

    public final float maxFramerate;
    public final float minFramerate;

    /**
     * Copies the builder's values at this moment; later setter calls on the same builder do not
     * change an instance already returned by get().
     */
    private VideoFilterConfiguration(Builder builder) {
        maxWidth = builder.maxWidth;
        minWidth = builder.minWidth;
        maxHeight = builder.maxHeight;
        minHeight = builder.minHeight;
        maxBitrate = builder.maxBitrate;
        minBitrate = builder.minBitrate;
        maxPixel = builder.maxPixel;
        minPixel = builder.minPixel;
        enableViewportFilter = builder.enableViewportFilter;
        maxFramerate = builder.maxFramerate;
        minFramerate = builder.minFramerate;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The Parcel carries no field
     * names, so adding or reordering a field in only one of the two methods shifts every later
     * value, for example a long read where an int was written.
     */
    protected VideoFilterConfiguration(Parcel in) {
        maxWidth = in.readInt();
        minWidth = in.readInt();
        maxHeight = in.readInt();
        minHeight = in.readInt();
        maxBitrate = in.readLong();
        minBitrate = in.readLong();
        maxPixel = in.readLong();
        minPixel = in.readLong();
        // The boolean travels as an int: writeToParcel writes 1 or 0, and any nonzero value reads
        // back as true.
        enableViewportFilter = in.readInt() != 0;
        maxFramerate = in.readFloat();
        minFramerate = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxWidth);
        dest.writeInt(minWidth);
        dest.writeInt(maxHeight);
        dest.writeInt(minHeight);
        dest.writeLong(maxBitrate);
        dest.writeLong(minBitrate);
        dest.writeLong(maxPixel);
        dest.writeLong(minPixel);
        dest.writeInt(enableViewportFilter ? 1 : 0);
        dest.writeFloat(maxFramerate);
        dest.writeFloat(minFramerate);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps equality symmetric; since the
        // class is final, only other VideoFilterConfiguration instances can match.
        if (o == null || getClass() != o.getClass()) return false;

        VideoFilterConfiguration that = (VideoFilterConfiguration) o;

        if (maxWidth != that.maxWidth) return false;
        if (minWidth != that.minWidth) return false;
        if (maxHeight != that.maxHeight) return false;
        if (minHeight != that.minHeight) return false;
        if (maxBitrate != that.maxBitrate) return false;
        if (minBitrate != that.minBitrate) return false;
        if (maxPixel != that.maxPixel) return false;
        if (minPixel != that.minPixel) return false;
        if (enableViewportFilter != that.enableViewportFilter) return false;
        if (maxFramerate != that.maxFramerate) return false;
        return minFramerate == that.minFramerate;
    }

    @Override
    public int hashCode() {
        // Combines fields with the usual multiply-by-31 scheme, in the same order as equals. Each
        // long is folded to an int by XORing its upper 32 bits into its lower 32. For example,
        // Long.MAX_VALUE is 0x7FFFFFFF_FFFFFFFF; XOR with 0x7FFFFFFF leaves 0x7FFFFFFF_80000000,
        // which truncates to 0x80000000.
        int result = maxWidth;
        result = 31 * result + minWidth;
        result = 31 * result + maxHeight;
        result = 31 * result + minHeight;
        result = 31 * result + (int) (maxBitrate ^ (maxBitrate >>> 32));
        result = 31 * result + (int) (minBitrate ^ (minBitrate >>> 32));
        result = 31 * result + (int) (maxPixel ^ (maxPixel >>> 32));
        result = 31 * result + (int) (minPixel ^ (minPixel >>> 32));
        result = 31 * result + (enableViewportFilter ? 1 : 0);
        // 0.0f and -0.0f compare equal in equals, so both hash as 0.
        result = 31 * result + (maxFramerate != 0.0f ? Float.floatToIntBits(maxFramerate) : 0);
        result = 31 * result + (minFramerate != 0.0f ? Float.floatToIntBits(minFramerate) : 0);
        return result;
    }

    /**
     * Parcelable factory that Parcel readers use to rebuild instances through the protected Parcel
     * constructor and to allocate typed arrays.
     */
    public static final Creator<VideoFilterConfiguration> CREATOR = new Creator<VideoFilterConfiguration>() {
        @Override
        public VideoFilterConfiguration createFromParcel(Parcel in) {
            return new VideoFilterConfiguration(in);
        }

        @Override
        public VideoFilterConfiguration[] newArray(int size) {
            return new VideoFilterConfiguration[size];
        }
    };

    /**
     * Mutable staging area for a configuration. Setters return this for chaining and do no range
     * checks, so values such as a minimum above the maximum are stored as given.
     */
    public static final class Builder {
        private int maxWidth = DEFAULT_MAX_WIDTH;
        private int minWidth = DEFAULT_MIN_WIDTH;
        private int maxHeight = DEFAULT_MAX_HEIGHT;
        private int minHeight = DEFAULT_MIN_HEIGHT;
        private long maxBitrate = DEFAULT_MAX_BITRATE;
        private long minBitrate = DEFAULT_MIN_BITRATE;
        private long maxPixel = DEFAULT_MAX_PIXEL;
        private long minPixel = DEFAULT_MIN_PIXEL;
        private boolean enableViewportFilter = DEFAULT_ENABLE_VIEWPORT_FILTER;
        private float maxFramerate = DEFAULT_MAX_FRAMERATE;
        private float minFramerate = DEFAULT_MIN_FRAMERATE;

        public Builder() {

        }

        /**
         * Starts from an existing configuration, so a caller can change a few limits and keep the
         * rest, including its viewport filter setting.
         */
        public Builder(VideoFilterConfiguration configuration) {
            this.maxWidth = configuration.maxWidth;
            this.minWidth = configuration.minWidth;
            this.maxHeight = configuration.maxHeight;
            this.minHeight = configuration.minHeight;
            this.maxBitrate = configuration.maxBitrate;
            this.minBitrate = configuration.minBitrate;
            this.maxPixel = configuration.maxPixel;
            this.minPixel = configuration.minPixel;
            this.enableViewportFilter = configuration.enableViewportFilter;
            this.maxFramerate = configuration.maxFramerate;
            this.minFramerate = configuration.minFramerate;
        }

        /**
         * Sets the max. allowed video width up to {@link Integer#MAX_VALUE}
         * Note: This automatically disables the viewport filter.
         *
         * @param maxWidth
         */
        public Builder maxWidth(int maxWidth) {
            // Order matters here. Calling enableViewportFilter(true) after maxWidth or maxHeight
            // turns the filter back on, but calling it before them is overwritten with false.
            this.maxWidth = maxWidth;
            enableViewportFilter(false);
            return this;
        }

        /**
         * Sets the min. allowed width from 0 up to {@link Integer#MAX_VALUE}
         *
         * @param minWidth
         */
        public Builder minWidth(int minWidth) {
            this.minWidth = minWidth;
            return this;
        }

        /**
         * Sets the max. allowed video height up to {@link Integer#MAX_VALUE}
         * Note: This automatically disables the viewport filter.
         *
         * @param maxHeight
         */
        public Builder maxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            enableViewportFilter(false);
            return this;
        }

        /**
         * Sets the min. height from 0 up to {@link Integer#MAX_VALUE}
         *
         * @param minHeight
         */
        public Builder minHeight(int minHeight) {
            this.minHeight = minHeight;
            return this;
        }

        /**
         * Sets the max allowed bitrate from 0 to {@link Long#MAX_VALUE}
         *
         * @param maxBitrate
         */
        public Builder maxBitrate(long maxBitrate) {
            this.maxBitrate = maxBitrate;
            return this;
        }

        /**
         * Sets the min allowed bitrate from 0 up to {@link Long#MAX_VALUE}
         *
         * @param minBitrate
         */
        public Builder minBitrate(long minBitrate) {
            this.minBitrate = minBitrate;
            return this;
        }

        /**
         * Sets the max allowed pixel from 0 to {@link Long#MAX_VALUE}
         * {@link #DEFAULT_MAX_PIXEL}
         *
         * @param maxPixel
         */
        public Builder maxPixel(long maxPixel) {
            this.maxPixel = maxPixel;
            return this;
        }

        /**
         * Sets the min allowed pixel from 0 up to {@link Long#MAX_VALUE}
         *
         * @param minPixel
         */
        public Builder minPixel(long minPixel) {
            this.minPixel = minPixel;
            return this;
        }

        /**
         * Enables or disables the viewport filter.
         *
         * @param enableViewportFilter
         */
        public Builder enableViewportFilter(boolean enableViewportFilter) {
            this.enableViewportFilter = enableViewportFilter;
            return this;
        }

        /**
         * Sets the maximum allowed framerate from 0 up to {@link Float#MAX_VALUE}
         *
         * @param maxFramerate
         */
        public Builder maxFramerate(float maxFramerate) {
            this.maxFramerate = maxFramerate;
            return this;
        }

        /**
         * Sets the minimum allowed framerate from 0 to {@link Float#MAX_VALUE}
         *
         * @param minFramerate
         */
        public Builder minFramerate(float minFramerate) {
            this.minFramerate = minFramerate;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new instance that reflects the
         * builder's values at that moment.
         */
        public VideoFilterConfiguration get() {
            return new VideoFilterConfiguration(this);
        }
    }


}
