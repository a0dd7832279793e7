// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

import androidx.annotation.IntDef;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** DRM helpers of the IPTV path: the DRM system a CENC-in-TS stream is protected with. */
public final class ExoDrmUtils {

    /** The DRM system of an IPTV stream; 0 means none. */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DRM_SYSTEM_NONE, DRM_SYSTEM_WIDEVINE, DRM_SYSTEM_PLAYREADY})
    public @interface DrmSystem {
    }

    public static final int DRM_SYSTEM_NONE = 0;
    public static final int DRM_SYSTEM_WIDEVINE = 1;
    public static final int DRM_SYSTEM_PLAYREADY = 2;

    private ExoDrmUtils() {
    }
}
