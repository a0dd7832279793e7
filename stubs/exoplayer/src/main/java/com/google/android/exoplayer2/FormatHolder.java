// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.cas.CasSession;
import com.google.android.exoplayer2.drm.DrmSession;

/** Holds the format a sample stream reads, with the DRM (and fork: CAS) session that goes with it. */
public final class FormatHolder {

    /** Whether {@link #drmSession} was set by the read. */
    public boolean includesDrmSession;
    @Nullable
    public DrmSession<?> drmSession;
    @Nullable
    public Format format;
    /** Fork: the CAS session of the format, if scrambled. */
    @Nullable
    public CasSession<?> casSession;

    public void clear() {
        includesDrmSession = false;
        drmSession = null;
        format = null;
        casSession = null;
    }
}
