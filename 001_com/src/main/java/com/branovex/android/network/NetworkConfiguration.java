package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.util.Util;

/**
 * Network timeouts and retry configurations for the different request types. Read the description of the
 * fields in this class and of the methods in the Builder for the available parameters and their default values.
 */
public class NetworkConfiguration implements Parcelable {
    /**
     * Eight seconds (8 * 1000 = 8000 ms), shared by the segment, manifest and dash callback
     * connection defaults.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    /**
     * Eight seconds, shared by the segment, manifest, dash callback and IPTV read defaults.
     */
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;
    /**
     * Also the value callTimeoutMs returns for every listed request type, whatever the
     * configuration holds.
     */
    public static final int DEFAULT_CALL_TIMEOUT_MILLIS = -1;
    /**
     * The DRM defaults are -1 and are passed through unchanged; this class gives no meaning to a
     * negative value and never replaces it.
     */
    public static final int DEFAULT_DRM_CONNECT_TIMEOUT_MILLIS = -1;
    public static final int DEFAULT_DRM_READ_TIMEOUT_MILLIS = -1;
    public static final int DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS = -1;
    public static final int DEFAULT_THUMBNAIL_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_THUMBNAIL_READ_TIMEOUT_MILLIS = 8 * 1000;
    /**
     * This default is not final, so it can be reassigned at runtime. A change reaches only
     * configurations and builders created afterwards, because both copy the value when they are
     * initialised.
     */
    public static int DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS = 100;

    /**
     * Rebuilds through the Parcel constructor, which has to read the fields in the exact order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<NetworkConfiguration> CREATOR = new Parcelable.Creator<NetworkConfiguration>() {
        @Override
        public NetworkConfiguration createFromParcel(Parcel in) {
            return new NetworkConfiguration(in);
        }

        @Override
        public NetworkConfiguration[] newArray(int size) {
            return new NetworkConfiguration[size];
        }
    };

    /**
     * No field is reassigned after construction. Use Builder(NetworkConfiguration) to derive a
     * changed copy.
     */
    public final int manifestConnectionTimeoutMs;
    public final int segmentsConnectionTimeoutMs;
    public final int drmConnectionTimeoutMs;
    public final int dashCallbackConnectionTimeoutMs;
    public final int thumbnailConnectionTimeoutMs;
    public final int manifestReadTimeoutMs;
    public final int segmentsReadTimeoutMs;
    public final int drmReadTimeoutMs;
    public final int dashCallbackReadTimeoutMs;
    public final int thumbnailReadTimeoutMs;
    public final int drmAcquisitionTimeoutMs;
    public final int drainConnectionTimeoutMs;
    public final int iptvReadTimeoutMs;
    public final int segmentsCallTimeoutMs;
    /**
     * The Builder setters reject null for all four retry configurations.
     */
    @NonNull
    public final RetryConfiguration manifestRetryConfiguration;
    @NonNull
    public final RetryConfiguration segmentsRetryConfiguration;
    @NonNull
    public final RetryConfiguration drmRetryConfiguration;
    @NonNull
    public final RetryConfiguration provisioningRetryConfiguration;

    /**
     * Gives the same values as new Builder().get(), because both draw on the same default
     * constants. A new field needs its default in both places to keep the two equal.
     */
    public NetworkConfiguration() {
        this.manifestReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        this.segmentsReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        this.segmentsConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        this.manifestConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        this.manifestRetryConfiguration = RetryConfiguration.DEFAULT_VOD_CONFIGURATION;
        this.segmentsRetryConfiguration = RetryConfiguration.DEFAULT_VOD_CONFIGURATION;
        this.drmRetryConfiguration = RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION;
        this.provisioningRetryConfiguration = RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION;
        this.drainConnectionTimeoutMs = DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS;
        this.drmConnectionTimeoutMs = DEFAULT_DRM_CONNECT_TIMEOUT_MILLIS;
        this.drmReadTimeoutMs = DEFAULT_DRM_READ_TIMEOUT_MILLIS;
        this.drmAcquisitionTimeoutMs = DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS;
        this.dashCallbackConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        this.dashCallbackReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        this.iptvReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        this.segmentsCallTimeoutMs = DEFAULT_CALL_TIMEOUT_MILLIS;
        this.thumbnailConnectionTimeoutMs = DEFAULT_THUMBNAIL_CONNECT_TIMEOUT_MILLIS;
        this.thumbnailReadTimeoutMs = DEFAULT_THUMBNAIL_READ_TIMEOUT_MILLIS;
    }

    /**
     * Copies the builder's current values, so later builder calls do not affect this instance.
     * Retry configurations are shared by reference with the builder.
     */
    private NetworkConfiguration(Builder builder) {
        this.manifestRetryConfiguration = builder.manifestRetryConfiguration;
        this.segmentsRetryConfiguration = builder.segmentsRetryConfiguration;
        this.drmRetryConfiguration = builder.drmRetryConfiguration;
        this.provisioningRetryConfiguration = builder.provisioningRetryConfiguration;
        this.manifestReadTimeoutMs = builder.manifestReadTimeoutMs;
        this.segmentsReadTimeoutMs = builder.segmentsReadTimeoutMs;
        this.manifestConnectionTimeoutMs = builder.manifestConnectionTimeoutMs;
        this.segmentsConnectionTimeoutMs = builder.segmentsConnectionTimeoutMs;
        this.drainConnectionTimeoutMs = builder.drainConnectionTimeoutMs;
        this.drmConnectionTimeoutMs = builder.drmConnectionTimeoutMs;
        this.drmReadTimeoutMs = builder.drmReadTimeoutMs;
        this.drmAcquisitionTimeoutMs = builder.drmAcquisitionTimeoutMs;
        this.dashCallbackConnectionTimeoutMs = builder.dashCallbackConnectionTimeoutMs;
        this.dashCallbackReadTimeoutMs = builder.dashCallbackReadTimeoutMs;
        this.iptvReadTimeoutMs = builder.iptvReadTimeoutMs;
        this.segmentsCallTimeoutMs = builder.segmentsCallTimeoutMs;
        this.thumbnailConnectionTimeoutMs = builder.thumbnailConnectionTimeoutMs;
        this.thumbnailReadTimeoutMs = builder.thumbnailReadTimeoutMs;
    }

    /**
     * Reads every field in the same order and with the same type as writeToParcel writes them.
     * Adding, removing or reordering a field on one side only shifts every later value and
     * corrupts the result.
     */
    NetworkConfiguration(Parcel in) {
        segmentsConnectionTimeoutMs = in.readInt();
        segmentsReadTimeoutMs = in.readInt();
        manifestConnectionTimeoutMs = in.readInt();
        manifestReadTimeoutMs = in.readInt();
        segmentsRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());
        drmRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());
        provisioningRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());
        manifestRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());
        drainConnectionTimeoutMs = in.readInt();
        drmConnectionTimeoutMs = in.readInt();
        drmReadTimeoutMs = in.readInt();
        drmAcquisitionTimeoutMs = in.readInt();
        dashCallbackConnectionTimeoutMs = in.readInt();
        dashCallbackReadTimeoutMs = in.readInt();
        iptvReadTimeoutMs = in.readInt();
        segmentsCallTimeoutMs = in.readInt();
        thumbnailConnectionTimeoutMs = in.readInt();
        thumbnailReadTimeoutMs = in.readInt();
    }

    /**
     * Maps a request type to its read timeout. DRM license and provisioning share one value. Any
     * type not listed, including DATA_TYPE_SEGMENT, DATA_TYPE_OTHER and unknown ints, gets the
     * segment read timeout.
     */
    public int readTimeoutMs(@Request.RequestType int type) {
        switch (type) {
            case Request.DATA_TYPE_DRM_LICENSE:
            case Request.DATA_TYPE_DRM_PROVISION:
                return drmReadTimeoutMs;
            case Request.DATA_TYPE_THUMBNAIL:
                return thumbnailReadTimeoutMs;
            case Request.DATA_TYPE_DASH_CALLBACK:
                return dashCallbackReadTimeoutMs;
            case Request.DATA_TYPE_DATAGRAM:
                return iptvReadTimeoutMs;
            case Request.DATA_TYPE_MANIFEST:
                return manifestReadTimeoutMs;
            default:
                return segmentsReadTimeoutMs;
        }
    }

    /**
     * Only segment, other and unknown types use the configured segmentsCallTimeoutMs. Every listed
     * type gets DEFAULT_CALL_TIMEOUT_MILLIS (-1), whatever the builder set.
     */
    public int callTimeoutMs(@Request.RequestType int type) {
        switch (type) {
            case Request.DATA_TYPE_DRM_LICENSE:
            case Request.DATA_TYPE_DRM_PROVISION:
            case Request.DATA_TYPE_THUMBNAIL:
            case Request.DATA_TYPE_DASH_CALLBACK:
            case Request.DATA_TYPE_DATAGRAM:
            case Request.DATA_TYPE_MANIFEST:
                return DEFAULT_CALL_TIMEOUT_MILLIS;
            default:
                return segmentsCallTimeoutMs;
        }
    }

    /**
     * There is no DATA_TYPE_DATAGRAM branch, so IPTV datagram requests use the segment connection
     * timeout, while their read timeout comes from iptvReadTimeoutMs. drmAcquisitionTimeoutMs and
     * drainConnectionTimeoutMs are not reached through any of these lookups.
     */
    public int connectionTimeoutMs(@Request.RequestType int type) {
        switch (type) {
            case Request.DATA_TYPE_DRM_LICENSE:
            case Request.DATA_TYPE_DRM_PROVISION:
                return drmConnectionTimeoutMs;
            case Request.DATA_TYPE_THUMBNAIL:
                return thumbnailConnectionTimeoutMs;
            case Request.DATA_TYPE_DASH_CALLBACK:
                return dashCallbackConnectionTimeoutMs;
            case Request.DATA_TYPE_MANIFEST:
                return manifestConnectionTimeoutMs;
            default:
                return segmentsConnectionTimeoutMs;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Field order here is the Parcel layout read back by the Parcel constructor, so keep both
     * lists in step. Retry configurations are written with flags 0, whatever flags are passed in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(segmentsConnectionTimeoutMs);
        dest.writeInt(segmentsReadTimeoutMs);
        dest.writeInt(manifestConnectionTimeoutMs);
        dest.writeInt(manifestReadTimeoutMs);
        dest.writeParcelable(segmentsRetryConfiguration, 0);
        dest.writeParcelable(drmRetryConfiguration, 0);
        dest.writeParcelable(provisioningRetryConfiguration, 0);
        dest.writeParcelable(manifestRetryConfiguration, 0);
        dest.writeInt(drainConnectionTimeoutMs);
        dest.writeInt(drmConnectionTimeoutMs);
        dest.writeInt(drmReadTimeoutMs);
        dest.writeInt(drmAcquisitionTimeoutMs);
        dest.writeInt(dashCallbackConnectionTimeoutMs);
        dest.writeInt(dashCallbackReadTimeoutMs);
        dest.writeInt(iptvReadTimeoutMs);
        dest.writeInt(segmentsCallTimeoutMs);
        dest.writeInt(thumbnailConnectionTimeoutMs);
        dest.writeInt(thumbnailReadTimeoutMs);
    }

    /**
     * Covers the same fields as equals, so equal configurations hash alike.
     * Integer.valueOf(x).hashCode() is x itself, so each step is result = 31 * result + x. With
     * the first two fields at 8000 the running value is 31 * 8000 + 8000 = 256000. Sums wrap on
     * int overflow. A null retry configuration contributes 0.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + Integer.valueOf(segmentsConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(segmentsReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(manifestConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(manifestReadTimeoutMs).hashCode();
        result = 31 * result + (segmentsRetryConfiguration != null ? segmentsRetryConfiguration.hashCode() : 0);
        result = 31 * result + (drmRetryConfiguration != null ? drmRetryConfiguration.hashCode() : 0);
        result = 31 * result + (provisioningRetryConfiguration != null ? provisioningRetryConfiguration.hashCode() : 0);
        result = 31 * result + (manifestRetryConfiguration != null ? manifestRetryConfiguration.hashCode() : 0);
        result = 31 * result + Integer.valueOf(drainConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmAcquisitionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(dashCallbackConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(dashCallbackReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(iptvReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(segmentsCallTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(thumbnailConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(thumbnailReadTimeoutMs).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so a subclass instance never equals a plain
        // NetworkConfiguration, even with identical values.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        // Util.areEqual treats two nulls as equal, which matches the null handling in hashCode.
        NetworkConfiguration other = (NetworkConfiguration) obj;
        return segmentsConnectionTimeoutMs == other.segmentsConnectionTimeoutMs &&
                segmentsReadTimeoutMs == other.segmentsReadTimeoutMs &&
                manifestConnectionTimeoutMs == other.manifestConnectionTimeoutMs &&
                manifestReadTimeoutMs == other.manifestReadTimeoutMs &&
                Util.areEqual(segmentsRetryConfiguration, other.segmentsRetryConfiguration) &&
                Util.areEqual(drmRetryConfiguration, other.drmRetryConfiguration) &&
                Util.areEqual(provisioningRetryConfiguration, other.provisioningRetryConfiguration) &&
                Util.areEqual(manifestRetryConfiguration, other.manifestRetryConfiguration) &&
                drainConnectionTimeoutMs == other.drainConnectionTimeoutMs &&
                drmConnectionTimeoutMs == other.drmConnectionTimeoutMs &&
                drmReadTimeoutMs == other.drmReadTimeoutMs &&
                drmAcquisitionTimeoutMs == other.drmAcquisitionTimeoutMs &&
                dashCallbackConnectionTimeoutMs == other.dashCallbackConnectionTimeoutMs &&
                dashCallbackReadTimeoutMs == other.dashCallbackReadTimeoutMs &&
                iptvReadTimeoutMs == other.iptvReadTimeoutMs &&
                segmentsCallTimeoutMs == other.segmentsCallTimeoutMs &&
                thumbnailConnectionTimeoutMs == other.thumbnailConnectionTimeoutMs &&
                thumbnailReadTimeoutMs == other.thumbnailReadTimeoutMs;
    }

    @Override
    public String toString() {
        // For logging only; its field order differs from the Parcel order and has no effect on it.
        return "NetworkConfiguration{" +
                "manifestConnectionTimeoutMs=" + manifestConnectionTimeoutMs +
                ", segmentsConnectionTimeoutMs=" + segmentsConnectionTimeoutMs +
                ", manifestReadTimeoutMs=" + manifestReadTimeoutMs +
                ", segmentsReadTimeoutMs=" + segmentsReadTimeoutMs +
                ", drainConnectionTimeoutMs=" + drainConnectionTimeoutMs +
                ", manifestRetryConfiguration=" + manifestRetryConfiguration +
                ", segmentsRetryConfiguration=" + segmentsRetryConfiguration +
                ", drmRetryConfiguration=" + drmRetryConfiguration +
                ", provisioningRetryConfiguration=" + provisioningRetryConfiguration +
                ", drmConnectionTimeoutMs=" + drmConnectionTimeoutMs +
                ", drmReadTimeoutMs=" + drmReadTimeoutMs +
                ", drmAcquisitionTimeoutMs=" + drmAcquisitionTimeoutMs +
                ", dashCallbackConnectionTimeoutMs=" + dashCallbackConnectionTimeoutMs +
                ", dashCallbackReadTimeoutMs=" + dashCallbackReadTimeoutMs +
                ", iptvReadTimeoutMs=" + iptvReadTimeoutMs +
                ", segmentsCallTimeoutMs=" + segmentsCallTimeoutMs +
                ", thumbnailConnectionTimeoutMs=" + thumbnailConnectionTimeoutMs +
                ", thumbnailReadTimeoutMs=" + thumbnailReadTimeoutMs +
                '}';
    }

    /**
     * Default values for all timeouts and retry configurations
     * <p>
     * <b>Retry configuration</b>
     * Segments and manifest requests use {@link RetryConfiguration#DEFAULT_VOD_CONFIGURATION}, DRM and
     * provisioning requests use {@link RetryConfiguration#DEFAULT_NO_RETRIES_CONFIGURATION} by default
     * <p>
     * <b>Timeout</b>
     * <table border="1">
     * <tr><td>Timeout field</td><td width=20%>Default value (ms)</td></tr>
     * <tr><td>{@link NetworkConfiguration#segmentsConnectionTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_CONNECT_TIMEOUT_MILLIS}</td></tr>
     * <tr><td>{@link NetworkConfiguration#segmentsReadTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_READ_TIMEOUT_MILLIS}</td></tr>
     * <tr><td>{@link NetworkConfiguration#segmentsCallTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_CALL_TIMEOUT_MILLIS}</td></tr>
     * <tr><td colspan="2"></td></tr>
     * <tr><td>{@link NetworkConfiguration#manifestConnectionTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_CONNECT_TIMEOUT_MILLIS}</td></tr>
     * <tr><td>{@link NetworkConfiguration#manifestReadTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_READ_TIMEOUT_MILLIS}</td></tr>
     * <tr><td colspan="2"></td></tr>
     * <tr><td>{@link NetworkConfiguration#drmConnectionTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_DRM_CONNECT_TIMEOUT_MILLIS}</td></tr>
     * <tr><td>{@link NetworkConfiguration#drmReadTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_DRM_READ_TIMEOUT_MILLIS}</td></tr>
     * <tr><td>{@link NetworkConfiguration#drmAcquisitionTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS}</td></tr>
     * <tr><td colspan="2"></td></tr>
     * <tr><td>{@link NetworkConfiguration#drainConnectionTimeoutMs}</td><td>{@link NetworkConfiguration#DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS}</td></tr>
     * </table>
     */
    public static class Builder {
        /**
         * These initial values mirror the no-argument NetworkConfiguration constructor, so change
         * a default in both places.
         */
        private int segmentsConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int manifestConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;

        private int segmentsReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private int manifestReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private int segmentsCallTimeoutMs = DEFAULT_CALL_TIMEOUT_MILLIS;
        private RetryConfiguration segmentsRetryConfiguration = RetryConfiguration.DEFAULT_VOD_CONFIGURATION;
        private RetryConfiguration drmRetryConfiguration = RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION;
        private RetryConfiguration provisioningRetryConfiguration = RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION;
        private RetryConfiguration manifestRetryConfiguration = RetryConfiguration.DEFAULT_VOD_CONFIGURATION;

        private int drainConnectionTimeoutMs = DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS;

        private int drmConnectionTimeoutMs = DEFAULT_DRM_CONNECT_TIMEOUT_MILLIS;
        private int drmReadTimeoutMs = DEFAULT_DRM_READ_TIMEOUT_MILLIS;
        private int drmAcquisitionTimeoutMs = DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS;
        private int dashCallbackConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int dashCallbackReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private int iptvReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private int thumbnailConnectionTimeoutMs = DEFAULT_THUMBNAIL_CONNECT_TIMEOUT_MILLIS;
        private int thumbnailReadTimeoutMs = DEFAULT_THUMBNAIL_READ_TIMEOUT_MILLIS;

        /**
         * Starts from the defaults listed in the class comment.
         */
        public Builder() {
        }

        /**
         * Create a builder initialized with the values of an existing configuration
         *
         * @param copy The configuration whose values are copied
         */
        public Builder(@NonNull NetworkConfiguration copy) {
            // Copies every field. A field added to NetworkConfiguration must be copied here too,
            // or the copy falls back to its default. Retry configurations are shared by reference,
            // not duplicated.
            this.segmentsConnectionTimeoutMs = copy.segmentsConnectionTimeoutMs;
            this.manifestConnectionTimeoutMs = copy.manifestConnectionTimeoutMs;
            this.segmentsReadTimeoutMs = copy.segmentsReadTimeoutMs;
            this.manifestReadTimeoutMs = copy.manifestReadTimeoutMs;
            this.segmentsRetryConfiguration = copy.segmentsRetryConfiguration;
            this.drmRetryConfiguration = copy.drmRetryConfiguration;
            this.provisioningRetryConfiguration = copy.provisioningRetryConfiguration;
            this.manifestRetryConfiguration = copy.manifestRetryConfiguration;
            this.drainConnectionTimeoutMs = copy.drainConnectionTimeoutMs;
            this.drmConnectionTimeoutMs = copy.drmConnectionTimeoutMs;
            this.drmReadTimeoutMs = copy.drmReadTimeoutMs;
            this.drmAcquisitionTimeoutMs = copy.drmAcquisitionTimeoutMs;
            this.dashCallbackConnectionTimeoutMs = copy.dashCallbackConnectionTimeoutMs;
            this.dashCallbackReadTimeoutMs = copy.dashCallbackReadTimeoutMs;
            this.iptvReadTimeoutMs = copy.iptvReadTimeoutMs;
            this.segmentsCallTimeoutMs = copy.segmentsCallTimeoutMs;
            this.thumbnailConnectionTimeoutMs = copy.thumbnailConnectionTimeoutMs;
            this.thumbnailReadTimeoutMs = copy.thumbnailReadTimeoutMs;
        }

        /**
         * Set a {@link RetryConfiguration} used for both segments and manifest requests.
         * <p>
         * This method is a shortcut of
         * <pre>
         * builder.segmentsRetryConfiguration(RetryConfiguration.x)
         * builder.manifestRetryConfiguration(RetryConfiguration.x)
         * </pre>
         * Example:
         * <pre>builder.retryConfiguration(RetryConfiguration.DEFAULT_VOD_CONFIGURATION)</pre>
         *
         * @param value A {@link RetryConfiguration} dictating how failed requests should be retried for both segments and manifest types
         * @return A reference to this object for method call chaining.
         * @see #segmentsRetryConfiguration(RetryConfiguration)
         * @see #manifestRetryConfiguration(RetryConfiguration)
         */
        @NonNull
        public Builder retryConfiguration(@NonNull RetryConfiguration value) {
            // @NonNull is not enforced at runtime, so null is rejected here before it can reach a
            // final field of the built configuration. When this throws, neither target is changed.
            if (value == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.segmentsRetryConfiguration = value;
            this.manifestRetryConfiguration = value;
            return this;
        }

        /**
         * Set a {@link RetryConfiguration} used for segments requests only
         * Example:
         * <pre>builder.segmentsRetryConfiguration(RetryConfiguration.DEFAULT_VOD_CONFIGURATION)</pre>
         *
         * @param value A {@link RetryConfiguration} dictating how failed requests should be retried
         * @return A reference to this object for method call chaining.
         */
        @NonNull
        public Builder segmentsRetryConfiguration(@NonNull RetryConfiguration value) {
            // Same null rule as retryConfiguration; the manifest setting is unaffected.
            if (value == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.segmentsRetryConfiguration = value;
            return this;
        }

        /**
         * Set a {@link RetryConfiguration} used for Drm requests
         * Example:
         * <pre>builder.drmRetryConfiguration(RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION)</pre>
         *
         * @param value A {@link RetryConfiguration} dictating how failed requests should be retried for DRM types
         * @return A reference to this object for method call chaining.
         */
        @NonNull
        public Builder drmRetryConfiguration(@NonNull RetryConfiguration value) {
            // Same null rule; this value is used for DRM license requests, while provisioning has
            // its own setting.
            if (value == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.drmRetryConfiguration = value;
            return this;
        }

        /**
         * Set a {@link RetryConfiguration} used for Drm provisioning requests
         * Example:
         * <pre>builder.provisioningRetryConfiguration(RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION)</pre>
         *
         * @param value A {@link RetryConfiguration} dictating how failed requests should be retried for provisioning requests
         * @return A reference to this object for method call chaining.
         */
        @NonNull
        public Builder provisioningRetryConfiguration(@NonNull RetryConfiguration value) {
            // Same null rule as the other retry setters.
            if (value == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.provisioningRetryConfiguration = value;
            return this;
        }

        /**
         * Set a {@link RetryConfiguration} used for manifest requests only
         * Example:
         * <pre>builder.manifestRetryConfiguration(RetryConfiguration.DEFAULT_VOD_CONFIGURATION)</pre>
         *
         * @param value A {@link RetryConfiguration} dictating how failed requests should be retried for manifest requests
         * @return A reference to this object for method call chaining.
         * @see #retryConfiguration(RetryConfiguration)
         */
        @NonNull
        public Builder manifestRetryConfiguration(@NonNull RetryConfiguration value) {
            // Same null rule; the segments setting is unaffected.
            if (value == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.manifestRetryConfiguration = value;
            return this;
        }

        /**
         * Set the connection timeout, in milliseconds, for both segments and manifest requests.
         * This method is a shortcut to calling
         *
         * <pre>
         * segmentsConnectionTimeoutMs(value);
         * manifestConnectionTimeoutMs(value);
         * </pre>
         * <p>
         * A connection timeout is the maximum amount of time that can elapse between sending an
         * HTTP request to the server, and starting to receive the response to that request.
         *
         * @param value The connect timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         */
        public Builder connectionTimeoutMs(int value) {
            // Only segments and manifest change. DRM, dash callback and thumbnail connection
            // timeouts keep their values. There is no range check, so zero and negative values are
            // stored as given.
            this.segmentsConnectionTimeoutMs = value;
            this.manifestConnectionTimeoutMs = value;
            return this;
        }

        /**
         * Set the connection timeout, in milliseconds, for segments requests
         *
         * <p>
         * A connection timeout is the maximum amount of time that can elapse between sending an
         * HTTP request to the server, and starting to receive the response to that request.
         *
         * @param value The connect timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         */
        public Builder segmentsConnectionTimeoutMs(int value) {
            // Any int is accepted, including zero and negatives.
            this.segmentsConnectionTimeoutMs = value;
            return this;
        }

        /**
         * Set the manifest connection timeout, in milliseconds.
         *
         * <p>
         * A connection timeout is the maximum amount of time that can elapse between sending an
         * HTTP request to the server, and starting to receive the response to that request.
         *
         * @param value The connect timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         */
        public Builder manifestConnectionTimeoutMs(int value) {
            this.manifestConnectionTimeoutMs = value;
            return this;
        }

        /**
         * Set the DRM HTTP connection timeout, used for DRM license and provisioning requests.
         *
         * <p>
         * A connection timeout is the maximum amount of time that can elapse between sending an
         * HTTP request to the server, and starting to receive the response to that request.
         *
         * @param value The DRM connection timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_DRM_CONNECT_TIMEOUT_MILLIS
         */
        public Builder drmConnectionTimeoutMs(int value) {
            // DRM license and provisioning requests share this value in connectionTimeoutMs.
            this.drmConnectionTimeoutMs = value;
            return this;
        }

        /**
         * Set Dash Callbacks HTTP connection timeout
         *
         * <p>
         * A connection timeout is the maximum amount of time that can elapse between sending an
         * HTTP request to the server, and starting to receive the response to that request.
         *
         * @param value The DashCallbacks connection timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_CONNECT_TIMEOUT_MILLIS
         */
        public Builder dashCallbackConnectionTimeoutMs(int value) {
            this.dashCallbackConnectionTimeoutMs = value;
            return this;
        }

        /**
         * Set Thumbnail Request HTTP connection timeout
         *
         * <p>
         * A connection timeout is the maximum amount of time that can elapse between sending an
         * HTTP request to the server, and starting to receive the response to that request.
         *
         * @param value The thumbnail connection timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_THUMBNAIL_CONNECT_TIMEOUT_MILLIS
         */
        public Builder thumbnailConnectionTimeoutMs(int value) {
            this.thumbnailConnectionTimeoutMs = value;
            return this;
        }

        /**
         * Set a DRM read timeout, used for DRM license and provisioning requests
         * <p>
         * A read timeout is the maximum amount of time available to read data from the server.
         *
         * @param value The read timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_DRM_READ_TIMEOUT_MILLIS
         */
        public Builder drmReadTimeoutMs(int value) {
            this.drmReadTimeoutMs = value;
            return this;
        }

        /**
         * Set a read timeout
         * <p>
         * This value will be used for segments, manifest and IPTV datagram requests
         *
         * @param value The read timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #segmentsCallTimeoutMs(int) segmentsCallTimeoutMs(value) to set a call timeout for segments requests only
         */
        public Builder readTimeoutMs(int value) {
            // Setting segment/manifest/iptv read timeout together
            this.segmentsReadTimeoutMs = value;
            // Dash callback, thumbnail and DRM read timeouts are not touched by this shortcut.
            this.manifestReadTimeoutMs = value;
            this.iptvReadTimeoutMs = value;
            return this;
        }

        /**
         * Set a read timeout for segments requests only
         * <p>
         * A read timeout is the maximum amount of time available to read data from the server.
         *
         * @param value The read timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_READ_TIMEOUT_MILLIS
         */
        public Builder segmentsReadTimeoutMs(int value) {
            // Calls apply in order, so a later readTimeoutMs(int) overwrites this value. Set the
            // specific timeout after the shortcut.
            this.segmentsReadTimeoutMs = value;
            return this;
        }

        /**
         * Set a timeout for an entire segment call to complete
         * <p>
         * Call timeout is the maximum amount of time available for the whole segment request.
         *
         * @param value The total timeout of a request, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_CALL_TIMEOUT_MILLIS
         */
        public Builder segmentsCallTimeoutMs(int value) {
            // Read only for segment, other and unknown request types; see callTimeoutMs.
            this.segmentsCallTimeoutMs = value;
            return this;
        }

        /**
         * Set the manifest read timeout
         * <p>
         * A read timeout is the maximum amount of time available to read data from the server.
         *
         * @param value The read timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_READ_TIMEOUT_MILLIS
         */
        public Builder manifestReadTimeoutMs(int value) {
            // Also overwritten by a later readTimeoutMs(int).
            this.manifestReadTimeoutMs = value;
            return this;
        }

        /**
         * Set the IPTV datagram read timeout
         * <p>
         * A read timeout is the maximum amount of time available to read data from the server.
         *
         * @param value The read timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_READ_TIMEOUT_MILLIS
         */
        public Builder iptvReadTimeoutMs(int value) {
            // Also overwritten by a later readTimeoutMs(int).
            this.iptvReadTimeoutMs = value;
            return this;
        }

        /**
         * Set the dash callback read timeout
         * <p>
         * A read timeout is the maximum amount of time available to read data from the server.
         *
         * @param value The read timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_READ_TIMEOUT_MILLIS
         */
        public Builder dashCallbackReadTimeoutMs(int value) {
            this.dashCallbackReadTimeoutMs = value;
            return this;
        }

        /**
         * Set Thumbnail Request HTTP read timeout
         *
         * <p>
         * A read timeout is the maximum amount of time available to read data from the server.
         *
         * @param value The thumbnail read timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see #DEFAULT_THUMBNAIL_READ_TIMEOUT_MILLIS
         */
        public Builder thumbnailReadTimeoutMs(int value) {
            this.thumbnailReadTimeoutMs = value;
            return this;
        }

        /**
         * Set a timeout for DRM acquisition
         *
         * @param value The DRM acquisition timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see NetworkConfiguration#DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS
         */
        public Builder drmAcquisitionTimeoutMs(int value) {
            // None of the per-type lookups in NetworkConfiguration return this value.
            this.drmAcquisitionTimeoutMs = value;
            return this;
        }

        /**
         * Set the drain connection timeout.
         *
         * @param value The drain connection timeout, in milliseconds.
         * @return A reference to this object for method call chaining.
         * @see NetworkConfiguration#DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS
         */
        public Builder drainConnectionTimeoutMs(int value) {
            // Once set, later changes to DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS do not reach this
            // builder.
            this.drainConnectionTimeoutMs = value;
            return this;
        }

        /**
         * Construct a NetworkConfiguration object with previously configured parameters
         *
         * @return A NetworkConfiguration object with the configured values
         */
        @NonNull
        public NetworkConfiguration get() {
            // Each call returns a new instance built from the current values. The builder can be
            // reused, and further changes do not affect configurations already returned.
            return new NetworkConfiguration(this);
        }
    }
}
