package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * The Retry Configuration to be passed as part of the Player Configuration (if using the standard media DRM manager/Exoplayer)
 * or within the DRMProxy (if using the DRM Proxy)
 */
public class RetryConfiguration implements Parcelable {
    /**
     * Builder defaults. The preset configurations below repeat the same numbers as literals, so
     * changing a default here does not change the presets.
     */
    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    public static final int DEFAULT_BASE_DELAY_MS = 1000;
    public static final float DEFAULT_FUZZY_FACTOR = 0.5f;
    public static final float DEFAULT_BACKOFF_FACTOR_MS = 2.0f;
    public static final int DEFAULT_MAX_DELAY_MS = 5000;

    /**
     * Zero retries. Provide any custom configuration if this one does not match your needs.
     */
    public static final RetryConfiguration DEFAULT_NO_RETRIES_CONFIGURATION =
            new RetryConfiguration(1, 1000, 2, 0.5f, 5000);

    /**
     * Default Configuration used by the SDK if you do not provide one.
     */
    public static final RetryConfiguration DEFAULT_VOD_CONFIGURATION =
            new RetryConfiguration(3, 1000, 2, 0.5f, 5000);

    /**
     * Default Configuration used by the SDK if you do not provide one for a live stream.
     */
    public static final RetryConfiguration DEFAULT_LIVE_CONFIGURATION =
            new RetryConfiguration(6, 1000, 2, 0.5f, 5000);

    /**
     * Constructs the {@link RetryConfiguration} instance.
     *
     * @param maxAttempts the maximum number of attempts.
     * @param baseDelayMs the base delay in milliseconds.
     * @param backoffFactor the factor for the exponential backoff.
     * @param fuzzFactor the range of fuzziness (random multiplier).
     * @param maxDelayMs the maximum allowed delay.
     */
    public RetryConfiguration(int maxAttempts,
                              long baseDelayMs,
                              float backoffFactor,
                              float fuzzFactor,
                              long maxDelayMs) {
      // Both retry lists are null here, so retryCode and retryException return false for every
      // input.
      this(maxAttempts, baseDelayMs, backoffFactor, fuzzFactor, maxDelayMs, null, null);
    }
  
    /**
     * Constructs the {@link RetryConfiguration} instance.
     *
     * @param maxAttempts the maximum number of attempts.
     * @param baseDelayMs the base delay in milliseconds.
     * @param backoffFactor the factor for the exponential backoff.
     * @param fuzzFactor the range of fuzziness (random multiplier).
     * @param maxDelayMs the maximum allowed delay.
     * @param retryCodes The list of http code that will trigger the retry, null if we want to use default.
     * @param retryExceptionNames The list of exception names that will trigger the retry, null if we want to use default.
     */
    public RetryConfiguration(int maxAttempts,
                              long baseDelayMs,
                              float backoffFactor,
                              float fuzzFactor,
                              long maxDelayMs,
                              @Nullable int[] retryCodes,
                              @Nullable String[] retryExceptionNames) {
      this.maxAttempts = maxAttempts;
      this.baseDelayMs = baseDelayMs;
      this.backoffFactor = backoffFactor;
      this.fuzzFactor = fuzzFactor;
      this.maxDelayMs = maxDelayMs;
      // Arrays are kept by reference. Later changes to the caller's array change this
      // configuration, its equals result and its hashCode.
      this.retryCodes = retryCodes;
      this.retryExceptionNames = retryExceptionNames;
    }

    /**
     * A builder for the RetryConfiguration. You can use this builder and initialize it
     * with an existing configuration or start from scratch.
     */
    public static class Builder {
        private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
        private long baseDelayMs = DEFAULT_BASE_DELAY_MS;
        private float backoffFactor = DEFAULT_BACKOFF_FACTOR_MS;
        private float fuzzFactor = DEFAULT_FUZZY_FACTOR;
        private long maxDelayMs = DEFAULT_MAX_DELAY_MS;
        private @Nullable int[] retryCodes;
        private @Nullable String[] retryExceptionNames;

        /**
         * Constructs a new builder.
         */
        public Builder() {}

        /**
         * Creates a new configuration builder, using the provided source as a
         * template.
         */
        public Builder(RetryConfiguration source) {
            maxAttempts = source.maxAttempts;
            baseDelayMs = source.baseDelayMs;
            backoffFactor = source.backoffFactor;
            fuzzFactor = source.fuzzFactor;
            maxDelayMs = source.maxDelayMs;
            // Shares the source's arrays rather than copying them.
            retryCodes = source.retryCodes;
            retryExceptionNames = source.retryExceptionNames;
        }

        /**
         * Sets the maximum number of attempts.
         */
        public Builder maxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        /**
         * Sets the base delay in milliseconds.
         */
        public Builder baseDelayMs(int baseDelayMs) {
            this.baseDelayMs = baseDelayMs;
            return this;
        }

        /**
         * Sets the backoff factor for the exponential retry.
         */
        public Builder backoffFactor(float backoffFactor) {
            this.backoffFactor = backoffFactor;
            return this;
        }

        /**
         * Sets the fuzziness factor introduced in the delay.
         */
        public Builder fuzzFactor(float fuzzFactor) {
            this.fuzzFactor = fuzzFactor;
            return this;
        }

        /**
         * Sets the maximum delay between two consecutive retries.
         */
        public Builder maxDelayMs(long maxDelayMs) {
            this.maxDelayMs = maxDelayMs;
            return this;
        }

        /**
         * Sets the response codes to retry on.
         */
        public Builder retryCodes(@Nullable int[] retryCodes) {
            this.retryCodes = retryCodes;
            return this;
        }
  
        /**
         * Sets the exceptions to retry on.
         */
        public Builder retryExceptions(@Nullable List<Class<? extends Exception>> retryExceptions) {
            // A null list leaves any names set earlier unchanged. Only the exact class name is
            // stored, so subclasses of a listed exception do not match in retryException.
            if (retryExceptions != null) {
                retryExceptionNames = new String[retryExceptions.size()];
                for (int i = 0; i < retryExceptions.size(); i++) {
                    retryExceptionNames[i] = retryExceptions.get(i).getName();
                }
            }
            return this;
        }

        /**
         * Creates a retry configuration object to be used.
         */
        public RetryConfiguration get() {
            return new RetryConfiguration(maxAttempts, baseDelayMs, backoffFactor, fuzzFactor, maxDelayMs, retryCodes, retryExceptionNames);
        }
    }

    public final int maxAttempts;
    public final long baseDelayMs;
    public final float backoffFactor;
    public final float fuzzFactor;
    public final long maxDelayMs;
    private final @Nullable int[] retryCodes;
    private final @Nullable String[] retryExceptionNames;

    /**
     * Reads must follow the order in writeToParcel. Null arrays written there come back as null
     * from createIntArray and createStringArray.
     */
    protected RetryConfiguration(Parcel in) {
        maxAttempts = in.readInt();
        baseDelayMs = in.readLong();
        backoffFactor = in.readFloat();
        fuzzFactor = in.readFloat();
        maxDelayMs = in.readLong();
        retryCodes = in.createIntArray();
        retryExceptionNames = in.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must stay in step with the Parcel constructor.
        dest.writeInt(maxAttempts);
        dest.writeLong(baseDelayMs);
        dest.writeFloat(backoffFactor);
        dest.writeFloat(fuzzFactor);
        dest.writeLong(maxDelayMs);
        dest.writeIntArray(retryCodes);
        dest.writeStringArray(retryExceptionNames);
    }

    public static final Creator<RetryConfiguration> CREATOR = new Creator<RetryConfiguration>() {
        @Override
        public RetryConfiguration createFromParcel(Parcel in) {
            return new RetryConfiguration(in);
        }

        @Override
        public RetryConfiguration[] newArray(int size) {
            return new RetryConfiguration[size];
        }
    };

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + ((Integer) maxAttempts).hashCode();
        result = 31 * result + ((Long) baseDelayMs).hashCode();
        result = 31 * result + ((Float) backoffFactor).hashCode();
        result = 31 * result + ((Float) fuzzFactor).hashCode();
        result = 31 * result + ((Long) maxDelayMs).hashCode();
        // Arrays are hashed by content, consistent with Arrays.equals in equals.
        result = 31 * result + Arrays.hashCode(retryCodes);
        result = 31 * result + Arrays.hashCode(retryExceptionNames);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RetryConfiguration other = (RetryConfiguration) obj;
        return maxAttempts == other.maxAttempts
                && baseDelayMs == other.baseDelayMs
                && backoffFactor == other.backoffFactor
                && fuzzFactor == other.fuzzFactor
                && maxDelayMs == other.maxDelayMs
                && Arrays.equals(retryCodes, other.retryCodes)
                && Arrays.equals(retryExceptionNames, other.retryExceptionNames);
    }

    /**
     * Transforms the configuration into {@link RetryCounter} suitable for the ExoPlayer stack.
     */
    public RetryCounter toCounter() {
        // Only the timing values are handed over. The retry codes and exception names are not part
        // of the RetryCounter.
        return new RetryCounter(maxAttempts, baseDelayMs, backoffFactor, fuzzFactor, maxDelayMs);
    }

    /**
     * Checks if the retry configuration defines that we should retry on a specific code.
     */
    public boolean retryCode(int code) {
        // A null or empty list returns false for every code.
        if (retryCodes != null) {
            for (int retryCode : retryCodes) {
                if (retryCode == code) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if it is configured to retry on a specific exception/class.
     */
    public boolean retryException(@NonNull Exception exception) {
        // Walks the exception and its cause chain. Each class name is compared exactly. For
        // example, an IOException wrapped in a RuntimeException matches "java.io.IOException"
        // through its cause.
        if (retryExceptionNames != null) {
            Throwable cause = exception;
            while (cause != null) {
                for (String retryExceptionName : retryExceptionNames) {
                    if (Util.areEqual(retryExceptionName, cause.getClass().getName())) {
                        return true;
                    }
                }

                // Avoid possibility of infinite loop if cause points to itself.
                if (cause == cause.getCause()) {
                    break;
                }

                cause = cause.getCause();
            }
        }
        return false;
    }
}
