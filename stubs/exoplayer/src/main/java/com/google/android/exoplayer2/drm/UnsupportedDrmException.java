// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A DRM system could not be used. */
public final class UnsupportedDrmException extends Exception {

    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({REASON_UNSUPPORTED_SCHEME, REASON_INSTANTIATION_ERROR})
    public @interface Reason {
    }

    /** The device does not support the DRM scheme. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    /** The DRM system could not be instantiated. */
    public static final int REASON_INSTANTIATION_ERROR = 2;

    @Reason
    public final int reason;

    public UnsupportedDrmException(@Reason int reason) {
        this.reason = reason;
    }

    public UnsupportedDrmException(@Reason int reason, @Nullable Exception cause) {
        super(cause);
        this.reason = reason;
    }
}
