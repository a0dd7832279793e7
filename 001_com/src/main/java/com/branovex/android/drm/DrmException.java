package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An exception that can be thrown by the SDK in case of an error during the DRM Negotiation.
 * This is a re-export of the {@link DrmTodayException}.
 */
public class DrmException extends DrmTodayException {
    public DrmException(@NonNull String message, int errorCode) {
        super(message, errorCode);
    }

    public DrmException(@NonNull String message, int errorCode, @Nullable String customMessage) {
        super(message, errorCode, customMessage);
    }

    public DrmException(@NonNull String message, int errorCode, Throwable cause) {
        super(message, errorCode, cause);
    }

    /**
     * Copies every field of the wrapped exception, cause included, so the result differs from it
     * only in type.
     */
    private DrmException(@NonNull DrmTodayException drmTodayException) {
        super(drmTodayException.getMessage(),
                drmTodayException.getErrorCode(),
                drmTodayException.getCustomMessage(),
                drmTodayException.getCustomCode(),
                drmTodayException.getTraceId(),
                drmTodayException.getCause());
    }

    /**
     * Builds the DrmTodayException from the HTTP failure first, then rewraps it as this type.
     */
    public @NonNull
    static DrmException create(@NonNull DrmUtils.HttpExecutorException e) {
        return new DrmException(DrmTodayException.create(e));
    }
}
